package MITI.server.services.repository.profiles;

import MITI.bridges.profiles.ProfileIds;
import MITI.sdk.MIRElementType;
import MITI.sdk.MIRMetaAttribute;
import MITI.sdk.MIRMetaLink;
import MITI.sdk.MIR_Object;
import MITI.sdk.profiles.MIRProfile;
import MITI.sdk.profiles.MIRProfileAttribute;
import MITI.sdk.profiles.MIRProfileEntity;
import MITI.sdk.profiles.MIRProfileLink;
import MITI.sdk.profiles.impl.MIRProfileId;
import MITI.server.services.common.external.EntityType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The profiles the repository knows and the names and kinds of the ids they give.
 * <p>
 * An id below 1000000 is the metamodel's own (profile 0): an element, attribute or association
 * type, as the MetaIntegration profiles use them. A larger id is made by MIRProfileId from the id
 * of a tool's profile and the profile's own id of the entity, attribute, link or group.
 * <p>
 * Every profile serves as both the technical and the business profile of the models it profiles.
 * The profile's entities make an object a technical entity; it is a business entity too unless
 * its entity is technical only (see MIRProfileEntity.isExcluded); and its system type comes from
 * its metamodel class: models 9, classifiers 1, features 2, contents (connections) 4.
 */
public class RepositoryProfiles
{
	/**
	 * Holds only ids whose MIRProfile existed at their first lookup.
	 */
	private static final Map<Integer, RepositoryProfile> PROFILES = new ConcurrentHashMap<Integer, RepositoryProfile>();

	private RepositoryProfiles()
	{
	}

	/**
	 * The profile of this id, or null when there is none. The same object is returned for an id
	 * every time.
	 */
	public static RepositoryProfile getProfile(int profileId)
	{
		MIRProfile profile = MIRProfile.getProfile(profileId);
		if (profile == null)
		{
			return null;
		}
		// The MIRProfile is checked first, so an unknown id is never cached. Once cached, the
		// wrapper keeps the MIRProfile of its first lookup. computeIfAbsent on this map builds at
		// most one wrapper per id, even under concurrent calls.
		return PROFILES.computeIfAbsent(profileId, id -> new RepositoryProfile(profile));
	}

	/**
	 * The id of the business profile that goes with a technical profile: the profile itself, or 0
	 * when there is no such profile.
	 */
	public static int getBusinessProfileId(int profileId)
	{
		return MIRProfile.getProfile(profileId) != null ? profileId : 0;
	}

	/**
	 * The system type of a metamodel attribute, the one the profiler gives its values (1 name, 2
	 * physical name, 4 native id, 5 comment, 7 description, and the other numbers as DbProfiler
	 * has them); 0 for any other attribute.
	 */
	public static int getAttributeSystemType(int attributeId)
	{
		// Only small metamodel ids are listed, so an id made by MIRProfileId always gives 0.
		// Several ids can share a system type, e.g. 206 and 496 both give 4.
		switch (attributeId)
		{
			case 174:
				return 1;
			case 106:
				return 2;
			case 206:
			case 496:
				return 4;
			case 66:
				return 5;
			case 394:
			case 425:
			case 488:
				return 6;
			case 65:
				return 7;
			case 50:
			case 67:
			case 358:
				return 8;
			case 339:
			case 359:
				return 9;
			case 509:
				return 15;
			case 297:
				return 16;
			default:
				return 0;
		}
	}

	/**
	 * The system type of the entities of a metamodel class (or of a profile's entity): 9 for
	 * models, 1 for classifiers, 2 for features, 4 for store contents (a model's connections, as
	 * ListConnections reads them), 6 for the other contents (those a multi-model refers to, as
	 * DbBackupWriter.printContents reads them); 0 for any other.
	 */
	public static int getEntitySystemType(int entityId)
	{
		short type;
		if (MIRProfileId.getProfileId(entityId) == 0)
		{
			// A profile-0 id is the metamodel element type itself.
			type = (short) entityId;
		}
		else
		{
			MIRProfileEntity entity = getProfileEntity(entityId);
			if (entity == null)
			{
				return 0;
			}
			// A tool's entity is classified by the metamodel element type it stands for.
			type = entity.getElementType();
		}
		// The order matters. STORE_CONTENT must be tested before CONTENT, or store contents, being
		// contents, would get 6 instead of 4.
		if (MIR_Object.isInstanceOf(type, MIRElementType.MODEL))
		{
			return 9;
		}
		if (MIR_Object.isInstanceOf(type, MIRElementType.CLASSIFIER))
		{
			return 1;
		}
		if (MIR_Object.isInstanceOf(type, MIRElementType.FEATURE))
		{
			return 2;
		}
		if (MIR_Object.isInstanceOf(type, MIRElementType.STORE_CONTENT))
		{
			return 4;
		}
		if (MIR_Object.isInstanceOf(type, MIRElementType.CONTENT))
		{
			return 6;
		}
		return 0;
	}

