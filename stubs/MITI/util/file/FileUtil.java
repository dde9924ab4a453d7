/* Replacement for the maker's library class FileUtil: the UTF-8 charset and whole-file reads and writes. */
package MITI.util.file;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil
{
	public static final Charset UTF8 = StandardCharsets.UTF_8;

	/**
	 * Reads the whole file as text in the given charset; a failure is thrown as
	 * UncheckedIOException.
	 */
	public static String readContent(File file, Charset charset)
	{
		try
		{
			return Files.readString(file.toPath(), charset);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Writes the bytes as the whole content of the file; a failure is thrown as
	 * UncheckedIOException.
	 */
	public static void writeContent(File file, byte[] content)
	{
		try
		{
			Files.write(file.toPath(), content);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
