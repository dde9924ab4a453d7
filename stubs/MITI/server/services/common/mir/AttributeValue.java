/* Stand-in for the hosting server's common type of the same name: the value of a MIR attribute, or of a custom attribute named by its udp name. */
package MITI.server.services.common.mir;

import java.util.Objects;

public class AttributeValue extends AttributeIdentifier
{
	private String udpName;
	private String value;

	public AttributeValue()
	{
	}

	public AttributeValue(short type, String value)
	{
		super(type);
		this.value = value;
	}

	/**
	 * A custom attribute value, named by the custom attribute's name.
	 */
	public AttributeValue(String udpName, String value)
	{
		this.udpName = udpName;
		this.value = value;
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
	 * The custom attribute's name, or null for a MIR attribute.
	 */
	public String getName()
	{
		return udpName;
	}

	public boolean _isUdp()
	{
		return udpName != null;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof AttributeValue))
		{
			return false;
		}
		AttributeValue v = (AttributeValue) o;
		return getType() == v.getType() && Objects.equals(udpName, v.udpName) && Objects.equals(value, v.value);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(getType(), udpName, value);
	}
}
