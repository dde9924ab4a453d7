package MITI.server.services.repository.impl.database.profiler;

import MITI.server.services.common.mir.ObjectIdentifier;

/**
 * A profile link to dstId. Group id, position and system type default to 0; link and business ids
 * stay null until set. Because setDstId is protected, it can only be re-pointed from this package or
 * a subclass.
 */
public class DbProfileLink
{
	private ObjectIdentifier dstId = null;
	private int groupId = 0;
	private Integer linkId = null;
	private Integer businessId = null;
	private int position = 0;
	private int systemType = 0;

	public DbProfileLink(ObjectIdentifier dstId)
	{
		this.dstId = dstId;
	}

	public ObjectIdentifier getDstId()
	{
		return dstId;
	}

	protected void setDstId(ObjectIdentifier dstId)
	{
		this.dstId = dstId;
	}

	public int getGroupId()
	{
		return groupId;
	}

	public void setGroupId(int groupId)
	{
		this.groupId = groupId;
	}

	public Integer getLinkId()
	{
		return linkId;
	}

	public void setLinkId(Integer linkId)
	{
		this.linkId = linkId;
	}

	public Integer getBusinessId()
	{
		return businessId;
	}

	public void setBusinessId(Integer businessId)
	{
		this.businessId = businessId;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public int getSystemType()
	{
		return systemType;
	}

	public void setSystemType(int systemType)
	{
		this.systemType = systemType;
	}
}
