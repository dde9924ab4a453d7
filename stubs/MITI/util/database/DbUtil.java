/* Replacement for the maker's library class DbUtil: JDBC helpers. */
package MITI.util.database;

public class DbUtil
{
	/** Closes a result set, statement or connection, if any, ignoring a failure to close. */
	public static void close(AutoCloseable resource)
	{
		if (resource != null)
		{
			try
			{
				resource.close();
			}
			catch (Exception e)
			{
				// nothing more can be done with it
			}
		}
	}
}
