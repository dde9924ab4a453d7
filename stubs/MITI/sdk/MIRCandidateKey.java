/* Replacement for the maker's library class MIRCandidateKey: a key of a classifier, with its columns, that foreign keys refer to. */
package MITI.sdk;

import java.util.Collection;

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

	/** The columns of the key, in the order they were made. */
	public Collection<MIRAttribute> getAttributes()
	{
		return getLinked(MIRAssociationType.CANDIDATE_KEY_ATTRIBUTES);
	}
}
