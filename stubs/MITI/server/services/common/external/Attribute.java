/* Stand-in for the hosting server's common type of the same name: a typed value of an entity. */
package MITI.server.services.common.external;

import java.util.Comparator;

public class Attribute
{
	/**
	 * Orders attributes by position.
	 */
	public static final Comparator<Attribute> ByPosition = Comparator.comparingInt(Attribute::getPosition);

	/**
	 * Orders attributes by type id, custom attributes (system type 14) after the others.
	 */
	public static final Comparator<Attribute> ByType = Comparator
		.comparing((Attribute a) -> a.getType().getSystemType() == 14)
		.thenComparingInt(a -> a.getType().getId());

	private AttributeType type;
	private String value;
	private int position;

	public Attribute()
	{
	}

	public Attribute(AttributeType type, String value)
	{
		this.type = type;
		this.value = value;
	}

	public AttributeType getType()
	{
		return type;
	}

	public void setType(AttributeType type)
	{
		this.type = type;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * True only when the value is "true", ignoring case.
	 */
	public boolean toBoolean()
	{
		return Boolean.parseBoolean(value);
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}
}
