/* Replacement for the maker's library class HashUtil: SHA-1 hashes that identify objects, and their hexadecimal form. */
package MITI.sdk.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtil
{
	private HashUtil()
	{
	}

	/**
	 * The SHA-1 digest of the text's UTF-8 bytes. For a serialized entity path this equals the
	 * digest that ExternalWriter builds element by element.
	 */
	public static byte[] hash(String text)
	{
		return sha1(text.getBytes(StandardCharsets.UTF_8));
	}

	/** The SHA-1 digest of the id's four bytes, most significant first. */
	public static byte[] hash(int id)
	{
		return sha1(ByteBuffer.allocate(4).putInt(id).array());
	}

	private static byte[] sha1(byte[] bytes)
	{
		try
		{
			return MessageDigest.getInstance("SHA1").digest(bytes);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Two lower-case hexadecimal digits per byte. */
	public static String toHexString(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		return sb.toString();
	}

	/** The bytes of a text written by toHexString (digits of either case). */
	public static byte[] fromHexString(String hex)
	{
		if (hex.length() % 2 != 0)
			throw new IllegalArgumentException("Odd number of hexadecimal digits: " + hex);
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			int high = Character.digit(hex.charAt(2 * i), 16), low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0)
				throw new IllegalArgumentException("Not a hexadecimal text: " + hex);
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}
}
