/* Stand-in for the hosting server's common type of the same name: a MIR object with its type, name, attributes and links. */
package MITI.server.services.common.mir;

import MITI.sdk.MIR_Object;

import java.util.Arrays;

public class ObjectDefinition extends ObjectIdentifier
{
	private short objectType;
	private String objectName;
	private AttributeValue[] attributes;
	private LinkedObject[] links;

	public ObjectDefinition(ObjectIdentifier id, short objectType)
	{
		super(id);
		this.objectType = objectType;
	}

	public ObjectDefinition(ObjectIdentifier id, short objectType, String objectName)
	{
		this(id, objectType);
		this.objectName = objectName;
	}

	public ObjectDefinition(int modelId, int objectId, short objectType, String objectName)
	{
		super(modelId, objectId);
		this.objectType = objectType;
		this.objectName = objectName;
	}

	public short getObjectType()
	{
		return objectType;
	}

	public void setObjectType(short objectType)
	{
		this.objectType = objectType;
	}

	/**
	 * True when the object's element type is the given type or derives from it in the metamodel.
	 */
	public boolean isInstanceOf(short type)
	{
		return MIR_Object.isInstanceOf(objectType, type);
	}

	public String getObjectName()
	{
		return objectName;
	}

	public void setObjectName(String objectName)
	{
		this.objectName = objectName;
	}

	/**
	 * Null when the object has no attributes.
	 */
	public AttributeValue[] getAttributes()
	{
		return attributes;
	}

	public void setAttributes(AttributeValue[] attributes)
	{
		this.attributes = attributes;
	}

	public void _addAttribute(AttributeValue attribute)
	{
		attributes = attributes == null ? new AttributeValue[] { attribute } : append(attributes, attribute);
	}

	/**
	 * Null when the object has no links.
	 */
	public LinkedObject[] getLinks()
	{
		return links;
	}

	public void setLinks(LinkedObject[] links)
	{
		this.links = links;
	}

	public void _addLink(LinkedObject link)
	{
		links = links == null ? new LinkedObject[] { link } : append(links, link);
	}

	private static <T> T[] append(T[] array, T item)
	{
		T[] rv = Arrays.copyOf(array, array.length + 1);
		rv[array.length] = item;
		return rv;
	}
}
