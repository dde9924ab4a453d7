/* Stand-in for the hosting server's common type of the same name: a user's comment (tag type -4) on an object. */
package MITI.server.services.common.tag.user;

import MITI.server.services.common.external.Entity;

public class Comment extends UserTag
{
	private Entity entity;

	public Comment(int id)
	{
		super(id, -4);
	}

	public Comment(int id, Comment comment)
	{
		super(id, comment);
		entity = comment.entity;
	}

	/**
	 * The commented object, when the comment was listed with it.
	 */
	public Entity getEntity()
	{
		return entity;
	}

	public void setEntity(Entity entity)
	{
		this.entity = entity;
	}
}
