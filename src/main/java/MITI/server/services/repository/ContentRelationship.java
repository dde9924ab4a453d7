/*
 * An immutable value for one relationship between content objects, with each end given as a
 * content id plus a hash. RepositoryInternal.listContentRelationships returns these, and
 * createContentRelationship takes values of the same types in the same order.
 */
package MITI.server.services.repository;

import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;

/**
 * A relationship between objects of contents, each object named by its content and its hash.
 */
public class ContentRelationship
{
	private final ObjectIdentifier srcContentId;
	private final HashId srcHashId;
	private final HashId hashId;
	private final int systemType;
	private final ObjectIdentifier dstContentId;
	private final HashId dstHashId;
	/**
	 * The only String field, so it fills the position of the trailing String name argument that
	 * createContentRelationship and updateContentRelationship take.
	 */
	private final String value;

	/**
	 * Every field is final and set only here, so a changed relationship needs a new instance.
	 */
	public ContentRelationship(ObjectIdentifier srcContentId, HashId srcHashId, HashId hashId, int systemType,
		ObjectIdentifier dstContentId, HashId dstHashId, String value)
	{
		this.srcContentId = srcContentId;
		this.srcHashId = srcHashId;
		this.hashId = hashId;
		this.systemType = systemType;
		this.dstContentId = dstContentId;
		this.dstHashId = dstHashId;
		this.value = value;
	}

	public ObjectIdentifier getSrcContentId()
	{
		return srcContentId;
	}

	public HashId getSrcHashId()
	{
		return srcHashId;
	}

	/**
	 * The hash that names the relationship itself.
	 */
	public HashId getHashId()
	{
		return hashId;
	}

	public int getSystemType()
	{
		return systemType;
	}

	public ObjectIdentifier getDstContentId()
	{
		return dstContentId;
	}

	public HashId getDstHashId()
	{
		return dstHashId;
	}

	public String getValue()
	{
		return value;
	}
}
