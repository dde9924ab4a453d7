/* Replacement for the maker's bridge library class MIRBridgeLib: helpers on model objects. */
package MITI.bridges.bridgelib;

import MITI.sdk.MIRAttribute;
import MITI.sdk.MIRCandidateKey;
import MITI.sdk.MIRForeignKey;

import java.util.ArrayList;
import java.util.List;

public final class MIRBridgeLib
{
	private MIRBridgeLib()
	{
	}

	/**
	 * The column of the key that the foreign key refers to which a column of the foreign key
	 * stands for: the key's column at the same place as the foreign key's column. Null when the
	 * column is not one of the foreign key, or the foreign key has no key or the key no column at
	 * that place.
	 */
	public static MIRAttribute findParentAttribute(MIRAttribute column, MIRForeignKey foreignKey)
	{
		MIRCandidateKey key = foreignKey.getCandidateKey();
		int index = new ArrayList<MIRAttribute>(foreignKey.getAttributes()).indexOf(column);
		if (key == null || index < 0)
			return null;
		List<MIRAttribute> keyColumns = new ArrayList<MIRAttribute>(key.getAttributes());
		return index < keyColumns.size() ? keyColumns.get(index) : null;
	}
}
