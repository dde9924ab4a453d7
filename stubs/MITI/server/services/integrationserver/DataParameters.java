/* Stand-in for the hosting server's integration type of the same name: the options of a data profiling run. */
package MITI.server.services.integrationserver;

public class DataParameters
{
	private boolean hideData;

	public DataParameters(boolean hideData)
	{
		this.hideData = hideData;
	}

	/**
	 * Whether the profiled data is hidden from those who may not see restricted data.
	 */
	public boolean isHideData()
	{
		return hideData;
	}
}
