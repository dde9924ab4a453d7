/* Replacement for the maker's summary library class BiSummarizer: the summary expressions of the fields of a business intelligence model. */
package MITI.summary;

import MITI.MIRException;
import MITI.sdk.MIRAssociationType;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRFeatureMap;
import MITI.sdk.MIRObject;
import MITI.sdk.mix.MIRObjectCache;
import MITI.server.services.common.mir.ObjectIdentifier;

import java.util.LinkedHashSet;
import java.util.Set;

public class BiSummarizer extends Summarizer
{
	private final MIRObjectCache cache;
	private final boolean objectIds;

	/**
	 * objectIds: the expressions name features by their object ids in the cache (true) or by their
	 * paths (false).
	 */
	public BiSummarizer(MIRObjectCache cache, boolean objectIds)
	{
		this.cache = cache;
		this.objectIds = objectIds;
	}

	/**
	 * The source features of the feature maps that compute the feature, each once, separated by
	 * ", " (for example "12, 17"). Fails for a source feature the cache does not identify.
	 */
	@Override
	public String buildSummaryExpression(MIRFeature feature) throws MIRException
	{
		Set<String> operands = new LinkedHashSet<String>();
		for (MIRObject map : feature.getLinkedObjects(MIRAssociationType.FEATURE_DESTINATION_OF))
		{
			for (MIRFeature source : ((MIRFeatureMap) map).getSourceFeatures())
			{
				if (objectIds)
				{
					ObjectIdentifier id = cache.getObjectIdentifier(source);
					if (id == null)
						throw new MIRException("The feature " + source.getPath() + " is not in the model");
					operands.add(String.valueOf(id.getObjectId()));
				}
				else
					operands.add(source.getPath());
			}
		}
		return operands.isEmpty() ? null : String.join(", ", operands);
	}
}
