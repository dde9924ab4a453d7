/* Replacement for the maker's library class MIRConfigurationModel: the model of a configuration. */
package MITI.sdk;

public class MIRConfigurationModel extends MIRModel
{
	@Override
	public short getElementType()
	{
		return MIRElementType.CONFIGURATION_MODEL;
	}
}
