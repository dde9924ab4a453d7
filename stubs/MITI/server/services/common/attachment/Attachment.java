/* Stand-in for the hosting server's common type of the same name: a named attachment of an object, of a type, with metadata; its data is held by the subclasses. */
package MITI.server.services.common.attachment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class Attachment
{
	/**
	 * Stored as its ordinal.
	 */
	public enum Type
	{
		FILE,
		IMAGE
	}

	private final int id;
	private final Type type;
	private String name;
	private String metadata;

	public Attachment(int id, Type type, String name, String metadata)
	{
		this.id = id;
		this.type = type;
		this.name = name;
		this.metadata = metadata;
	}

	/**
	 * Numbered from 1 per object and type.
	 */
	public int getId()
	{
		return id;
	}

	public Type getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getMetadata()
	{
		return metadata;
	}

	public void setMetadata(String metadata)
	{
		this.metadata = metadata;
	}

	/**
	 * The SHA-256 of the metadata in hex, which tells apart attachments of the same name.
	 */
	public String getHash()
	{
		try
		{
			byte[] text = (metadata != null ? metadata : "").getBytes(StandardCharsets.UTF_8);
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The file holding the data, or null.
	 */
	public File getFile()
	{
		return null;
	}

	/**
	 * The data in memory, or null.
	 */
	public byte[] getData()
	{
		return null;
	}
}
