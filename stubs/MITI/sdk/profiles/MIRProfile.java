/* Replacement for the maker's library class MIRProfile: the profiles, each a tool's view of the objects of a model as entities with attributes and links. */
package MITI.sdk.profiles;

import static MITI.sdk.MIRAssociationType.*;
import static MITI.sdk.MIRAttributeType.*;
import static MITI.sdk.MIRElementType.*;

import MITI.bridges.profiles.ProfileIds;
import MITI.sdk.MIRMetaAttribute;
import MITI.sdk.MIRMetaClass;
import MITI.sdk.MIRMetaLink;
import MITI.sdk.MIR_Object;
import MITI.server.services.common.mir.AttributeIdentifier;
import MITI.server.services.common.mir.LinkIdentifier;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Two kinds of profile:
 * <ul>
 * <li>the MetaIntegration profiles show the metamodel itself: one entity per class, whose id is
 * the element type, with the class's attributes (ids: attribute types) and its links other than
 * the one to the aggregating object (ids: association types). Property values are no entities:
 * they are the user-defined attributes of the elements they are set on. The entities of
 * metadata origins, types, keys, user-defined property types and scopes, connections and
 * diagrams are technical only.</li>
 * <li>a tool's profile names its own entities, attributes, links and groups with ids of its own;
 * an entity stands for the objects of a class, and of a native type when it gives one. The
 * physical and business data model profiles are such profiles.</li>
 * </ul>
 * The MetaIntegration profiles and the physical data model profile also show the user-defined
 * properties set on an object.
 */
public final class MIRProfile
{
	private static final Map<String, MIRProfile> BY_NAME = new LinkedHashMap<String, MIRProfile>();
	private static final Map<Integer, MIRProfile> BY_ID = new TreeMap<Integer, MIRProfile>();

	/** Classes whose objects are no entities of the MetaIntegration profiles. */
	private static final List<Short> NOT_PROFILED = Arrays.asList(PROPERTY_VALUE);
	/** Classes whose objects are technical entities only in the MetaIntegration profiles. */
	private static final List<Short> TECHNICAL_ONLY = Arrays.asList(METADATA_ORIGIN, TYPE, DERIVED_TYPE, CANDIDATE_KEY, PROPERTY_TYPE,
		PROPERTY_ELEMENT_TYPE_SCOPE, CONNECTION, DIAGRAM);

	static
	{
		metaIntegration(ProfileIds.META_INTEGRATION, "MetaIntegration");
		metaIntegration(ProfileIds.META_INTEGRATION__LOGICAL_DATA_MODEL, "MetaIntegration/Logical Data Model");
		metaIntegration(ProfileIds.META_INTEGRATION__DATASET_MODEL, "MetaIntegration/Dataset Model");
		metaIntegration(ProfileIds.META_INTEGRATION_ETL_SUMMARY__RUNTIME_SUMMARY, "MetaIntegration ETL Summary/Runtime Summary");
		metaIntegration(ProfileIds.META_INTEGRATION__CONFIGURATION, "MetaIntegration/Configuration");
		metaIntegration(ProfileIds.META_INTEGRATION__GLOSSARY, "MetaIntegration/Glossary");
		metaIntegration(ProfileIds.META_INTEGRATION__DATA_MAPPING, "MetaIntegration/Data Mapping");
		metaIntegration(ProfileIds.META_INTEGRATION__SEMANTIC_MAPPING, "MetaIntegration/Semantic Mapping");
		metaIntegration(ProfileIds.REPOSITORY, "MetaIntegration/Repository");
		tableauWorkbook();
		physicalDataModel();
		businessDataModel();
	}

	private final int id;
	private final String name;
	private final boolean metaIntegration;
	private boolean udps;
	private final Map<Integer, MIRProfileEntity> entities = new LinkedHashMap<Integer, MIRProfileEntity>();
	private final Map<Integer, MIRProfileAttribute> attributes = new LinkedHashMap<Integer, MIRProfileAttribute>();
	private final Map<Integer, MIRProfileLink> links = new LinkedHashMap<Integer, MIRProfileLink>();
	private final Map<Integer, String> groups = new LinkedHashMap<Integer, String>();

	private MIRProfile(int id, String name, boolean metaIntegration)
	{
		this.id = id;
		this.name = name;
		this.metaIntegration = metaIntegration;
		this.udps = metaIntegration;
		BY_NAME.put(name, this);
		BY_ID.put(id, this);
	}

