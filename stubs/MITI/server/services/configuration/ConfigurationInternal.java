/* Stand-in for the hosting server's configuration service: it keeps, in memory, the connections of each configuration and the versions taken out of it. */
package MITI.server.services.configuration;

import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.Connection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ConfigurationInternal
{
	private final Map<ObjectIdentifier, List<Connection>> connections = new HashMap<ObjectIdentifier, List<Connection>>();
	private final Map<ObjectIdentifier, Set<ObjectIdentifier>> removedVersions = new HashMap<ObjectIdentifier, Set<ObjectIdentifier>>();

	/**
	 * Takes the versions out of the configuration.
	 */
	public synchronized void delete(SessionHandle session, ObjectIdentifier configurationId, ObjectIdentifier[] versionIds)
	{
		removedVersions.computeIfAbsent(new ObjectIdentifier(configurationId), k -> new TreeSet<ObjectIdentifier>())
			.addAll(Arrays.asList(versionIds));
	}

	public synchronized void addConnection(SessionHandle session, ObjectIdentifier configurationId, Connection connection)
	{
		connections.computeIfAbsent(new ObjectIdentifier(configurationId), k -> new ArrayList<Connection>()).add(connection);
	}

	public synchronized void deleteConnection(SessionHandle session, ObjectIdentifier configurationId, Connection connection)
	{
		List<Connection> list = connections.get(new ObjectIdentifier(configurationId));
		if (list != null)
		{
			list.removeIf(c -> c.getId().equals(connection.getId()));
		}
	}
}