	/**
	 * The name of an entity type: the class name of a metamodel class, the entity name of a
	 * profile's entity, "" for an unknown id.
	 */
	public static String getEntityName(int entityId)
	{
		if (MIRProfileId.getProfileId(entityId) == 0)
		{
			// The cast would cut down ids beyond the short range, so those give "" instead.
			return entityId <= Short.MAX_VALUE ? MIRElementType.toString((short) entityId) : "";
		}
		MIRProfileEntity entity = getProfileEntity(entityId);
		return entity == null ? "" : entity.getName();
	}

	/**
	 * The entity type of this id and system type, named by getEntityName.
	 */
	public static EntityType getEntityType(int entityId, int systemType)
	{
		EntityType type = new EntityType(entityId, systemType);
		type.setDisplayName(getEntityName(entityId));
		return type;
	}

	/**
	 * The display name of an attribute type, "" for an unknown id.
	 */
	public static String getPropertyName(int attributeId)
	{
		if (MIRProfileId.getProfileId(attributeId) == 0)
		{
			MIRMetaAttribute attribute = attributeId <= Short.MAX_VALUE ? MIRMetaAttribute.getByAttributeType((short) attributeId) : null;
			return attribute == null ? "" : attribute.getName();
		}
		MIRProfileAttribute attribute = getProfileAttribute(attributeId);
		return attribute == null ? "" : attribute.getDisplayName();
	}

	/**
	 * The name of a relationship type, "" for an unknown id.
	 */
	public static String getRelationshipName(int linkId)
	{
		if (MIRProfileId.getProfileId(linkId) == 0)
		{
			MIRMetaLink link = linkId <= Short.MAX_VALUE ? MIRMetaLink.getByAssociationType((short) linkId) : null;
			return link == null ? "" : link.getName();
		}
		MIRProfile profile = MIRProfile.getProfile(MIRProfileId.getProfileId(linkId));
		// The link is looked up by the profile's own id, i.e. the id less the profile's base.
		MIRProfileLink link = profile == null ? null : profile.getLink(toLocalId(linkId));
		return link == null ? "" : link.getName();
	}

	/**
	 * The name of a group of a profile, "" for an unknown id.
	 */
	public static String getGroupName(int groupId)
	{
		MIRProfile profile = MIRProfile.getProfile(MIRProfileId.getProfileId(groupId));
		// Every group id is split by MIRProfileId into profile and own id. An unknown profile or
		// group gives "".
		String name = profile == null ? null : profile.getGroupName(toLocalId(groupId));
		return name == null ? "" : name;
	}

	/**
	 * True when the entities of this type are searched: a known entity type that is not technical
	 * only.
	 */
	public static boolean canSearch(int entityId)
	{
		MIRProfileEntity entity;
		if (MIRProfileId.getProfileId(entityId) == 0)
		{
			// Metamodel ids are looked up among the MetaIntegration profile's entities, so that
			// profile must be loaded. An element type it does not list is not searched.
			entity = MIRProfile.getProfile(ProfileIds.META_INTEGRATION).getEntity(entityId);
		}
		else
		{
			entity = getProfileEntity(entityId);
		}
		return entity != null && !entity.isExcluded();
	}

	/**
	 * The kind of the values of an attribute type: 0 boolean, 3 numeric, 5 any other (text). The
	 * kind is that of the metamodel attribute the value is read from; an attribute read from a
	 * user-defined property is text. The entity type does not change it: an attribute's values are
	 * of one kind on every entity.
	 */
	public static byte getPropertyType(int entityId, int attributeId)
	{
		MIRMetaAttribute metaAttribute = null;
		if (MIRProfileId.getProfileId(attributeId) == 0)
		{
			metaAttribute = attributeId <= Short.MAX_VALUE ? MIRMetaAttribute.getByAttributeType((short) attributeId) : null;
		}
		else
		{
			MIRProfileAttribute attribute = getProfileAttribute(attributeId);
			// A profile attribute without a source has no metamodel attribute and so is text.
			if (attribute != null && attribute.getSource() != null)
			{
				metaAttribute = MIRMetaAttribute.getByAttributeType(attribute.getSource().getType());
			}
		}
		// The kind follows the Java type of the metamodel attribute's default value. Any other
		// type, a null default or no metamodel attribute gives 5.
		if (metaAttribute != null)
		{
			Object value = metaAttribute.getDefaultValue();
			if (value instanceof Boolean)
			{
				return 0;
			}
			if (value instanceof Integer)
			{
				return 3;
			}
		}
		return 5;
	}

	private static MIRProfileEntity getProfileEntity(int entityId)
	{
		MIRProfile profile = MIRProfile.getProfile(MIRProfileId.getProfileId(entityId));
		return profile == null ? null : profile.getEntity(toLocalId(entityId));
	}

	private static MIRProfileAttribute getProfileAttribute(int attributeId)
	{
		MIRProfile profile = MIRProfile.getProfile(MIRProfileId.getProfileId(attributeId));
		return profile == null ? null : profile.getAttribute(toLocalId(attributeId));
	}

	/** The profile's own id within an id made by MIRProfileId. */
	private static int toLocalId(int id)
	{
		// For example, 500000016 less the base of profile 500 gives 16, the tests' URL attribute
		// of that profile.
		return id - MIRProfileId.getId(MIRProfileId.getProfileId(id), 0);
	}
}
