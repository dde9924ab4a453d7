/* Stand-in for the hosting server's common type of the same name: a custom attribute definition, its data type and the entity types it applies to. */
package MITI.server.services.common.external;

import java.util.ArrayList;

public class CustomAttribute
{
	/**
	 * The kind of values the attribute takes.
	 */
	public enum DataType
	{
		STRING,
		INTEGER,
		DATE,
		DATETIME
	}

	private int id;
	private String name;
	private DataType dataType = DataType.STRING;
	private ArrayList<EntityType> scopes = new ArrayList<EntityType>();

	public CustomAttribute(int id)
	{
		this.id = id;
	}

	/**
	 * A copy, with copies of the scopes.
	 */
	public CustomAttribute(CustomAttribute attribute)
	{
		this(attribute.id);
		name = attribute.name;
		dataType = attribute.dataType;
		for (EntityType scope : attribute.scopes)
		{
			EntityType copy = new EntityType(scope.getId(), scope.getSystemType());
			copy.setDisplayName(scope.getDisplayName());
			scopes.add(copy);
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

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public DataType getDataType()
	{
		return dataType;
	}

	public void setDataType(DataType dataType)
	{
		this.dataType = dataType;
	}

	/**
	 * The entity types the attribute applies to.
	 */
	public EntityType[] getScopes()
	{
		return scopes.toArray(new EntityType[scopes.size()]);
	}

	public void addScope(EntityType scope)
	{
		scopes.add(scope);
	}

	/**
	 * Whether one of the scopes is the entity type of the given id.
	 */
	public boolean appliesTo(int entityTypeId)
	{
		for (EntityType scope : scopes)
		{
			if (scope.getId() == entityTypeId)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * System attributes, named "system.*", are made by the server and cannot be changed by users.
	 */
	public boolean system()
	{
		return name != null && name.startsWith("system.");
	}
}
