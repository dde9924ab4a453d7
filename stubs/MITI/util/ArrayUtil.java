/* Replacement for the maker's library class ArrayUtil: membership test and conversion for int arrays. */
package MITI.util;

import java.util.Collection;

public class ArrayUtil
{
	public static boolean containsObject(int[] array, int value)
	{
		for (int item : array)
		{
			if (item == value)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the values in the collection's iteration order.
	 */
	public static int[] toIntArray(Collection<Integer> values)
	{
		int[] result = new int[values.size()];
		int i = 0;
		for (Integer value : values)
		{
			result[i++] = value;
		}
		return result;
	}
}
