/* Replacement for the maker's library class MIRType: a data type, with its native name, base type, length and scale. */
package MITI.sdk;

public class MIRType extends MIRElement
{
	@Override
	public short getElementType()
	{
		return MIRElementType.TYPE;
	}

	public String getNativeDataType()
	{
		return (String) getValue(MIRAttributeType.TYPE_NATIVE_DATA_TYPE);
	}

	/** The base type name (for example "SQL_VARCHAR"). */
	public String getDataType()
	{
		return (String) getValue(MIRAttributeType.TYPE_DATA_TYPE);
	}

	public int getLength()
	{
		return (Integer) getValue(MIRAttributeType.TYPE_LENGTH);
	}

	public int getScale()
	{
		return (Integer) getValue(MIRAttributeType.TYPE_SCALE);
	}
}
