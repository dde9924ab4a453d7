/* Stand-in for the hosting server's connection type of the same name: the stitching of a client model to the server model it connects to, within a configuration. */
package MITI.server.services.connection;

import MITI.server.services.common.mir.ObjectIdentifier;

public class Stitching
{
	private final ObjectIdentifier id;
	private final ObjectIdentifier configurationId;
	private final ObjectIdentifier clientId;
	private final ObjectIdentifier serverId;

	public Stitching(ObjectIdentifier id, ObjectIdentifier configurationId, ObjectIdentifier clientId, ObjectIdentifier serverId)
	{
		this.id = id;
		this.configurationId = configurationId;
		this.clientId = clientId;
		this.serverId = serverId;
	}

	public ObjectIdentifier getId()
	{
		return id;
	}

	public ObjectIdentifier getConfigurationId()
	{
		return configurationId;
	}

	public ObjectIdentifier getClientId()
	{
		return clientId;
	}

	public ObjectIdentifier getServerId()
	{
		return serverId;
	}
}
