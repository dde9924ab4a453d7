/* Replacement for the maker's data quality library class FrequencyListItem: a value and how many times it was found. */
package MITI.dataquality;

public class FrequencyListItem
{
	private final String key;
	private final long value;

	public FrequencyListItem(String key, long value)
	{
		this.key = key;
		this.value = value;
	}

	/** The value counted (for a semantic type, its name). */
	public String getKey()
	{
		return key;
	}

	/** How many times it was found. */
	public long getValue()
	{
		return value;
	}
}
