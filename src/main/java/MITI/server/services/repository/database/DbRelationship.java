package MITI.server.services.repository.database;

/**
 * A relationship to create, of the given types and group type; with a lineage type, it also
 * makes a lineage link, with the given lineage flags.
 */
public class DbRelationship extends DbType
{
	private final Integer groupType;
	private final Byte lineageType;
	private final int lineageFlags;
	/**
	 * Starts at 0 and stays there unless setPosition changes it; setPosition may also set it to
	 * null.
	 */
	private Integer position = 0;

	/**
	 * Passes 0 as the lineage flags, so a lineage link made this way has no flags.
	 */
	public DbRelationship(DbType type, Integer groupType, Byte lineageType)
	{
		this(type, groupType, lineageType, 0);
	}

	public DbRelationship(DbType type, Integer groupType, Byte lineageType, int lineageFlags)
	{
		super(type);
		this.groupType = groupType;
		this.lineageType = lineageType;
		this.lineageFlags = lineageFlags;
	}

	public Integer getGroupType()
	{
		return groupType;
	}

	/**
	 * Null when the relationship makes no lineage link.
	 */
	public Byte getLineageType()
	{
		return lineageType;
	}

	/**
	 * The flags of the lineage link, e.g. 256 for the link to a "*" feature of a connection.
	 */
	public int getLineageFlags()
	{
		return lineageFlags;
	}

	public Integer getPosition()
	{
		return position;
	}

	public void setPosition(Integer position)
	{
		this.position = position;
	}
}
