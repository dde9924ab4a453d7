/* Stand-in for the hosting server's common types EntityType, AttributeType and RelationshipType: what they share, a type id, a system type and a display name. */
package MITI.server.services.common.external;

abstract class ExternalType
{
	int id;
	int systemType;
	String displayName = "";

	ExternalType()
	{
	}

	ExternalType(int id, int systemType)
	{
		this.id = id;
		this.systemType = systemType;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getSystemType()
	{
		return systemType;
	}

	public void setSystemType(int systemType)
	{
		this.systemType = systemType;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}
}
