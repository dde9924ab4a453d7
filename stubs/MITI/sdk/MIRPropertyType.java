/* Replacement for the maker's library class MIRPropertyType: a user-defined property of a model, with the values set on elements. */
package MITI.sdk;

import java.util.SortedSet;

public class MIRPropertyType extends MIRModelObject
{
	@Override
	public short getElementType()
	{
		return MIRElementType.PROPERTY_TYPE;
	}

	/** The name, preceded by the group and '.' when the property has a group. */
	public String getFullName()
	{
		String group = (String) getValue(MIRAttributeType.PROPERTY_TYPE_GROUP);
		return group.isEmpty() ? getName() : group + "." + getName();
	}

	public String getUsage()
	{
		return (String) getValue(MIRAttributeType.PROPERTY_TYPE_USAGE);
	}

	public SortedSet<MIRPropertyValue> getInstanciatedPropertyValues()
	{
		return getLinked(MIRAssociationType.PROPERTY_TYPE_VALUES);
	}
}
