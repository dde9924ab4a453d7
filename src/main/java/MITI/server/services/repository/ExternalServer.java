package MITI.server.services.repository;

import MITI.server.services.common.mir.ObjectIdentifier;

/**
 * The settings of an external server known to the repository.
 */
public abstract class ExternalServer
{
	private final ObjectIdentifier id;
	/**
	 * Id and server type are fixed at construction and have no setters.
	 */
	private final int serverType;
	// Empty until set, as ExternalServerImpl's configuration: saveServer stores every one of them.
	private String name = "";
	private String description = "";
	private String url = "";
	private String userName = "";
	private String password = "";
	/**
	 * Defaults to false until setDefault is called.
	 */
	private boolean isDefault;

	protected ExternalServer(ObjectIdentifier id, int serverType)
	{
		this.id = id;
		this.serverType = serverType;
	}

	public ObjectIdentifier getId()
	{
		return id;
	}

	public int getServerType()
	{
		return serverType;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The setters accept null, which replaces the empty default, so callers that rely on an empty
	 * string must not pass null.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * Whether the server is the default one of its type.
	 */
	public boolean isDefault()
	{
		return isDefault;
	}

	public void setDefault(boolean isDefault)
	{
		this.isDefault = isDefault;
	}

	/**
	 * Each subclass decides what the configuration string holds.
	 */
	public abstract String getConfiguration();
}
