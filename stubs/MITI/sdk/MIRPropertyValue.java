/* Replacement for the maker's library class MIRPropertyValue: the value of a property type on one element. */
package MITI.sdk;

public class MIRPropertyValue extends MIRModelObject
{
	@Override
	public short getElementType()
	{
		return MIRElementType.PROPERTY_VALUE;
	}

	public String getValue()
	{
		return (String) getValue(MIRAttributeType.PROPERTY_VALUE_VALUE);
	}

	public MIRElement getElement()
	{
		return getLinkedObject(MIRAssociationType.PROPERTY_VALUE_ELEMENT);
	}

	public MIRPropertyType getPropertyType()
	{
		return getLinkedObject(MIRAssociationType.PROPERTY_VALUE_PROPERTY_TYPE);
	}
}
