/* Replacement for the maker's lineage library class Link: a lineage link of a model, from a source object to a destination object through a link object. */
package MITI.lineage.links;

import MITI.server.services.common.mir.ObjectIdentifier;

/**
 * Types: 1 data flow and 2 control flow (from a source or control feature to the feature a
 * feature map computes, through the feature map), 3 and 4 the same flows summarized between the
 * classifiers of those features (through the classifier map), 7 the aggregation of an object
 * under its parent in the data structure (model, classifier, feature).
 */
public class Link
{
	static final byte DATA_FLOW = 1;
	static final byte CONTROL_FLOW = 2;
	static final byte SUMMARY_DATA_FLOW = 3;
	static final byte SUMMARY_CONTROL_FLOW = 4;
	static final byte PARENT = 7;

	private final ObjectIdentifier sourceId;
	private final ObjectIdentifier destinationId;
	private final ObjectIdentifier linkId;
	private final byte type;

	public Link(ObjectIdentifier sourceId, ObjectIdentifier destinationId, ObjectIdentifier linkId, byte type)
	{
		this.sourceId = sourceId;
		this.destinationId = destinationId;
		this.linkId = linkId;
		this.type = type;
	}

	public ObjectIdentifier getSourceId()
	{
		return sourceId;
	}

	public ObjectIdentifier getDestinationId()
	{
		return destinationId;
	}

	/** The object that makes the link (for an aggregation, the destination). */
	public ObjectIdentifier getLinkId()
	{
		return linkId;
	}

	public byte getType()
	{
		return type;
	}

	/** True for the aggregation of the destination under the source. */
	public boolean isAggregation()
	{
		return type == PARENT;
	}

	/** True for a flow summarized between classifiers. */
	public static boolean isSummaryFlow(int type)
	{
		return type == SUMMARY_DATA_FLOW || type == SUMMARY_CONTROL_FLOW;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Link))
			return false;
		Link l = (Link) o;
		return type == l.type && sourceId.equals(l.sourceId) && destinationId.equals(l.destinationId) && linkId.equals(l.linkId);
	}

	@Override
	public int hashCode()
	{
		return ((sourceId.hashCode() * 31 + destinationId.hashCode()) * 31 + linkId.hashCode()) * 31 + type;
	}
}
