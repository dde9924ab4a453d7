/* Replacement for the maker's library class MIRDataSource: the database named by a JDBC URL, its kind and its error codes. */
package MITI.util.database;

import java.sql.DriverManager;
import java.sql.SQLException;

public class MIRDataSource
{
	public enum DatabaseType
	{
		ORACLE, SQLSERVER, POSTGRESQL
	}

	private final String url;
	private final DatabaseType type;

	/** @param url the JDBC URL of the database, e.g. jdbc:postgresql://host:port/db?user=u */
	public MIRDataSource(String url)
	{
		this.url = url;
		if (url.startsWith("jdbc:oracle:"))
			type = DatabaseType.ORACLE;
		else if (url.startsWith("jdbc:sqlserver:"))
			type = DatabaseType.SQLSERVER;
		else if (url.startsWith("jdbc:postgresql:"))
			type = DatabaseType.POSTGRESQL;
		else
			throw new IllegalArgumentException("Unsupported database URL: " + url);
	}

	public DatabaseType getDatabaseType()
	{
		return type;
	}

	/** Opens a new connection to the database. */
	public MIRConnection getConnection() throws SQLException
	{
		return new MIRConnection(this, DriverManager.getConnection(url));
	}

	/**
	 * Classifies an SQL error: a lost or refused connection (SQL state class 08) is fatal, a
	 * serialization failure or deadlock (40001, 40P01) may succeed when retried, any other is a
	 * plain error.
	 */
	public DBErrorCodes getErrorCode(SQLException exception)
	{
		String state = exception.getSQLState();
		if (state == null)
			return DBErrorCodes.SQL_ERROR;
		if (state.startsWith("08"))
			return DBErrorCodes.CONNECTION_ERROR;
		if (state.equals("40001") || state.equals("40P01"))
			return DBErrorCodes.RETRY_ERROR;
		return DBErrorCodes.SQL_ERROR;
	}
}
