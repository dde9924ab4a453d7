/* Replacement for the maker's library class MIRElement: a model object that can carry property values. */
package MITI.sdk;

import java.util.SortedSet;

public abstract class MIRElement extends MIRModelObject
{
	public SortedSet<MIRPropertyValue> getPropertyValues()
	{
		return getLinked(MIRAssociationType.ELEMENT_PROPERTY_VALUES);
	}
}
