/* Replacement for the maker's library class MIRFeatureMap: a mapping of source and control features into a destination feature. */
package MITI.sdk;

import java.util.Collection;

public class MIRFeatureMap extends MIRModelObject
{
	@Override
	public short getElementType()
	{
		return MIRElementType.FEATURE_MAP;
	}

	public MIRClassifierMap getClassifierMap()
	{
		return getLinkedObject(MIRAssociationType.FEATURE_MAP_CLASSIFIER_MAP);
	}

	public MIRFeature getDestinationFeature()
	{
		return getLinkedObject(MIRAssociationType.FEATURE_MAP_DESTINATION);
	}

	public Collection<MIRFeature> getSourceFeatures()
	{
		return getLinked(MIRAssociationType.FEATURE_MAP_SOURCES);
	}

	public Collection<MIRFeature> getControlFeatures()
	{
		return getLinked(MIRAssociationType.FEATURE_MAP_CONTROLS);
	}
}
