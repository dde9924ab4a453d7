/* Replacement for the maker's library class MIRFolderContentModel: a model whose contents stand for repository contents. */
package MITI.sdk;

public class MIRFolderContentModel extends MIRModel
{
	@Override
	public short getElementType()
	{
		return MIRElementType.FOLDER_CONTENT_MODEL;
	}
}
