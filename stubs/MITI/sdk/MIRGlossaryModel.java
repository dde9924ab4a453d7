/* Replacement for the maker's library class MIRGlossaryModel: the model of a glossary. */
package MITI.sdk;

public class MIRGlossaryModel extends MIRModel
{
	@Override
	public short getElementType()
	{
		return MIRElementType.GLOSSARY_MODEL;
	}
}
