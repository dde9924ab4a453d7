/* Stand-in for the hosting server's common type of the same name: the attribute types known by their system type, with id 0. */
package MITI.server.services.common.external;

public class AttributeSystemType extends AttributeType
{
	public static final AttributeSystemType PHYSICAL_NAME = new AttributeSystemType(2, "Physical Name");
	public static final AttributeSystemType NATIVE_ID = new AttributeSystemType(4, "Native Id");
	public static final AttributeSystemType DATA_PROFILING = new AttributeSystemType(18, "Data Profiling");
	public static final AttributeSystemType DATA_SAMPLING = new AttributeSystemType(19, "Data Sampling");
	public static final AttributeSystemType DATA_HIDE = new AttributeSystemType(25, "Hide Data");
	/** Its value lists the ids of the semantic types (global tags of type -6) set on the entity. */
	public static final AttributeSystemType SEMANTIC_TYPE = new AttributeSystemType(-6, "Semantic Types");

	private static final AttributeSystemType[] KNOWN = { new AttributeSystemType(1, "Name"), PHYSICAL_NAME, NATIVE_ID,
		new AttributeSystemType(24, "Data Type"), DATA_PROFILING, DATA_SAMPLING, DATA_HIDE, SEMANTIC_TYPE };

	private AttributeSystemType(int systemType, String displayName)
	{
		super(0, systemType);
		setDisplayName(displayName);
	}

	/**
	 * The system attribute type of the given system type; one without a display name when the
	 * system type is not a known one.
	 */
	public static AttributeSystemType get(int systemType)
	{
		for (AttributeSystemType t : KNOWN)
		{
			if (t.getSystemType() == systemType)
			{
				return t;
			}
		}
		return new AttributeSystemType(systemType, "");
	}
}
