/* Replacement for the maker's library class MIRContent: a content, which in a model stands for a repository content. */
package MITI.sdk;

public class MIRContent extends MIRModelObject
{
	@Override
	public short getElementType()
	{
		return MIRElementType.CONTENT;
	}
}
