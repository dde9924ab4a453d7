/* Replacement for the maker's library class MIRConnection: a connection of a model to the store content that supplies it. */
package MITI.sdk;

public class MIRConnection extends MIRModelObject
{
	@Override
	public short getElementType()
	{
		return MIRElementType.CONNECTION;
	}

	public byte getUsage()
	{
		return ((Integer) getValue(MIRAttributeType.CONNECTION_USAGE)).byteValue();
	}
}
