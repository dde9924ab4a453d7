/* Replacement for the maker's library class MIRAttribute: an attribute of a classifier (a column, for example). */
package MITI.sdk;

public class MIRAttribute extends MIRFeature
{
	@Override
	public short getElementType()
	{
		return MIRElementType.ATTRIBUTE;
	}
}
