/* Replacement for the maker's library class ProfiledObject: an object as a profile shows it, its entity and the profile link it was reached by. */
package MITI.sdk.profiles;

import MITI.server.services.common.mir.LinkIdentifier;
import MITI.server.services.common.mir.ProfiledObjectDefinition;

/**
 * An object definition with a group name stands for a group of the objects related to the object
 * it names, not for the object itself.
 */
public class ProfiledObject
{
	private ProfiledObjectDefinition objectDefinition;
	private String entityName;
	private LinkIdentifier linkId;
	private byte linkType;
	private int profilePosition;
	private String associationDisplayName;
	private String associationGroupName;

	public ProfiledObjectDefinition getObjectDefinition()
	{
		return objectDefinition;
	}

	public void setObjectDefinition(ProfiledObjectDefinition objectDefinition)
	{
		this.objectDefinition = objectDefinition;
	}

	/** The name of the profile entity the object stands for (the group name for a group). */
	public String getEntityName()
	{
		return entityName;
	}

	public void setEntityName(String entityName)
	{
		this.entityName = entityName;
	}

	/** The associations the object was reached by, or null for an object not reached by a link. */
	public LinkIdentifier getLinkId()
	{
		return linkId;
	}

	public void setLinkId(LinkIdentifier linkId)
	{
		this.linkId = linkId;
	}

	/** The kind of that link (see MIRProfileLink.getType). */
	public byte getLinkType()
	{
		return linkType;
	}

	public void setLinkType(byte linkType)
	{
		this.linkType = linkType;
	}

	/** The place of that link among the links of the profile entity it leaves. */
	public int getProfilePosition()
	{
		return profilePosition;
	}

	public void setProfilePosition(int profilePosition)
	{
		this.profilePosition = profilePosition;
	}

	/** The name of that link in the profile. */
	public String getAssociationDisplayName()
	{
		return associationDisplayName;
	}

	public void setAssociationDisplayName(String associationDisplayName)
	{
		this.associationDisplayName = associationDisplayName;
	}

	/** The group that link shows its objects under, or null. */
	public String getAssociationGroupName()
	{
		return associationGroupName;
	}

	public void setAssociationGroupName(String associationGroupName)
	{
		this.associationGroupName = associationGroupName;
	}
}
