/* Replacement for the maker's library class MIRFeature: a feature of a classifier, with its type. */
package MITI.sdk;

public abstract class MIRFeature extends MIRElement
{
	public MIRType getType()
	{
		return getLinkedObject(MIRAssociationType.FEATURE_TYPE);
	}
}
