/* Replacement for the maker's library class MIRProfileAttribute: an attribute of a profile, read from a metamodel attribute or from a user-defined property. */
package MITI.sdk.profiles;

import MITI.server.services.common.mir.AttributeIdentifier;

public final class MIRProfileAttribute
{
	private final int id;
	private final String displayName;
	private final AttributeIdentifier source;
	private final String udpName;

	/**
	 * source: the metamodel attribute the value is read from (on a linked object when it has a
	 * link); null when the value is that of the user-defined property named udpName.
	 */
	MIRProfileAttribute(int id, String displayName, AttributeIdentifier source, String udpName)
	{
		this.id = id;
		this.displayName = displayName;
		this.source = source;
		this.udpName = udpName;
	}

	/** The id of the attribute within its profile. */
	public int getId()
	{
		return id;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	/** The metamodel attribute the value comes from, or null for a user-defined property. */
	public AttributeIdentifier getSource()
	{
		return source;
	}

	/** The full name of the user-defined property the value comes from, or null. */
	public String getUdpName()
	{
		return udpName;
	}
}
