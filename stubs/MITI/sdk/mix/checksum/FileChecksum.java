/* Replacement for the maker's library class FileChecksum: computes a model file's checksum, or reads one back from its XML. */
package MITI.sdk.mix.checksum;

import MITI.sdk.util.HashUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileChecksum
{
	static final String ALGORITHM = "SHA-256";

	private static final Pattern XML = Pattern.compile("\\s*<checksum algorithm=\"" + ALGORITHM + "\" size=\"(\\d+)\">([0-9a-fA-F]+)</checksum>\\s*");

	private FileChecksum()
	{
	}

	/** The size and SHA-256 digest of the file's bytes. */
	public static MixChecksum read(File file)
	{
		try (DigestInputStream in = new DigestInputStream(Files.newInputStream(file.toPath()), MessageDigest.getInstance(ALGORITHM)))
		{
			byte[] buffer = new byte[8192];
			long size = 0;
			for (int n; (n = in.read(buffer)) > 0;)
				size += n;
			return new MixChecksum(size, in.getMessageDigest().digest());
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The checksum written by MixChecksum.toXml; null for text of another form. */
	public static MixChecksum read(String xml)
	{
		Matcher m = xml == null ? null : XML.matcher(xml);
		if (m == null || !m.matches())
			return null;
		return new MixChecksum(Long.parseLong(m.group(1)), HashUtil.fromHexString(m.group(2)));
	}
}
