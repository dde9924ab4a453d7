/* Replacement for the maker's library class MIRProfileId: composes the id of a profile's entity, attribute or link from the profile id and its local id. */
package MITI.sdk.profiles.impl;

/**
 * An id made here is profileId * 1000000 + localId (for example 102000031 for local id 31 of
 * profile 102); ids below 1000000 are those of the metamodel itself, profile 0.
 */
public final class MIRProfileId
{
	private static final int FACTOR = 1000000;

	private MIRProfileId()
	{
	}

	public static int getId(int profileId, int localId)
	{
		return profileId * FACTOR + localId;
	}

	public static int getProfileId(int id)
	{
		return id / FACTOR;
	}
}
