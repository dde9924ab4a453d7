/* Stand-in for the hosting server's documenter service: it keeps, in memory, the attributes set on objects and the version each documented content has moved to. */
package MITI.server.services.documenter;

import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.external.Attribute;
import MITI.server.services.common.mir.ObjectIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Documenter
{
	private final Map<ObjectIdentifier, List<Attribute>> attributes = new HashMap<ObjectIdentifier, List<Attribute>>();
	private final Map<ObjectIdentifier, ObjectIdentifier> versions = new HashMap<ObjectIdentifier, ObjectIdentifier>();

	public synchronized void setAttribute(SessionHandle session, ObjectIdentifier objectId, Attribute attribute, String comment)
	{
		attributes.computeIfAbsent(new ObjectIdentifier(objectId), k -> new ArrayList<Attribute>()).add(attribute);
	}

	/**
	 * Moves the documentation of each content given to the version the mapping names for it.
	 */
	public synchronized void migrate(SessionHandle session, Collection<ObjectIdentifier> contentIds, Map<ObjectIdentifier, ObjectIdentifier> mapping)
	{
		for (ObjectIdentifier contentId : contentIds)
		{
			versions.put(new ObjectIdentifier(contentId), mapping.get(contentId));
		}
	}
}
