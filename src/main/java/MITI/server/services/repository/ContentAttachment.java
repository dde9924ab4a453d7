/*
 * Pairs an attachment with the ContentIdentifier of the content object it belongs to.
 * RepositoryInternal.listAllContentAttachments returns these, while listContentAttachments returns
 * bare attachments for the one object it is given.
 */
package MITI.server.services.repository;

import MITI.server.services.common.attachment.Attachment;
import MITI.server.services.common.ids.ContentIdentifier;

/**
 * An attachment with the content object it belongs to.
 */
public class ContentAttachment
{
	private final ContentIdentifier objectId;
	private final Attachment attachment;

	public ContentAttachment(ContentIdentifier objectId, Attachment attachment)
	{
		this.objectId = objectId;
		this.attachment = attachment;
	}

	public ContentIdentifier getObjectId()
	{
		return objectId;
	}

	public Attachment getAttachment()
	{
		return attachment;
	}
}
