/* Stand-in for the hosting server's common type of the same name: an object with its name, type and attributes. */
package MITI.server.services.common.external;

import MITI.server.services.common.mir.ObjectIdentifier;

import java.util.Arrays;

public class Entity implements Comparable<Entity>
{
	private ObjectIdentifier id;
	private String name;
	private EntityType entityType;
	private Attribute[] attributes = new Attribute[0];

	public ObjectIdentifier getId()
	{
		return id;
	}

	public void setId(ObjectIdentifier id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public EntityType getEntityType()
	{
		return entityType;
	}

	public void setEntityType(EntityType entityType)
	{
		this.entityType = entityType;
	}

	public Attribute[] getAttributes()
	{
		return attributes;
	}

	public void setAttributes(Attribute[] attributes)
	{
		this.attributes = attributes != null ? attributes : new Attribute[0];
	}

	public void addAttribute(Attribute attribute)
	{
		attributes = Arrays.copyOf(attributes, attributes.length + 1);
		attributes[attributes.length - 1] = attribute;
	}

	/**
	 * The first attribute of the given type, or null.
	 */
	public Attribute getAttribute(AttributeType type)
	{
		for (Attribute a : attributes)
		{
			if (type.equals(a.getType()))
			{
				return a;
			}
		}
		return null;
	}

	/**
	 * The value of the attribute of the given type; empty when the entity has none.
	 */
	public String getStringValue(AttributeType type)
	{
		Attribute a = getAttribute(type);
		return a != null && a.getValue() != null ? a.getValue() : "";
	}

	/**
	 * The value as an int; 0 when there is no value.
	 */
	public int getIntValue(AttributeType type)
	{
		String s = getStringValue(type);
		return !s.isEmpty() ? Integer.parseInt(s.trim()) : 0;
	}

	/**
	 * True only when the value is "true", ignoring case.
	 */
	public boolean getBooleanValue(AttributeType type)
	{
		return Boolean.parseBoolean(getStringValue(type));
	}

	/**
	 * Entities are ordered by id.
	 */
	@Override
	public int compareTo(Entity o)
	{
		return id.compareTo(o.id);
	}
}
