/* Replacement for the maker's library class MIRClassifier: a classifier (a table, for example), which holds features and keys. */
package MITI.sdk;

public class MIRClassifier extends MIRElement
{
	@Override
	public short getElementType()
	{
		return MIRElementType.CLASSIFIER;
	}
}
