package MITI.server.services.repository;

import MITI.server.services.common.mir.ObjectIdentifier;

/**
 * A connection of a model to a content: the model's source or target of data.
 */
public class Connection
{
	private ObjectIdentifier id;
	private String name;
	/**
	 * Only 0 counts as a source in isSource, so any other value, including one outside 0 and 1,
	 * reads as a target.
	 */
	private int usage;
	private ObjectIdentifier contentId;
	private byte storeType;
	/**
	 * A new Connection starts with usage 0 and connected false, so it reads as an unconnected
	 * source until the setters run.
	 */
	private boolean connected;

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

	/**
	 * 0 for a source (inbound) connection, 1 for a target.
	 */
	public int getUsage()
	{
		return usage;
	}

	public void setUsage(int usage)
	{
		this.usage = usage;
	}

	/**
	 * Any usage but 0 returns false here.
	 */
	public boolean isSource()
	{
		return usage == 0;
	}

	/**
	 * The connected content, in the root model.
	 */
	public ObjectIdentifier getContentId()
	{
		return contentId;
	}

	public void setContentId(ObjectIdentifier contentId)
	{
		this.contentId = contentId;
	}

	public byte getStoreType()
	{
		return storeType;
	}

	public void setStoreType(byte storeType)
	{
		this.storeType = storeType;
	}

	/**
	 * Whether the connection links to anything yet.
	 */
	public boolean isConnected()
	{
		return connected;
	}

	public void setConnected(boolean connected)
	{
		this.connected = connected;
	}
}
