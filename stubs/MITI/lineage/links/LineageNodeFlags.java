/* Replacement for the maker's lineage library class LineageNodeFlags: the flags of an object in the data structure of its model. */
package MITI.lineage.links;

import MITI.sdk.MIRAssociationType;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRObject;

public final class LineageNodeFlags
{
	/** A feature that is a column of a foreign key. */
	static final int FOREIGN_KEY = 1;
	/** A feature that a feature map computes. */
	static final int COMPUTED = 2;
	/** An object named "*", which stands for all the features of its classifier. */
	static final int ALL = 256;

	private LineageNodeFlags()
	{
	}

	public static int computeFlags(MIRObject object)
	{
		int flags = 0;
		if ("*".equals(object.getName()))
			flags |= ALL;
		if (object instanceof MIRFeature)
		{
			if (!object.getLinkedObjects(MIRAssociationType.ATTRIBUTE_FOREIGN_KEYS).isEmpty())
				flags |= FOREIGN_KEY;
			if (!object.getLinkedObjects(MIRAssociationType.FEATURE_DESTINATION_OF).isEmpty())
				flags |= COMPUTED;
		}
		return flags;
	}
}
