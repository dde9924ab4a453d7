package MITI.server.services.repository.impl.database.profiler;

/**
 * One attribute row of a profiled object (the columns of the attribute table): its system type,
 * technical and business attribute types, position and value. The ids stay null until set; the
 * value starts empty.
 */
public class DbProfileProperty
{
	private Integer systemType = null;
	private Integer propertyId = null;
	private Integer businessId = null;
	private Integer position = null;
	/**
	 * The value starts as an empty string rather than null, so getVal returns a non-null value
	 * until setVal is given null.
	 */
	private String val = "";

	public Integer getSystemType()
	{
		return systemType;
	}

	public void setSystemType(Integer systemType)
	{
		this.systemType = systemType;
	}

	public Integer getPropertyId()
	{
		return propertyId;
	}

	public void setPropertyId(Integer propertyId)
	{
		this.propertyId = propertyId;
	}

	public Integer getBusinessId()
	{
		return businessId;
	}

	public void setBusinessId(Integer businessId)
	{
		this.businessId = businessId;
	}

	public Integer getPosition()
	{
		return position;
	}

	public void setPosition(Integer position)
	{
		this.position = position;
	}

	public String getVal()
	{
		return val;
	}

	/**
	 * Any string is kept as given, null included.
	 */
	public void setVal(String val)
	{
		this.val = val;
	}
}
