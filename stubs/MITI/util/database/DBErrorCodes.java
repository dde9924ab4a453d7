/* Replacement for the maker's library enum DBErrorCodes: the kinds of SQL error a data source tells apart. */
package MITI.util.database;

import java.sql.SQLException;

public enum DBErrorCodes
{
	/** The connection to the database failed or was lost. */
	CONNECTION_ERROR,
	/** A serialization failure or a deadlock: the work may succeed when run again. */
	RETRY_ERROR,
	/** Any other error of the statement. */
	SQL_ERROR;

	public boolean isFatalError()
	{
		return this == CONNECTION_ERROR;
	}

	public boolean isRetryError()
	{
		return this == RETRY_ERROR;
	}

	public static String getFatalErrorMsg(SQLException exception)
	{
		return "The connection to the database failed (SQL state " + exception.getSQLState() + "): " + exception.getMessage();
	}
}
