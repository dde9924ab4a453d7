/* Replacement for the maker's library class Base64: decodes Base64 text, line breaks allowed. */
package MITI.util;

public class Base64
{
	public static byte[] decode(String text)
	{
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
