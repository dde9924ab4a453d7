/* Replacement for the maker's library class Transaction: work that runs on one connection and commits or rolls back as a whole. */
package MITI.util.database;

import java.sql.SQLException;

public abstract class Transaction<T>
{
	/** The connection of the run under way. */
	private MIRConnection connection;

	/**
	 * The work of the transaction. Statements that the same thread runs through the data source's
	 * executeStatement meanwhile join the transaction.
	 */
	protected abstract T run(MIRConnection connection) throws Exception;

	/**
	 * Runs the statement on the transaction's connection.
	 */
	protected void executeStatement(DbStatement statement) throws SQLException
	{
		statement.execute(connection);
	}

	/**
	 * Runs the work on the connection (the data source's entry).
	 */
	T execute(MIRConnection connection) throws Exception
	{
		this.connection = connection;
		return run(connection);
	}
}
