package MITI.server.services.repository;

import MITI.server.services.common.ids.ContentIdentifier;
import MITI.server.services.common.mir.ObjectIdentifier;

/**
 * An object of a connection and the object of the connected content it stands for.
 */
public class ConnectionFeature
{
	private final ObjectIdentifier id;
	private final ContentIdentifier contentObjectId;

	/**
	 * Neither argument is checked for null, and there are no setters, so a different pairing needs
	 * a new instance.
	 */
	public ConnectionFeature(ObjectIdentifier id, ContentIdentifier contentObjectId)
	{
		this.id = id;
		this.contentObjectId = contentObjectId;
	}

	public ObjectIdentifier getId()
	{
		return id;
	}

	public ContentIdentifier getContentObjectId()
	{
		return contentObjectId;
	}
}
