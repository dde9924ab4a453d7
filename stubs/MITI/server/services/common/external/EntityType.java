/* Stand-in for the hosting server's common type of the same name: the type of an entity, a technical or business type id and a system type. */
package MITI.server.services.common.external;

public class EntityType
{
	private int id;
	private int systemType;
	private String displayName = "";

	public EntityType()
	{
	}

	public EntityType(int id, int systemType)
	{
		this.id = id;
		this.systemType = systemType;
	}

	/**
	 * The display name of an entity of the given system type that has no technical type.
	 */
	public static String getSystemDisplayName(int systemType)
	{
		switch (systemType)
		{
			case 1:
				return "Classifier";
			case 2:
				return "Feature";
			case 4:
				return "Connection";
			default:
				return "";
		}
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
