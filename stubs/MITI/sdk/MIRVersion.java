/* Replacement for the maker's library class MIRVersion: a version of a repository content, in a model standing for the repository version it refers to. */
package MITI.sdk;

public class MIRVersion extends MIRModelObject
{
	@Override
	public short getElementType()
	{
		return MIRElementType.VERSION;
	}

	public String getDate()
	{
		return (String) getValue(MIRAttributeType.VERSION_DATE);
	}

	public void setDate(String date)
	{
		setValue(MIRAttributeType.VERSION_DATE, date);
	}

	public String getAttribute440()
	{
		return (String) getValue(MIRAttributeType.VERSION_ATTRIBUTE_440);
	}

	public void setAttribute440(String value)
	{
		setValue(MIRAttributeType.VERSION_ATTRIBUTE_440, value);
	}

	public MIRContent getContent()
	{
		return getLinkedObject(MIRAssociationType.VERSION_CONTENT);
	}
}
