/* Replacement for the maker's library enum FeatureCode: the licensed features the repository checks. */
package MITI.license.info;

public enum FeatureCode
{
	DATA_SAMPLING_AND_DATA_PROFILING(1),
	SEMANTIC_TYPES(2);

	private final int id;

	FeatureCode(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}
}
