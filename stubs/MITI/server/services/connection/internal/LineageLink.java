/* Stand-in for the hosting server's connection type of the same name: a lineage link of a stitching, from one object to another. */
package MITI.server.services.connection.internal;

import MITI.server.services.common.mir.ObjectIdentifier;

public class LineageLink
{
	private final ObjectIdentifier srcId;
	private final ObjectIdentifier dstId;
	private final byte linkType;

	public LineageLink(ObjectIdentifier srcId, ObjectIdentifier dstId, byte linkType)
	{
		this.srcId = srcId;
		this.dstId = dstId;
		this.linkType = linkType;
	}

	public ObjectIdentifier getSrcId()
	{
		return srcId;
	}

	public ObjectIdentifier getDstId()
	{
		return dstId;
	}

	public byte getLinkType()
	{
		return linkType;
	}
}
