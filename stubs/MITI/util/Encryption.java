/* Replacement for the maker's library class Encryption: reversible encryption of short texts (AES-GCM, Base64 text). */
package MITI.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption
{
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Returns Base64 of a random IV followed by the cipher text.
	 */
	public static String encrypt(String text)
	{
		try
		{
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			return java.util.Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the text that encrypt was given. A text that encrypt did not make is returned as it
	 * is; null gives the empty text.
	 */
	public static String decrypt(String text)
	{
		if (text == null)
		{
			return "";
		}
		try
		{
			byte[] data = java.util.Base64.getDecoder().decode(text);
			if (data.length < IV_LENGTH)
			{
				return text;
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException | GeneralSecurityException e)
		{
			return text;
		}
	}

	private static SecretKeySpec key() throws GeneralSecurityException
	{
		byte[] digest = MessageDigest.getInstance("SHA-256").digest("MITI.util.Encryption".getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(digest, "AES");
	}
}
