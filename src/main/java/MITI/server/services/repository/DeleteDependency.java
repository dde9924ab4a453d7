/*
 * A mutable holder for one relationship from a source entity to a destination entity, filled field
 * by field through setters. Each int field reads 0 and each identifier reads null until its setter
 * runs.
 */
package MITI.server.services.repository;

import MITI.server.services.common.mir.ObjectIdentifier;

/**
 * A relationship that ties an entity to another one it would take along when deleted.
 */
public class DeleteDependency
{
	private ObjectIdentifier srcId;
	private ObjectIdentifier dstId;
	/**
	 * The relationship is described by three ints, systemType, groupId and relationshipId, each
	 * set on its own; nothing here checks that they agree.
	 */
	private int systemType;
	private int groupId;
	private int relationshipId;

	public ObjectIdentifier getSrcId()
	{
		return srcId;
	}

	public void setSrcId(ObjectIdentifier srcId)
	{
		this.srcId = srcId;
	}

	public ObjectIdentifier getDstId()
	{
		return dstId;
	}

	public void setDstId(ObjectIdentifier dstId)
	{
		this.dstId = dstId;
	}

	public int getSystemType()
	{
		return systemType;
	}

	public void setSystemType(int systemType)
	{
		this.systemType = systemType;
	}

	public int getGroupId()
	{
		return groupId;
	}

	public void setGroupId(int groupId)
	{
		this.groupId = groupId;
	}

	public int getRelationshipId()
	{
		return relationshipId;
	}

	public void setRelationshipId(int relationshipId)
	{
		this.relationshipId = relationshipId;
	}
}
