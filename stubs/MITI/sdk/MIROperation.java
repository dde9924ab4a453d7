/* Replacement for the maker's library class MIROperation: an operation that runs classifier maps. */
package MITI.sdk;

import java.util.Collection;

public class MIROperation extends MIRElement
{
	@Override
	public short getElementType()
	{
		return MIRElementType.OPERATION;
	}

	public Collection<MIRClassifierMap> getClassifierMaps()
	{
		return getLinked(MIRAssociationType.OPERATION_CLASSIFIER_MAPS);
	}

	/** The model that aggregates the operation, directly or through other objects; null if none. */
	public MIRModel getRootModel()
	{
		MIRObject object = getAggregator();
		while (object != null && !(object instanceof MIRModel))
			object = object.getAggregator();
		return (MIRModel) object;
	}
}
