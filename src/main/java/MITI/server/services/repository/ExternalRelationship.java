/*
 * Holds both ends of the relationship as ObjectIdentifier values. Its kind is the DbRelationship
 * type that createEntity, linkEntities and unlinkEntities take in arrays. Every field is null
 * until its setter runs.
 */
package MITI.server.services.repository;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.database.DbRelationship;

/**
 * A relationship from an object of a restored model to an object of another model.
 */
public class ExternalRelationship
{
	private ObjectIdentifier srcId;
	private ObjectIdentifier dstId;
	/**
	 * The kind is a DbRelationship here, unlike the int type codes that DeleteDependency holds.
	 */
	private DbRelationship relationshipType;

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

	public DbRelationship getRelationshipType()
	{
		return relationshipType;
	}

	public void setRelationshipType(DbRelationship relationshipType)
	{
		this.relationshipType = relationshipType;
	}
}
