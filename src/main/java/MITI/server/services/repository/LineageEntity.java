package MITI.server.services.repository;

import MITI.server.services.common.external.Entity;

/**
 * An entity reached through a data packaging link, with the flags of that link.
 */
public class LineageEntity extends Entity
{
	private int flags;

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}
}
