/* Replacement for the maker's library class MIRMetadataOrigin: where a model's metadata came from, and the profile it follows. */
package MITI.sdk;

public class MIRMetadataOrigin extends MIRModelObject
{
	@Override
	public short getElementType()
	{
		return MIRElementType.METADATA_ORIGIN;
	}

	public int getProfileId()
	{
		return (Integer) getValue(MIRAttributeType.METADATA_ORIGIN_PROFILE_ID);
	}

	public void setProfileId(int profileId)
	{
		setValue(MIRAttributeType.METADATA_ORIGIN_PROFILE_ID, profileId);
	}

	public String getSource()
	{
		return (String) getValue(MIRAttributeType.METADATA_ORIGIN_SOURCE);
	}
}
