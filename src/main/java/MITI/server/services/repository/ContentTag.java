/*
 * An immutable record of one tag on a hashed content object, as RepositoryInternal.listContentTags
 * returns them. The tagId and tagType pair, together with an object, is also what getUserTag,
 * editUserTag and removeUserTag take.
 */
package MITI.server.services.repository;

import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.TagStatus;

/**
 * A tag on an object of a content, the object named by its hash.
 */
public class ContentTag
{
	private final ObjectIdentifier contentId;
	private final HashId hashId;
	private final int tagId;
	private final int tagType;
	/**
	 * The same TagStatus type that tagObject takes when it sets a tag.
	 */
	private final TagStatus status;

	public ContentTag(ObjectIdentifier contentId, HashId hashId, int tagId, int tagType, TagStatus status)
	{
		this.contentId = contentId;
		this.hashId = hashId;
		this.tagId = tagId;
		this.tagType = tagType;
		this.status = status;
	}

	public ObjectIdentifier getContentId()
	{
		return contentId;
	}

	public HashId getHashId()
	{
		return hashId;
	}

	public int getTagId()
	{
		return tagId;
	}

	public int getTagType()
	{
		return tagType;
	}

	public TagStatus getStatus()
	{
		return status;
	}
}
