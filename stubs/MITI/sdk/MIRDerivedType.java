/* Replacement for the maker's library class MIRDerivedType: a type derived from another, possibly defined by the user (a domain). */
package MITI.sdk;

public class MIRDerivedType extends MIRType
{
	@Override
	public short getElementType()
	{
		return MIRElementType.DERIVED_TYPE;
	}

	public boolean getUserDefined()
	{
		return (Boolean) getValue(MIRAttributeType.DERIVED_TYPE_USER_DEFINED);
	}
}
