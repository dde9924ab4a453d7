/*
 * Holds the name, identifier, entity id, business id, system type and hashed flag of a profiled
 * object. isBusiness only tests whether the business id is set, and isValid only tests whether the
 * identifier is set.
 */
package MITI.server.services.repository.impl.database.profiler;

import MITI.sdk.profiles.ProfiledObject;
import MITI.server.services.common.mir.ObjectIdentifier;

public class DbProfileObject
{
	private String name = "";
	private ObjectIdentifier id = null;
	/**
	 * This stays -1 until setEntityId is called.
	 */
	private int entityId = -1;
	private Integer businessId = null;
	private Integer systemType = null;
	private boolean isHashed = false;

	protected DbProfileObject(ProfiledObject obj)
	{
		this.name = obj.getObjectDefinition().getObjectName();
		this.id = new ObjectIdentifier(obj.getObjectDefinition());
	}

	/**
	 * The copy takes neither the id nor the hashed flag, and id has no setter, so isValid on a
	 * copy returns false.
	 */
	public DbProfileObject(DbProfileObject object)
	{
		this.name = object.name;
		this.entityId = object.entityId;
		this.businessId = object.businessId;
		this.systemType = object.systemType;
	}

	public DbProfileObject(ObjectIdentifier id)
	{
		// A new identifier is built from the given one instead of keeping the caller's instance.
		this.id = new ObjectIdentifier(id);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public ObjectIdentifier getId()
	{
		return id;
	}

	public int getEntityId()
	{
		return entityId;
	}

	public void setEntityId(int entityId)
	{
		this.entityId = entityId;
	}

	public boolean isBusiness()
	{
		return businessId != null;
	}

	public Integer getBusinessId()
	{
		return businessId;
	}

	public void setBusinessId(Integer businessId)
	{
		this.businessId = businessId;
	}

	public Integer getSystemType()
	{
		return systemType;
	}

	public void setSystemType(Integer systemType)
	{
		this.systemType = systemType;
	}

	public boolean isHashed()
	{
		return isHashed;
	}

	public void setHashed(boolean hashed)
	{
		isHashed = hashed;
	}

	public boolean isValid()
	{
		return id != null;
	}
}
