/* Replacement for the maker's library class MIRProfiler: shows the objects of a model through a profile, as entities with attributes and links to other entities. */
package MITI.sdk.profiles.impl;

import MITI.bridges.profiles.ProfileIds;
import MITI.sdk.MIRAttributeType;
import MITI.sdk.MIRElement;
import MITI.sdk.MIRObject;
import MITI.sdk.MIRPropertyValue;
import MITI.sdk.profiles.MIRProfile;
import MITI.sdk.profiles.MIRProfileAttribute;
import MITI.sdk.profiles.MIRProfileEntity;
import MITI.sdk.profiles.MIRProfileLink;
import MITI.sdk.profiles.ProfiledAttribute;
import MITI.sdk.profiles.ProfiledObject;
import MITI.sdk.profiles.impl.memory.MemoryDataProvider;
import MITI.server.services.common.mir.AttributeIdentifier;
import MITI.server.services.common.mir.ObjectDefinition;
import MITI.server.services.common.mir.ProfiledObjectDefinition;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Profiles are named by MIRProfile.getName. An object is profiled when its profile has an entity
 * for it (MIRProfile.getEntity); the objects it relates to are those its entity's links reach that
 * are profiled too.
 */
public class MIRProfiler
{
	private static final AttributeIdentifier NATIVE_TYPE = new AttributeIdentifier(MIRAttributeType.DESCRIBED_OBJECT_NATIVE_TYPE);

	private final MemoryDataProvider provider;

	public MIRProfiler(MemoryDataProvider provider)
	{
		this.provider = provider;
	}

	/**
	 * True for a profile that shows the metamodel itself: its entity, attribute and link ids are
	 * the element, attribute and association types.
	 */
	public static boolean isMetaIntegrationProfile(String profileName)
	{
		MIRProfile profile = MIRProfile.getProfile(profileName);
		return profile != null && profile.isMetaIntegration();
	}

	/**
	 * The profile entity of a repository entity type id: an element type for the MetaIntegration
	 * profiles, an id made by MIRProfileId for the others; null for an unknown id.
	 */
	public static MIRProfileEntity getProfileEntity(int entityId)
	{
		int profileId = MIRProfileId.getProfileId(entityId);
		MIRProfile profile = MIRProfile.getProfile(profileId == 0 ? ProfileIds.META_INTEGRATION : profileId);
		return profile == null ? null : profile.getEntity(entityId - MIRProfileId.getId(profileId, 0));
	}

	/** The entity of the profile that the profiled object stands for, or null. */
	public MIRProfileEntity getProfileEntity(String profileName, ProfiledObject object)
	{
		MIRProfile profile = MIRProfile.getProfile(profileName);
		return profile == null ? null : profile.getEntity(object.getEntityName());
	}

	/** The object as the profile shows it, or null when the profile has no entity for it. */
	public ProfiledObject getObject(ObjectDefinition object, String profileName)
	{
		MIRProfileEntity entity = getEntity(object, MIRProfile.getProfile(profileName));
		if (entity == null)
			return null;
		ProfiledObject rv = new ProfiledObject();
		rv.setObjectDefinition(new ProfiledObjectDefinition(object));
		rv.setEntityName(entity.getName());
		return rv;
	}

