/* Replacement for the maker's library class StringUtil: joins values into one text. */
package MITI.util;

import java.util.Collection;
import java.util.StringJoiner;

public class StringUtil
{
	/**
	 * Joins the values with commas, in the collection's iteration order.
	 */
	public static String join(Collection<?> values)
	{
		return join(values.toArray(), ",");
	}

	/**
	 * Joins the String.valueOf text of each value, the separator between them.
	 */
	public static String join(Object[] values, String separator)
	{
		StringJoiner joiner = new StringJoiner(separator);
		for (Object value : values)
		{
			joiner.add(String.valueOf(value));
		}
		return joiner.toString();
	}
}
