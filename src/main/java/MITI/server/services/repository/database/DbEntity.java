package MITI.server.services.repository.database;

/**
 * A named entity to create, of the given types.
 */
public class DbEntity extends DbType
{
	private final String name;

	/**
	 * Copies the three types from type; the name is kept as given.
	 */
	public DbEntity(String name, DbType type)
	{
		super(type);
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
