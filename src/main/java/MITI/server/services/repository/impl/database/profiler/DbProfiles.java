/*
 * Builds external Attribute, Entity, group Entity and Relationship objects from raw repository
 * numbers. Each builder picks a display name by id range: ids below a fixed bound are MIR
 * metamodel types named through the MIR type tables, and larger ids are custom types named by
 * RepositoryProfiles. In the attribute and entity metamodel branches, a system type of 0 is
 * replaced by the one RepositoryProfiles maps to the id. The class also holds the two profile ids
 * that together mark a table entity.
 */
package MITI.server.services.repository.impl.database.profiler;

import MITI.sdk.MIRAssociationType;
import MITI.sdk.MIRAttributeType;
import MITI.sdk.MIRElementType;
import MITI.sdk.MIRMetaAttribute;
import MITI.sdk.MIRMetaLink;
import MITI.sdk.profiles.impl.MIRProfileId;
import MITI.server.services.common.external.Attribute;
import MITI.server.services.common.external.AttributeSystemType;
import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.external.EntityType;
import MITI.server.services.common.external.Relationship;
import MITI.server.services.common.external.RelationshipType;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.profiles.RepositoryProfiles;

import java.util.Collection;

public class DbProfiles
{
	/*
	 * ATTRIBUTES
	 */
	public static Attribute buildAttribute(int id, int systemType, String name, String value)
	{
		// Branches are tried in order. System types 14 and 3 keep the given name even for a
		// metamodel id; next comes id 0 with a nonzero system type, then metamodel ids below 528,
		// then custom ids.
		Attribute rv = new Attribute();

		rv.setValue(value);

		AttributeType type = new AttributeType();
		type.setId(id);
		type.setSystemType(systemType);
		
		//  These system types keep the given name
		if ( (systemType == 14) || (systemType == 3) )
		{
			type.setDisplayName(name);
		}
		
		//  Display name comes from the system type
		else if ( (id == 0) && (systemType != 0) )
		{
			type.setDisplayName(AttributeSystemType.get(systemType).getDisplayName());
		}

		//  MIR system properties
		else if (id < 528)
		{
			if (systemType == 0)
			{
				type.setSystemType(RepositoryProfiles.getAttributeSystemType(id));
			}

			MIRMetaAttribute ma = MIRMetaAttribute.getByAttributeType((short) id);
			String display = MIRAttributeType.toString(ma.getID());
			String owner = MIRElementType.toString(ma.getOwner().getID());
			// This drops the owner's name and one separator character. If the owner string were
			// Class and the attribute string Class_Name, the display name would be Name.
			display = display.substring(owner.length()+1);
			type.setDisplayName(display);

			// Position is the attribute's index in its owner's attribute list. Without a match it
			// is left unchanged, and with several matches the last one wins.
			for (int i=0; i<ma.getOwner().getAttributeCount(); i++)
			{
				if (ma.getOwner().getAttribute(i).getID() == ma.getID())
				{
					rv.setPosition(i);
				}
			}

			// For attributes with possible values, a null value becomes the default string, and
			// any other value is parsed and formatted back to a string.
			if (ma.getPossibleValues() != null)
			{
				if (value == null)
				{
					rv.setValue( ma.getDefaultStringValue(false) );
				}
				else
				{
					rv.setValue( ma.getValueToString( ma.getValueFromString(value, false), false) );
				}
			}
		}

		//  Custom properties
		else
		{
			type.setDisplayName(RepositoryProfiles.getPropertyName(type.getId()));
		}

		rv.setType(type);

		return rv;
	}

