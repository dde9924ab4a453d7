/* Stand-in for the hosting server's common type of the same name: a typed hash that identifies an object across versions. */
package MITI.server.services.common.ids;

import java.util.HexFormat;

public class HashId
{
	/**
	 * What the hash was computed from.
	 */
	public enum HashType
	{
		OBJECT_ID,
		NATIVE_ID,
		TECHNICAL_PATH,
		BUSINESS_PATH
	}

	private final HashType type;
	private final byte[] hash;

	public HashId(HashType type, byte[] hash)
	{
		this.type = type;
		this.hash = hash;
	}

	public HashType getType()
	{
		return type;
	}

	public byte[] getHash()
	{
		return hash;
	}

	/**
	 * Text form "TYPE:hex", read back by deserialize.
	 */
	public String serialize()
	{
		return type.name() + ":" + HexFormat.of().formatHex(hash);
	}

	public static HashId deserialize(String s)
	{
		if (s == null || s.isEmpty())
		{
			return null;
		}
		int i = s.indexOf(':');
		return new HashId(HashType.valueOf(s.substring(0, i)), HexFormat.of().parseHex(s.substring(i + 1)));
	}
}
