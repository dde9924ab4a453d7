/* Replacement for the maker's library class MIRStoreType: the kinds of data store a connection reaches, as numbers and as text. */
package MITI.sdk;

public final class MIRStoreType
{
	public static final byte UNDEFINED = 0;
	public static final byte DATABASE = 1;
	public static final byte FILE_SYSTEM = 2;

	private static final String[] NAMES = { "Undefined", "Database", "FileSystem" };

	private MIRStoreType()
	{
	}

	/** The name of a known store type, the number as text for any other. */
	public static String toString(byte type)
	{
		return type >= 0 && type < NAMES.length ? NAMES[type] : String.valueOf(type);
	}

	/** The store type a text from toString stands for; UNDEFINED for text that stands for none. */
	public static byte parseString(String text)
	{
		for (byte type = 0; type < NAMES.length; type++)
			if (NAMES[type].equals(text))
				return type;
		try
		{
			return Byte.parseByte(text);
		}
		catch (NumberFormatException e)
		{
			return UNDEFINED;
		}
	}
}