	/*
	 * ENTITIES
	 */
	public static Entity buildEntity(int modelId, int objectId, String name, int entityId, int systemType)
	{
		Entity rv = new Entity();
		rv.setId(new ObjectIdentifier(modelId, objectId));
		rv.setName(name);

		EntityType type = new EntityType();
		type.setId(entityId);
		type.setSystemType(systemType);

		//  Physical group
		if (systemType == -1)
		{
			// For a physical group the entity id is a group id, and the group name replaces both
			// the display name and the given name.
			String desc = RepositoryProfiles.getGroupName(entityId);
			type.setDisplayName(desc);
			rv.setName(desc);
		}
		else if (entityId < 357)
		{
			type.setDisplayName(MIRElementType.toString((short)entityId));
			if ( (systemType == 0))
			{
				type.setSystemType(RepositoryProfiles.getEntitySystemType(entityId));
			}
			else if (entityId == 0)
			{
				// This is reached only when the entity id is 0 and the system type is nonzero; the
				// system type's name then overrides the element-type name.
				type.setDisplayName(EntityType.getSystemDisplayName(systemType));
			}
		}
		else
		{
			type.setDisplayName(RepositoryProfiles.getEntityName(entityId));
		}
		rv.setEntityType(type);

		return rv;
	}

	public static Entity buildGroup(int modelId, int objectId, int linkId, int groupId)
	{
		Entity rv = new Entity();
		rv.setId(new ObjectIdentifier(modelId, objectId));

		EntityType type = new EntityType();
		// A zero link id means a pseudo group keyed by groupId with system type -2; otherwise this
		// is a physical group keyed by linkId with system type -1. A groupId of 0 leaves the
		// display name unset.
		if (linkId == 0)
		{
			//  Pseudo group
			type.setId(groupId);
			type.setSystemType(-2);
			if (groupId == 0)
			{
				// do nothing
			}
			else if (groupId < 1134)
			{
				MIRMetaLink ml = MIRMetaLink.getByAssociationType((short)groupId);
				String mc = MIRElementType.toString(ml.getDestinationMetaClass().getID());
				type.setDisplayName(mc);
			}
			else
			{
				type.setDisplayName(RepositoryProfiles.getRelationshipName(groupId));
			}
		}
		else
		{
			//  Physical group
			type.setId(linkId);
			type.setSystemType(-1);
			type.setDisplayName(RepositoryProfiles.getGroupName(linkId));
		}
		// The entity's name is always its type's display name.
		rv.setName(type.getDisplayName());

		rv.setEntityType(type);

		return rv;
	}

	public static Relationship buildRelationship(int linkId, int systemType, int position)
	{
		Relationship rv = new Relationship();

		RelationshipType type = new RelationshipType();
		type.setId(linkId);
		type.setSystemType(systemType);

		rv.setPosition(position);

		if (linkId == 0)
		{
			type.setDisplayName("");
		}
		else if (linkId < 1134)
		{
			// The association string is trimmed of the owner name at the front and the destination
			// name at the back, each with one separator. For owner Class, destination Feature and
			// association Class_Owned_Feature, the result is Owned. If only the destination name
			// remains, no display name is set.
			MIRMetaLink ml = MIRMetaLink.getByAssociationType((short)linkId);
			String association = MIRAssociationType.toString(ml.getID());
			String mc = MIRElementType.toString(ml.getOwner().getID());
			association = association.substring(mc.length()+1);

			mc = MIRElementType.toString(ml.getDestinationMetaClass().getID());
			if (association.length() != mc.length())
			{
				association = association.substring(0, association.length() - mc.length() - 1);
				type.setDisplayName(association);
			}
		}
		else
		{
			type.setDisplayName(RepositoryProfiles.getRelationshipName(linkId));
		}

		rv.setRelationshipType(type);

		return rv;
	}

	/**
	 * Used to recognize a table entity
	 */
	private static final int BIZ_DM_TABLE = MIRProfileId.getId(276, 13);
	private static final int BIZ_DM_TABLE_ENTITY = MIRProfileId.getId(276, 14);

	/**
	 * Profile id flagging a physical entity that represents a table
	 */
	public static int getBizDmTableEntityType()
	{
		return BIZ_DM_TABLE_ENTITY;
	}
	/**
	 * True if the profile ids are exactly the two table profile ids
	 */
	public static boolean isBizDmTableEntityPhys(Collection<Integer> c_profileIds){
		// This requires exactly two elements holding both ids. A list with one id twice returns
		// false, and so does one with both ids plus any other.
		if (c_profileIds.size()==2) {
			return c_profileIds.contains(BIZ_DM_TABLE) && c_profileIds.contains(BIZ_DM_TABLE_ENTITY);
		}	
		return false;
	}
}
