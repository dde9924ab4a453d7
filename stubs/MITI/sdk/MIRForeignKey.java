/* Replacement for the maker's library class MIRForeignKey: a foreign key of a classifier, with its columns and the key it refers to. */
package MITI.sdk;

import java.util.Collection;

public class MIRForeignKey extends MIRModelObject
{
	@Override
	public short getElementType()
	{
		return MIRElementType.FOREIGN_KEY;
	}

	public MIRClassifier getParent()
	{
		return getLinkedObject(MIRAssociationType.FOREIGN_KEY_CLASSIFIER);
	}

	public MIRCandidateKey getCandidateKey()
	{
		return getLinkedObject(MIRAssociationType.FOREIGN_KEY_CANDIDATE_KEY);
	}

	public Collection<MIRAttribute> getAttributes()
	{
		return getLinked(MIRAssociationType.FOREIGN_KEY_ATTRIBUTES);
	}
}
