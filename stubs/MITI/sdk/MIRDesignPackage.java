/* Replacement for the maker's library class MIRDesignPackage: a package of a model's elements. */
package MITI.sdk;

public class MIRDesignPackage extends MIRElement
{
	@Override
	public short getElementType()
	{
		return MIRElementType.DESIGN_PACKAGE;
	}
}
