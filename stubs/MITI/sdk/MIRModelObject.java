/* Replacement for the maker's library class MIRModelObject: an object with a description, a comment, a physical name and a native type. */
package MITI.sdk;

public abstract class MIRModelObject extends MIRObject
{
	public String getDescription()
	{
		return (String) getValue(MIRAttributeType.DESCRIBED_OBJECT_DESCRIPTION);
	}

	public void setDescription(String description)
	{
		setValue(MIRAttributeType.DESCRIBED_OBJECT_DESCRIPTION, description);
	}

	public String getComment()
	{
		return (String) getValue(MIRAttributeType.DESCRIBED_OBJECT_COMMENT);
	}

	public void setComment(String comment)
	{
		setValue(MIRAttributeType.DESCRIBED_OBJECT_COMMENT, comment);
	}

	public String getPhysicalName()
	{
		return (String) getValue(MIRAttributeType.DESCRIBED_OBJECT_PHYSICAL_NAME);
	}

	public String getNativeId()
	{
		return (String) getValue(MIRAttributeType.DESCRIBED_OBJECT_NATIVE_ID);
	}

	public void setNativeId(String nativeId)
	{
		setValue(MIRAttributeType.DESCRIBED_OBJECT_NATIVE_ID, nativeId);
	}

	public void setNativeType(String nativeType)
	{
		setValue(MIRAttributeType.DESCRIBED_OBJECT_NATIVE_TYPE, nativeType);
	}
}
