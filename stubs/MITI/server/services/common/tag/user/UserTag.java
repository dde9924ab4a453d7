/* Stand-in for the hosting server's common type of the same name: a tag owned by a user, with its text and times. */
package MITI.server.services.common.tag.user;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.Tag;

public abstract class UserTag extends Tag
{
	private ObjectIdentifier userId;
	private long creationTime;
	private long modificationTime;
	private String text;

	protected UserTag(int id, int type)
	{
		super(id, type);
	}

	/**
	 * A copy of the given tag under the given id.
	 */
	protected UserTag(int id, UserTag tag)
	{
		this(id, tag.getType());
		userId = tag.userId;
		creationTime = tag.creationTime;
		modificationTime = tag.modificationTime;
		text = tag.text;
	}

	/**
	 * The owner, a user of the root model.
	 */
	public ObjectIdentifier getUserId()
	{
		return userId;
	}

	public void setUserId(ObjectIdentifier userId)
	{
		this.userId = userId;
	}

	/**
	 * In milliseconds since the epoch.
	 */
	public long getCreationTime()
	{
		return creationTime;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
	}

	/**
	 * In milliseconds since the epoch.
	 */
	public long getModificationTime()
	{
		return modificationTime;
	}

	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
	}

	@Override
	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}
}
