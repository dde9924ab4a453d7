/* Stand-in for the hosting server's common type of the same name: the type of a relationship, a link type id and a system type. */
package MITI.server.services.common.external;

public class RelationshipType
{
	private int id;
	private int systemType;
	private String displayName = "";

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
