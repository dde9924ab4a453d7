/* Replacement for the maker's library class MIRClassifierMap: a mapping into a classifier, made of feature maps, run by an operation. */
package MITI.sdk;

import java.util.Collection;

public class MIRClassifierMap extends MIRElement
{
	@Override
	public short getElementType()
	{
		return MIRElementType.CLASSIFIER_MAP;
	}

	public Collection<MIRFeatureMap> getFeatureMaps()
	{
		return getLinked(MIRAssociationType.CLASSIFIER_MAP_FEATURE_MAPS);
	}

	public MIROperation getDatabaseOperation()
	{
		return getLinkedObject(MIRAssociationType.CLASSIFIER_MAP_OPERATION);
	}
}
