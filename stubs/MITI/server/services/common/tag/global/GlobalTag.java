/* Stand-in for the hosting server's common type of the same name: a tag shared by all users, known by a unique name. */
package MITI.server.services.common.tag.global;

import MITI.server.services.common.tag.Tag;

public abstract class GlobalTag extends Tag
{
	private String name;

	protected GlobalTag(int id, int type, String name)
	{
		super(id, type);
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
