package MITI.server.services.repository.database;

/**
 * An attribute value to set, of the given types, at a position among the entity's attributes.
 */
public class DbAttribute extends DbType
{
	private final int position;
	private final String value;

	/**
	 * Copies the three types from type; position and value are kept as given, and a null value
	 * marks removal.
	 */
	public DbAttribute(DbType type, int position, String value)
	{
		super(type);
		this.position = position;
		this.value = value;
	}

	public int getPosition()
	{
		return position;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * A null value removes the attribute.
	 */
	public boolean isNullValue()
	{
		return value == null;
	}
}
