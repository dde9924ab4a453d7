package MITI.server.services.repository.database;

/**
 * The types of an editable entity, attribute or relationship: a technical type, a system type and
 * a business type, each of which may be unset.
 */
public class DbType
{
	private Integer technicalType;
	private Integer systemType;
	private Integer businessType;

	public DbType()
	{
	}

	/**
	 * The business type stays unset.
	 */
	public DbType(Integer technicalType, Integer systemType)
	{
		this.technicalType = technicalType;
		this.systemType = systemType;
	}

	/**
	 * Copies all three types from type. The values are immutable Integers, so later setters on
	 * either object leave the other unchanged. type must not be null.
	 */
	public DbType(DbType type)
	{
		this(type.technicalType, type.systemType);
		businessType = type.businessType;
	}

	public Integer getTechnicalType()
	{
		return technicalType;
	}

	public void setTechnicalType(Integer technicalType)
	{
		this.technicalType = technicalType;
	}

	public Integer getSystemType()
	{
		return systemType;
	}

	public void setSystemType(Integer systemType)
	{
		this.systemType = systemType;
	}

	public Integer getBusinessType()
	{
		return businessType;
	}

	public void setBusinessType(Integer businessType)
	{
		this.businessType = businessType;
	}
}
