/* Replacement for the maker's lineage library class ModelLineageBuilder: the lineage links of a model, its data structure and the flows of its feature maps. */
package MITI.lineage.links;

import MITI.sdk.MIRAssociationType;
import MITI.sdk.MIRClassifierMap;
import MITI.sdk.MIRElementType;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRFeatureMap;
import MITI.sdk.MIRModel;
import MITI.sdk.MIRModelObject;
import MITI.sdk.MIRObject;
import MITI.sdk.mix.MIRObjectCache;
import MITI.sdk.util.ObjectCollector;
import MITI.server.services.common.mir.ObjectIdentifier;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ModelLineageBuilder
{
	private ModelLineageBuilder()
	{
	}

	/**
	 * The links of the objects the model aggregates, identified through the cache: each classifier
	 * under the model and each feature under its classifier (type 7); for each feature map, a flow
	 * from each source feature (1) and each control feature (2) to the feature it computes, and
	 * the same flows between the features' classifiers through the feature map's classifier map
	 * (3 and 4). Objects the cache does not identify make no link.
	 */
	public static Collection<Link> getLinks(MIRModel model, MIRObjectCache cache)
	{
		Set<Link> rv = new LinkedHashSet<Link>();
		ObjectIdentifier modelId = cache.getObjectIdentifier(model);
		Set<MIRModelObject> objects = new ObjectCollector(new short[] { MIRElementType.CLASSIFIER, MIRElementType.FEATURE_MAP }).collect(model);
		for (MIRModelObject object : objects)
		{
			if (!object.isInstanceOf(MIRElementType.CLASSIFIER))
				continue;
			add(rv, cache, modelId, object, object, Link.PARENT);
			for (MIRObject feature : object.getLinkedObjects(MIRAssociationType.CLASSIFIER_FEATURES))
				add(rv, cache, cache.getObjectIdentifier(object), feature, feature, Link.PARENT);
		}
		for (MIRModelObject object : objects)
		{
			if (!(object instanceof MIRFeatureMap))
				continue;
			MIRFeatureMap map = (MIRFeatureMap) object;
			MIRFeature destination = map.getDestinationFeature();
			if (destination == null)
				continue;
			MIRClassifierMap classifierMap = map.getClassifierMap();
			for (int i = 0; i < 2; i++)
			{
				for (MIRFeature source : i == 0 ? map.getSourceFeatures() : map.getControlFeatures())
				{
					add(rv, cache, cache.getObjectIdentifier(source), destination, map, i == 0 ? Link.DATA_FLOW : Link.CONTROL_FLOW);
					MIRObject sourceClassifier = getClassifier(source), destinationClassifier = getClassifier(destination);
					if (classifierMap != null && sourceClassifier != null && destinationClassifier != null)
						add(rv, cache, cache.getObjectIdentifier(sourceClassifier), destinationClassifier, classifierMap,
							i == 0 ? Link.SUMMARY_DATA_FLOW : Link.SUMMARY_CONTROL_FLOW);
				}
			}
		}
		return rv;
	}

	private static MIRObject getClassifier(MIRFeature feature)
	{
		Collection<MIRObject> classifiers = feature.getLinkedObjects(MIRAssociationType.FEATURE_CLASSIFIER);
		return classifiers.isEmpty() ? null : classifiers.iterator().next();
	}

	private static void add(Set<Link> links, MIRObjectCache cache, ObjectIdentifier sourceId, MIRObject destination, MIRObject link, byte type)
	{
		ObjectIdentifier destinationId = cache.getObjectIdentifier(destination), linkId = cache.getObjectIdentifier(link);
		if (sourceId != null && destinationId != null && linkId != null)
			links.add(new Link(sourceId, destinationId, linkId, type));
	}
}