	/**
	 * The profiled objects the object's entity links to, link after link. The objects of a link
	 * that has a group are not listed but stand behind one group object (a definition of the
	 * object with the group name) listed at the group's first link; listing that group object
	 * lists them. Null when the profile has no entity for the object.
	 */
	public Set<ProfiledObject> list(ObjectDefinition object, String profileName)
	{
		MIRProfile profile = MIRProfile.getProfile(profileName);
		MIRProfileEntity entity = getEntity(object, profile);
		if (entity == null)
			return null;
		String group = object instanceof ProfiledObjectDefinition ? ((ProfiledObjectDefinition) object).getGroupName() : null;
		Set<ProfiledObject> rv = new LinkedHashSet<ProfiledObject>();
		Set<String> groups = new LinkedHashSet<String>();
		MIRObject mirObject = provider.getObject(object);
		for (MIRProfileLink link : entity.getProfileLinks())
		{
			if (group == null && link.getGroupName() != null)
			{
				if (groups.add(link.getGroupName()))
				{
					ProfiledObjectDefinition definition = new ProfiledObjectDefinition(object);
					definition.setGroupName(link.getGroupName());
					ProfiledObject groupObject = newObject(definition, link.getGroupName(), link);
					if (!list(definition, profileName).isEmpty())
						rv.add(groupObject);
				}
				continue;
			}
			if (group != null && !group.equals(link.getGroupName()))
				continue;
			for (MIRObject reached : provider.follow(mirObject, link.getLinkIdentifier()))
			{
				ObjectDefinition definition = provider.getObjectDefinition(reached);
				MIRProfileEntity reachedEntity = definition == null ? null : getEntity(reached, profile);
				if (reachedEntity != null)
					rv.add(newObject(new ProfiledObjectDefinition(definition), reachedEntity.getName(), link));
			}
		}
		return rv;
	}

	/**
	 * The attributes of the object's entity that have a value on it (an attribute the profile reads
	 * from a user-defined property is one of the profile's); for a profile that shows them
	 * (MIRProfile.showsUdps), also every user-defined property set on it, as such (isUdp). Null
	 * when the profile has no entity for the object.
	 */
	public ProfiledAttribute[] get(ObjectDefinition object, String profileName)
	{
		MIRProfile profile = MIRProfile.getProfile(profileName);
		MIRProfileEntity entity = getEntity(object, profile);
		if (entity == null)
			return null;
		MIRObject mirObject = provider.getObject(object);
		List<ProfiledAttribute> rv = new ArrayList<ProfiledAttribute>();
		MIRProfileAttribute[] attributes = entity.getAttributes();
		for (int i = 0; i < attributes.length; i++)
		{
			MIRProfileAttribute attribute = attributes[i];
			String value = attribute.getSource() != null ? provider.getValue(mirObject, attribute.getSource()) : getUdpValue(mirObject, attribute.getUdpName());
			if (value == null || value.isEmpty())
				continue;
			if (attribute.getSource() != null)
				rv.add(new ProfiledAttribute(attribute.getSource(), attribute.getDisplayName(), attribute.getDisplayName(), value, false, i));
			else
				rv.add(new ProfiledAttribute(new AttributeIdentifier(), attribute.getUdpName(), attribute.getDisplayName(), value, false, i));
		}
		if (profile.showsUdps() && mirObject instanceof MIRElement)
			for (MIRPropertyValue value : ((MIRElement) mirObject).getPropertyValues())
				if (!value.getValue().isEmpty())
				{
					String name = value.getPropertyType().getFullName();
					rv.add(new ProfiledAttribute(new AttributeIdentifier(), name, name, value.getValue(), true, attributes.length));
				}
		return rv.toArray(new ProfiledAttribute[rv.size()]);
	}

	private MIRProfileEntity getEntity(ObjectDefinition object, MIRProfile profile)
	{
		MIRObject mirObject = profile == null ? null : provider.getObject(object);
		return mirObject == null ? null : getEntity(mirObject, profile);
	}

	private MIRProfileEntity getEntity(MIRObject object, MIRProfile profile)
	{
		return profile.getEntity(object.getElementType(), provider.getValue(object, NATIVE_TYPE));
	}

	private static String getUdpValue(MIRObject object, String udpName)
	{
		if (object instanceof MIRElement)
			for (MIRPropertyValue value : ((MIRElement) object).getPropertyValues())
				if (value.getPropertyType().getFullName().equals(udpName))
					return value.getValue();
		return null;
	}

	private static ProfiledObject newObject(ProfiledObjectDefinition definition, String entityName, MIRProfileLink link)
	{
		ProfiledObject rv = new ProfiledObject();
		rv.setObjectDefinition(definition);
		rv.setEntityName(entityName);
		rv.setLinkId(link.getLinkIdentifier());
		rv.setLinkType(link.getType());
		rv.setProfilePosition(link.getPosition());
		rv.setAssociationDisplayName(link.getName());
		rv.setAssociationGroupName(link.getGroupName());
		return rv;
	}
}
