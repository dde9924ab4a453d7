/* Replacement for the maker's library class MIRPropertyElementTypeScope: the property types a model defines for one element type. */
package MITI.sdk;

import java.util.Collection;

public class MIRPropertyElementTypeScope extends MIRModelObject
{
	@Override
	public short getElementType()
	{
		return MIRElementType.PROPERTY_ELEMENT_TYPE_SCOPE;
	}

	/** The element type the property types apply to. */
	public short getScope()
	{
		return ((Integer) getValue(MIRAttributeType.PROPERTY_ELEMENT_TYPE_SCOPE_SCOPE)).shortValue();
	}

	public Collection<MIRPropertyType> getPropertyTypes()
	{
		return getLinked(MIRAssociationType.PROPERTY_ELEMENT_TYPE_SCOPE_PROPERTY_TYPES);
	}
}
