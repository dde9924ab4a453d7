/* Replacement for the maker's library class MIRCandidateKey: a key of a classifier that foreign keys refer to. */
package MITI.sdk;

public class MIRCandidateKey extends MIRModelObject
{
	@Override
	public short getElementType()
	{
		return MIRElementType.CANDIDATE_KEY;
	}

	public MIRClassifier getParent()
	{
		return getLinkedObject(MIRAssociationType.CANDIDATE_KEY_CLASSIFIER);
	}
}
