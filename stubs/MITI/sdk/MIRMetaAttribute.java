/* Replacement for the maker's library class MIRMetaAttribute: an attribute of a metamodel class, with its kind of value and default. */
package MITI.sdk;

public final class MIRMetaAttribute
{
	/** The kinds of value an attribute holds. */
	enum Kind
	{
		STRING, BOOLEAN, INTEGER, ENUMERATION
	}

	private final short id;
	private final String name;
	private final MIRMetaClass owner;
	private final Kind kind;
	private final String[] possibleValues;

	MIRMetaAttribute(short id, String name, MIRMetaClass owner, Kind kind, String[] possibleValues)
	{
		this.id = id;
		this.name = name;
		this.owner = owner;
		this.kind = kind;
		this.possibleValues = possibleValues;
	}

	public static MIRMetaAttribute getByAttributeType(short type)
	{
		return MIRMetamodel.ATTRIBUTES.get(type);
	}

	public short getID()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	/** The class that defines the attribute. */
	public MIRMetaClass getOwner()
	{
		return owner;
	}

	/** The values an enumerated attribute may take, or null for any other attribute. */
	public String[] getPossibleValues()
	{
		return possibleValues == null ? null : possibleValues.clone();
	}

	/** "" for text, false, 0, or the first possible value of an enumeration. */
	public Object getDefaultValue()
	{
		switch (kind)
		{
		case BOOLEAN:
			return Boolean.FALSE;
		case INTEGER:
			return Integer.valueOf(0);
		case ENUMERATION:
			return possibleValues[0];
		default:
			return "";
		}
	}

	/*
	 * In the methods below, displayForm asks for the text shown to a user rather than the stored
	 * text; this replacement has one text form for every value, so the flag changes nothing.
	 */

	public String getDefaultStringValue(boolean displayForm)
	{
		return getValueToString(getDefaultValue(), displayForm);
	}

	/**
	 * The value the text stands for: the text itself, a Boolean from "true" or "false" (any case),
	 * an Integer, or one of the possible values. Null when the text is null or not a valid value.
	 */
	public Object getValueFromString(String value, boolean displayForm)
	{
		if (value == null)
			return null;
		switch (kind)
		{
		case BOOLEAN:
			if (value.trim().equalsIgnoreCase("true"))
				return Boolean.TRUE;
			if (value.trim().equalsIgnoreCase("false"))
				return Boolean.FALSE;
			return null;
		case INTEGER:
			try
			{
				return Integer.valueOf(value.trim());
			}
			catch (NumberFormatException e)
			{
				return null;
			}
		case ENUMERATION:
			for (String possible : possibleValues)
				if (possible.equals(value))
					return possible;
			return null;
		default:
			return value;
		}
	}

	/** The text of a value; "" for null. */
	public String getValueToString(Object value, boolean displayForm)
	{
		return value == null ? "" : value.toString();
	}

	/** The text of the object's value of this attribute, its default when none was set. */
	public String getString(MIRObject object, boolean displayForm)
	{
		return getValueToString(object.getValue(id), displayForm);
	}
}
