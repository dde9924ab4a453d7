/* Replacement for the maker's library class MemoryDataProvider: gives the profiler the objects of a model held in memory, their attribute values and links. */
package MITI.sdk.profiles.impl.memory;

import MITI.sdk.MIRMetaAttribute;
import MITI.sdk.MIRObject;
import MITI.sdk.mix.MIRObjectCache;
import MITI.server.services.common.mir.AttributeIdentifier;
import MITI.server.services.common.mir.AttributeValue;
import MITI.server.services.common.mir.LinkIdentifier;
import MITI.server.services.common.mir.LinkedObject;
import MITI.server.services.common.mir.ObjectDefinition;
import MITI.server.services.common.mir.ObjectIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MemoryDataProvider
{
	private final MIRObjectCache cache;

	/** The objects are found, and identified, through the cache. */
	public MemoryDataProvider(MIRObjectCache cache)
	{
		this.cache = cache;
	}

	/** The object of this identifier, or null. */
	public MIRObject getObject(ObjectIdentifier id)
	{
		return cache.getMirObject(id);
	}

	/** The definition (identifier, element type, name) of an object of the cache, or null. */
	public ObjectDefinition getObjectDefinition(MIRObject object)
	{
		ObjectIdentifier id = cache.getObjectIdentifier(object);
		return id == null ? null : new ObjectDefinition(id, object.getElementType(), object.getName());
	}

	/**
	 * The objects reached from the object by following the associations of each link in turn,
	 * each with the link it was reached by, link after link and in the order the objects were
	 * made; their definitions carry the values of the given attributes (none when null). An object
	 * the cache does not identify is left out.
	 */
	public LinkedObject[] list(ObjectDefinition object, LinkIdentifier[] links, AttributeIdentifier[] attributes)
	{
		List<LinkedObject> rv = new ArrayList<LinkedObject>();
		MIRObject start = getObject(object);
		if (start != null)
		{
			for (LinkIdentifier link : links)
			{
				for (MIRObject reached : follow(start, link))
				{
					ObjectDefinition definition = getObjectDefinition(reached);
					if (definition == null)
						continue;
					if (attributes != null)
						for (AttributeIdentifier attribute : attributes)
						{
							String value = getValue(reached, attribute);
							if (value != null)
								definition._addAttribute(new AttributeValue(attribute.getType(), value));
						}
					rv.add(new LinkedObject(definition, link));
				}
			}
		}
		return rv.toArray(new LinkedObject[rv.size()]);
	}

	/**
	 * The objects reached from the object through the link's associations, without repeats.
	 */
	public Collection<MIRObject> follow(MIRObject object, LinkIdentifier link)
	{
		Set<MIRObject> current = new LinkedHashSet<MIRObject>(Collections.singleton(object));
		for (short association : link.getAssociations())
		{
			Set<MIRObject> next = new LinkedHashSet<MIRObject>();
			for (MIRObject o : current)
				next.addAll(o.getLinkedObjects(association));
			current = next;
		}
		return current;
	}

	/**
	 * The text of the attribute's value on the object, or on the first object its link reaches;
	 * null when there is no such object or its class has no such attribute.
	 */
	public String getValue(MIRObject object, AttributeIdentifier attribute)
	{
		if (attribute.getLink() != null)
		{
			Collection<MIRObject> reached = follow(object, attribute.getLink());
			if (reached.isEmpty())
				return null;
			object = reached.iterator().next();
		}
		MIRMetaAttribute metaAttribute = object.getMetaClass().getAttributeByID(attribute.getType());
		return metaAttribute == null ? null : metaAttribute.getString(object, false);
	}
}
