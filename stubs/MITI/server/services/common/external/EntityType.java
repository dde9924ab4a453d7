/* Stand-in for the hosting server's common type of the same name: the type of an entity, a technical or business type id and a system type. */
package MITI.server.services.common.external;

public class EntityType extends ExternalType
{
	public EntityType()
	{
	}

	public EntityType(int id, int systemType)
	{
		super(id, systemType);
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
}
