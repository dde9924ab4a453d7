/* Stand-in for the hosting server's common type of the same name: an object inside a content, named by the content's id and the object's hash. */
package MITI.server.services.common.ids;

import MITI.server.services.common.mir.ObjectIdentifier;

public class ContentIdentifier
{
	private final ObjectIdentifier contentId;
	private final HashId hashId;

	public ContentIdentifier(ObjectIdentifier contentId, HashId hashId)
	{
		this.contentId = contentId;
		this.hashId = hashId;
	}

	public ObjectIdentifier getContentId()
	{
		return contentId;
	}

	public HashId getHashId()
	{
		return hashId;
	}
}
