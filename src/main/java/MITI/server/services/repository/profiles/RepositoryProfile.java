package MITI.server.services.repository.profiles;

import MITI.sdk.profiles.MIRProfile;
import MITI.sdk.profiles.MIRProfileAttribute;
import MITI.sdk.profiles.MIRProfileEntity;
import MITI.sdk.profiles.MIRProfileLink;
import MITI.sdk.profiles.impl.MIRProfileId;
import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.external.RelationshipType;

import java.util.ArrayList;
import java.util.List;

/**
 * A profile as the repository stores it: the ids it gives the profile's entities, attributes,
 * links and groups, found by the names the profiler reports. The ids of a MetaIntegration profile
 * are the metamodel's own (element, attribute and association types); those of any other profile
 * are made by MIRProfileId from the profile id and the profile's own id.
 */
public class RepositoryProfile
{
	private final MIRProfile profile;

	/**
	 * Built within this package by RepositoryProfiles.getProfile, which keeps one per profile id.
	 */
	RepositoryProfile(MIRProfile profile)
	{
		this.profile = profile;
	}

	public int getProfileId()
	{
		return profile.getId();
	}

	public String getProfileName()
	{
		return profile.getName();
	}

	/**
	 * The entity type id of the named entity, 0 when the profile has no such entity.
	 */
	public int getEntityId(String entityName)
	{
		MIRProfileEntity entity = profile.getEntity(entityName);
		return entity == null ? 0 : toId(entity.getId());
	}

	/**
	 * The attribute type id of the attribute with this display name, -1 when the profile has no
	 * such attribute.
	 */
	public int getAttributeId(String displayName)
	{
		MIRProfileAttribute attribute = profile.getAttribute(displayName);
		// Unlike the other lookups here, a miss gives -1, not 0, so callers must test for -1.
		return attribute == null ? -1 : toId(attribute.getId());
	}

	/**
	 * The relationship type id of the named link, 0 when the profile has no such link.
	 */
	public int getLinkId(String linkName)
	{
		MIRProfileLink link = profile.getLink(linkName);
		return link == null ? 0 : toId(link.getId());
	}

	/**
	 * The id of the named group, 0 when the profile has no such group.
	 */
	public int getGroupId(String groupName)
	{
		int groupId = profile.getGroupId(groupName);
		// Group id 0 means no group and is passed through as is. toId(0) of a tool's profile would
		// give that profile's base id, which reads as a real id.
		return groupId == 0 ? 0 : toId(groupId);
	}

	/**
	 * The attribute types of the profile, in the profile's order.
	 */
	public List<AttributeType> getAttributeTypes()
	{
		List<AttributeType> rv = new ArrayList<AttributeType>();
		for (MIRProfileAttribute attribute : profile.getAttributes())
		{
			AttributeType type = new AttributeType(toId(attribute.getId()));
			type.setDisplayName(attribute.getDisplayName());
			rv.add(type);
		}
		return rv;
	}

	/**
	 * The relationship types of the profile's links, in the profile's order.
	 */
	public List<RelationshipType> getLinkTypes()
	{
		List<RelationshipType> rv = new ArrayList<RelationshipType>();
		for (MIRProfileLink link : profile.getLinks())
		{
			RelationshipType type = new RelationshipType();
			type.setId(toId(link.getId()));
			type.setDisplayName(link.getName());
			rv.add(type);
		}
		return rv;
	}

	private int toId(int id)
	{
		// In the tests' Tableau backup, attribute 16 of profile 500 has id 500000016. A
		// MetaIntegration profile keeps the metamodel's id unchanged.
		return profile.isMetaIntegration() ? id : MIRProfileId.getId(profile.getId(), id);
	}
}
