package MITI.server.services.repository;

import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;

/**
 * An attribute kept on an object of a content, the object named by its hash, so that it holds
 * for the object in every version.
 */
public class ContentAttribute
{
	private final ObjectIdentifier contentId;
	private final HashId hashId;
	/**
	 * The two types are boxed Integer, unlike ContentRelationship's int, so either may be null and
	 * must be checked before unboxing.
	 */
	private final Integer systemType;
	private final Integer technicalType;
	private final String value;

	/**
	 * The content id and the hash together name the object; no argument is checked.
	 */
	public ContentAttribute(ObjectIdentifier contentId, HashId hashId, Integer systemType, Integer technicalType, String value)
	{
		this.contentId = contentId;
		this.hashId = hashId;
		this.systemType = systemType;
		this.technicalType = technicalType;
		this.value = value;
	}

	public ObjectIdentifier getContentId()
	{
		return contentId;
	}

	public HashId getHashId()
	{
		return hashId;
	}

	public Integer getSystemType()
	{
		return systemType;
	}

	public Integer getTechnicalType()
	{
		return technicalType;
	}

	public String getValue()
	{
		return value;
	}
}