	/** The profile of this name, or null. */
	public static MIRProfile getProfile(String name)
	{
		return name == null ? null : BY_NAME.get(name);
	}

	/** The profile of this id (see ProfileIds), or null. */
	public static MIRProfile getProfile(int id)
	{
		return BY_ID.get(id);
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	/** True for a profile that shows the metamodel itself, whose ids are the metamodel's. */
	public boolean isMetaIntegration()
	{
		return metaIntegration;
	}

	/** True for a profile that shows the user-defined properties set on an object. */
	public boolean showsUdps()
	{
		return udps;
	}

	public MIRProfileEntity[] getEntities()
	{
		return entities.values().toArray(new MIRProfileEntity[entities.size()]);
	}

	/** The entity of this id, or null. */
	public MIRProfileEntity getEntity(int entityId)
	{
		return entities.get(entityId);
	}

	/** The entity of this name, or null. */
	public MIRProfileEntity getEntity(String entityName)
	{
		for (MIRProfileEntity entity : entities.values())
			if (entity.getName().equals(entityName))
				return entity;
		return null;
	}

	/**
	 * The entity an object of this element type and native type stands for: one whose native type
	 * is that of the object before one for objects of any native type; null when none is.
	 */
	public MIRProfileEntity getEntity(short elementType, String nativeType)
	{
		MIRProfileEntity rv = null;
		for (MIRProfileEntity entity : entities.values())
			if (metaIntegration ? entity.getElementType() == elementType : MIR_Object.isInstanceOf(elementType, entity.getElementType()))
			{
				if (entity.getNativeType() != null && entity.getNativeType().equals(nativeType))
					return entity;
				if (entity.getNativeType() == null && rv == null)
					rv = entity;
			}
		return rv;
	}

	public MIRProfileAttribute[] getAttributes()
	{
		return attributes.values().toArray(new MIRProfileAttribute[attributes.size()]);
	}

	/** The attribute of this id, or null. */
	public MIRProfileAttribute getAttribute(int attributeId)
	{
		return attributes.get(attributeId);
	}

	/** The attribute of this display name, or null. */
	public MIRProfileAttribute getAttribute(String displayName)
	{
		for (MIRProfileAttribute attribute : attributes.values())
			if (attribute.getDisplayName().equals(displayName))
				return attribute;
		return null;
	}

	/** The links of all entities, one per link id. */
	public MIRProfileLink[] getLinks()
	{
		return links.values().toArray(new MIRProfileLink[links.size()]);
	}

	/** The link of this id, or null. */
	public MIRProfileLink getLink(int linkId)
	{
		return links.get(linkId);
	}

	/** A link of this name, or null. */
	public MIRProfileLink getLink(String linkName)
	{
		for (MIRProfileLink link : links.values())
			if (link.getName().equals(linkName))
				return link;
		return null;
	}

	/** The name of the group of this id, or null. */
	public String getGroupName(int groupId)
	{
		return groups.get(groupId);
	}

	/** The id of the group of this name, or 0 when the profile has none. */
	public int getGroupId(String groupName)
	{
		for (Map.Entry<Integer, String> e : groups.entrySet())
			if (e.getValue().equals(groupName))
				return e.getKey();
		return 0;
	}

	private static void metaIntegration(int id, String name)
	{
		MIRProfile profile = new MIRProfile(id, name, true);
		for (short type = 0; type < Short.MAX_VALUE; type++)
		{
			MIRMetaAttribute attribute = MIRMetaAttribute.getByAttributeType(type);
			if (attribute != null)
				profile.attributes.put((int) type, new MIRProfileAttribute(type, attribute.getName(), new AttributeIdentifier(type), null));
		}
		for (short type = 0; type < Short.MAX_VALUE; type++)
		{
			MIRMetaClass metaClass = MIRMetaClass.getByElementType(type);
			if (metaClass == null || NOT_PROFILED.contains(type))
				continue;
			MIRProfileEntity entity = new MIRProfileEntity(type, metaClass.getName(), type, null, TECHNICAL_ONLY.contains(type));
			for (MIRMetaAttribute attribute : metaClass.getAttributes())
				entity.attributes.add(profile.attributes.get((int) attribute.getID()));
			for (int i = 0; i < metaClass.getLinkCount(); i++)
			{
				MIRMetaLink metaLink = metaClass.getLink(i);
				if (metaLink.getType() == MIRMetaLink.REVERSE_AGGREGATION || NOT_PROFILED.contains(metaLink.getDestinationMetaClass().getID()))
					continue;
				MIRProfileLink link = new MIRProfileLink(metaLink.getID(), metaLink.getName(), new LinkIdentifier(metaLink.getID()), metaLink.getType(),
					entity.links.size(), null);
				entity.links.add(link);
				profile.links.putIfAbsent((int) metaLink.getID(), link);
			}
			profile.entities.put((int) type, entity);
		}
	}

	/**
	 * A workbook (a model) holds its dashboards, worksheets and stories (classifiers of those
	 * native types, in its design packages), whose fields (features) are grouped under "Fields".
	 */
	private static void tableauWorkbook()
	{
		MIRProfile profile = new MIRProfile(ProfileIds.TABLEAU__WORKBOOK, "Tableau/Workbook", false);
		profile.attribute(1, "Name", MODEL_OBJECT_NAME);
		profile.attribute(3, "Description", DESCRIBED_OBJECT_DESCRIPTION);
		profile.attribute(4, "Native Id", DESCRIBED_OBJECT_NATIVE_ID);
		profile.attributes.put(16, new MIRProfileAttribute(16, "URL", null, "URL"));
		profile.groups.put(1, "Fields");
		MIRProfileEntity workbook = profile.entity(11, "Workbook", MODEL, null, 1, 3, 4, 16);
		profile.link(workbook, 1, "Sheets", null, MODEL_DESIGN_PACKAGES, DESIGN_PACKAGE_ELEMENTS);
		for (MIRProfileEntity sheet : new MIRProfileEntity[] { profile.entity(2, "Dashboard", CLASSIFIER, "Dashboard", 1, 3, 4, 16),
			profile.entity(13, "Unpublished Worksheet", CLASSIFIER, "Worksheet", 1, 3, 4),
			profile.entity(41, "Published Worksheet", CLASSIFIER, "Published Worksheet", 1, 3, 4, 16),
			profile.entity(47, "Story", CLASSIFIER, "Story", 1, 3, 4, 16) })
			profile.link(sheet, 2, "Fields", "Fields", CLASSIFIER_FEATURES);
		profile.entity(5, "Field", FEATURE, null, 1, 3, 4);
	}

	/**
	 * A model of the repository's physical data model content: its schemas hold tables, whose
	 * columns have types; keys and foreign keys; and the user-defined property types, whose data
	 * type is the attribute "Data Type" (31). Keys, types and property types are technical only.
	 */
	private static void physicalDataModel()
	{
		MIRProfile profile = new MIRProfile(ProfileIds.META_INTEGRATION__PHYSICAL_DATA_MODEL, "MetaIntegration/Physical Data Model", false);
		profile.udps = true;
		profile.attribute(1, "Name", MODEL_OBJECT_NAME);
		profile.attribute(2, "Physical Name", DESCRIBED_OBJECT_PHYSICAL_NAME);
		profile.attribute(3, "Description", DESCRIBED_OBJECT_DESCRIPTION);
		profile.attribute(4, "Comment", DESCRIBED_OBJECT_COMMENT);
		profile.attribute(5, "Native Id", DESCRIBED_OBJECT_NATIVE_ID);
		profile.attribute(31, "Data Type", PROPERTY_TYPE_DATA_TYPE);
		MIRProfileEntity model = profile.entity(1, "Database", MODEL, null, 1, 3, 4, 5);
		profile.link(model, 1, "Schemas", null, MODEL_DESIGN_PACKAGES);
		profile.link(model, 2, "Types", null, MODEL_TYPES);
		profile.link(model, 3, "Property Scopes", null, MODEL_PROPERTY_ELEMENT_TYPE_SCOPES);
		profile.link(profile.entity(2, "Schema", DESIGN_PACKAGE, null, 1, 2, 3, 4, 5), 4, "Tables", null, DESIGN_PACKAGE_ELEMENTS);
		MIRProfileEntity table = profile.entity(3, "Table", CLASSIFIER, null, 1, 2, 3, 4, 5);
		profile.link(table, 5, "Columns", null, CLASSIFIER_FEATURES);
		profile.link(table, 6, "Keys", null, CLASSIFIER_CANDIDATE_KEYS);
		profile.link(table, 7, "Foreign Keys", null, CLASSIFIER_FOREIGN_KEYS);
		profile.link(profile.entity(4, "Column", FEATURE, null, 1, 2, 3, 4, 5), 8, "Type", null, FEATURE_TYPE);
		profile.link(profile.entity(5, "Key", CANDIDATE_KEY, null, true, 1, 2, 3, 4, 5), 9, "Key Columns", null, CANDIDATE_KEY_ATTRIBUTES);
		MIRProfileEntity foreignKey = profile.entity(6, "Foreign Key", FOREIGN_KEY, null, 1, 2, 3, 4, 5);
		profile.link(foreignKey, 10, "Key", null, FOREIGN_KEY_CANDIDATE_KEY);
		profile.link(foreignKey, 11, "Foreign Key Columns", null, FOREIGN_KEY_ATTRIBUTES);
		profile.entity(7, "Type", TYPE, null, true, 1, 3, 4, 5);
		profile.link(profile.entity(8, "Property Scope", PROPERTY_ELEMENT_TYPE_SCOPE, null, true), 12, "Property Types", null,
			PROPERTY_ELEMENT_TYPE_SCOPE_PROPERTY_TYPES);
		profile.entity(9, "Property Type", PROPERTY_TYPE, null, true, 1, 3, 31);
	}

	/**
	 * A data model seen from the business: its subject areas hold tables, each a table (13) when
	 * its native type is "Table", else an entity implemented by a table, a table entity (14), which
	 * the repository shows also as its table; both have attributes (features).
	 */
	private static void businessDataModel()
	{
		MIRProfile profile = new MIRProfile(ProfileIds.META_INTEGRATION__BUSINESS_DATA_MODEL, "MetaIntegration/Business Data Model", false);
		profile.attribute(1, "Name", MODEL_OBJECT_NAME);
		profile.attribute(2, "Physical Name", DESCRIBED_OBJECT_PHYSICAL_NAME);
		profile.attribute(3, "Description", DESCRIBED_OBJECT_DESCRIPTION);
		profile.attribute(4, "Native Id", DESCRIBED_OBJECT_NATIVE_ID);
		profile.link(profile.entity(1, "Model", MODEL, null, 1, 3, 4), 1, "Subject Areas", null, MODEL_DESIGN_PACKAGES);
		profile.link(profile.entity(2, "Subject Area", DESIGN_PACKAGE, null, 1, 3, 4), 2, "Tables", null, DESIGN_PACKAGE_ELEMENTS);
		for (MIRProfileEntity table : new MIRProfileEntity[] { profile.entity(13, "Table", CLASSIFIER, "Table", 1, 2, 3, 4),
			profile.entity(14, "Table Entity", CLASSIFIER, null, 1, 2, 3, 4) })
			profile.link(table, 3, "Attributes", null, CLASSIFIER_FEATURES);
		profile.entity(15, "Attribute", FEATURE, null, 1, 2, 3, 4);
	}

	private void attribute(int attributeId, String displayName, short attributeType)
	{
		attributes.put(attributeId, new MIRProfileAttribute(attributeId, displayName, new AttributeIdentifier(attributeType), null));
	}

	private MIRProfileEntity entity(int entityId, String entityName, short elementType, String nativeType, int... attributeIds)
	{
		return entity(entityId, entityName, elementType, nativeType, false, attributeIds);
	}

	private MIRProfileEntity entity(int entityId, String entityName, short elementType, String nativeType, boolean excluded, int... attributeIds)
	{
		MIRProfileEntity entity = new MIRProfileEntity(entityId, entityName, elementType, nativeType, excluded);
		for (int attributeId : attributeIds)
			entity.attributes.add(attributes.get(attributeId));
		entities.put(entityId, entity);
		return entity;
	}

	private void link(MIRProfileEntity entity, int linkId, String linkName, String groupName, short... path)
	{
		LinkIdentifier linkIdentifier = new LinkIdentifier(path[path.length - 1]);
		linkIdentifier.setAssociations(path);
		MIRProfileLink link = new MIRProfileLink(linkId, linkName, linkIdentifier, MIRMetaLink.getByAssociationType(path[path.length - 1]).getType(),
			entity.links.size(), groupName);
		entity.links.add(link);
		links.putIfAbsent(linkId, link);
	}
}
