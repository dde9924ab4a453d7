/* Stand-in for the hosting server's connection service: it answers from the stitchings handed to it and keeps each stitching's lineage links in memory. */
package MITI.server.services.connection.internal;

import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.connection.Stitching;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectionInternal
{
	private final List<Stitching> stitchings = new ArrayList<Stitching>();
	private final Map<ObjectIdentifier, List<LineageLink>> lineage = new HashMap<ObjectIdentifier, List<LineageLink>>();

	/**
	 * Makes a stitching known (the host's configurations).
	 */
	public synchronized void addStitching(Stitching stitching)
	{
		stitchings.add(stitching);
	}

	/**
	 * The stitchings of the client, server and configuration given; a null one matches any.
	 */
	public synchronized Collection<Stitching> getStitchings(SessionHandle session, ObjectIdentifier clientId, ObjectIdentifier serverId,
		ObjectIdentifier configurationId)
	{
		ArrayList<Stitching> rv = new ArrayList<Stitching>();
		for (Stitching stitching : stitchings)
		{
			if (matches(clientId, stitching.getClientId()) && matches(serverId, stitching.getServerId())
				&& matches(configurationId, stitching.getConfigurationId()))
			{
				rv.add(stitching);
			}
		}
		return rv;
	}

	public Collection<ObjectIdentifier> getStitchingIds(SessionHandle session, ObjectIdentifier clientId, ObjectIdentifier serverId,
		ObjectIdentifier configurationId)
	{
		ArrayList<ObjectIdentifier> rv = new ArrayList<ObjectIdentifier>();
		for (Stitching stitching : getStitchings(session, clientId, serverId, configurationId))
		{
			rv.add(stitching.getId());
		}
		return rv;
	}

	/**
	 * The lineage links of the stitching that start at one of the objects given.
	 */
	public synchronized Collection<LineageLink> getStitchingLinks(SessionHandle session, ObjectIdentifier stitchingId, ObjectIdentifier[] srcIds)
	{
		ArrayList<LineageLink> rv = new ArrayList<LineageLink>();
		List<ObjectIdentifier> sources = Arrays.asList(srcIds);
		for (LineageLink link : lineage.getOrDefault(new ObjectIdentifier(stitchingId), new ArrayList<LineageLink>()))
		{
			if (sources.contains(link.getSrcId()))
			{
				rv.add(link);
			}
		}
		return rv;
	}

	public synchronized void addToLineageCache(SessionHandle session, ObjectIdentifier stitchingId, ObjectIdentifier srcId, ObjectIdentifier dstId,
		byte linkType)
	{
		lineage.computeIfAbsent(new ObjectIdentifier(stitchingId), k -> new ArrayList<LineageLink>()).add(new LineageLink(srcId, dstId, linkType));
	}

	/**
	 * Drops the stitching's links of the type from the source to the destination; a null source or
	 * destination matches any.
	 */
	public synchronized void removeFromLineageCache(SessionHandle session, ObjectIdentifier stitchingId, ObjectIdentifier srcId,
		ObjectIdentifier dstId, byte linkType)
	{
		List<LineageLink> links = lineage.get(new ObjectIdentifier(stitchingId));
		if (links != null)
		{
			links.removeIf(link -> link.getLinkType() == linkType && matches(srcId, link.getSrcId()) && matches(dstId, link.getDstId()));
		}
	}

	private static boolean matches(ObjectIdentifier wanted, ObjectIdentifier id)
	{
		return wanted == null || wanted.equals(id);
	}
}
