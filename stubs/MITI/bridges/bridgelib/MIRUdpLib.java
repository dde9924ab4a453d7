/* Replacement for the maker's bridge library class MIRUdpLib: finds the user-defined properties of a model and their values. */
package MITI.bridges.bridgelib;

import MITI.sdk.MIRElement;
import MITI.sdk.MIRModel;
import MITI.sdk.MIRPropertyElementTypeScope;
import MITI.sdk.MIRPropertyType;
import MITI.sdk.MIRPropertyValue;

public final class MIRUdpLib
{
	private MIRUdpLib()
	{
	}

	/**
	 * The property type of this name (and group, "" for none) that the model defines for the
	 * element type, or null. The other values describe the property type to make when create is
	 * true, which this replacement does not do: the repository only looks property types up.
	 */
	public static MIRPropertyType fetchPropertyType(MIRModel model, short elementType, String name, byte multiplicity, String usage, String group,
		String dataType, boolean create)
	{
		if (create)
			throw new UnsupportedOperationException("Property types are not made by this replacement");
		if (model == null)
			return null;
		String fullName = group.isEmpty() ? name : group + "." + name;
		for (MIRPropertyElementTypeScope scope : model.getPropertyElementTypeScopes())
			if (scope.getScope() == elementType)
				for (MIRPropertyType type : scope.getPropertyTypes())
					if (type.getFullName().equals(fullName))
						return type;
		return null;
	}

	/** The value of the property on the element, "" when it has none. */
	public static String getPropertyValueValue(MIRPropertyType type, MIRElement element)
	{
		for (MIRPropertyValue value : type.getInstanciatedPropertyValues())
			if (value.getElement() == element)
				return value.getValue();
		return "";
	}
}
