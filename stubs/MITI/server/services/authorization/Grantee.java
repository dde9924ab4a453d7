/* Stand-in for the hosting server's authorization type of the same name: a user or group that rights can be granted to. */
package MITI.server.services.authorization;

import MITI.server.services.common.mir.ObjectIdentifier;

public class Grantee
{
	private final ObjectIdentifier id;
	private final String name;
	private final int type;

	public Grantee(ObjectIdentifier id, String name, int type)
	{
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public ObjectIdentifier getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The kind of grantee (user, group).
	 */
	public int getType()
	{
		return type;
	}
}
