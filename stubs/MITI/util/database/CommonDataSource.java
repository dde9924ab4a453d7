/* Replacement for the maker's library class CommonDataSource: runs statements and transactions on a MIRDataSource, turning SQL errors into the caller's exception type. */
package MITI.util.database;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

public abstract class CommonDataSource<E extends Exception>
{
	/** How often a statement that failed with a retry error (deadlock, serialization) is run in all. */
	private static final int ATTEMPTS = 5;

	protected final MIRDataSource ds;
	private final Class<E> exceptionClass;
	/** The connection of the transaction that the current thread runs, if any. */
	private final ThreadLocal<MIRConnection> transaction = new ThreadLocal<>();

	protected CommonDataSource(MIRDataSource ds, Class<E> exceptionClass)
	{
		this.ds = ds;
		this.exceptionClass = exceptionClass;
	}

	/** Turns an SQL error into the data source's exception. */
	public abstract void handle(SQLException exception) throws E;

	/**
	 * Runs the statement: inside a transaction of this thread on its connection, otherwise on a
	 * connection of its own, run again when it failed with a retry error.
	 */
	public void executeStatement(DbStatement statement) throws E
	{
		MIRConnection connection = transaction.get();
		try
		{
			if (connection != null)
			{
				statement.execute(connection);
				return;
			}
			for (int attempt = 1;; attempt++)
			{
				try (MIRConnection c = ds.getConnection())
				{
					statement.execute(c);
					return;
				}
				catch (SQLException e)
				{
					if (attempt >= ATTEMPTS || !ds.getErrorCode(e).isRetryError())
						throw e;
				}
			}
		}
		catch (SQLException e)
		{
			handle(e);
		}
	}

	/**
	 * Runs the transaction on one connection and commits it; on any exception rolls it back and
	 * throws: the data source's exception as it is, an SQL error through handle, any other
	 * checked exception wrapped in the data source's exception. A transaction begun inside
	 * another one of the same thread joins it.
	 */
	public <T> T executeTransaction(Transaction<T> t) throws E
	{
		try
		{
			MIRConnection outer = transaction.get();
			if (outer != null)
				return t.execute(outer);
			try (MIRConnection connection = ds.getConnection())
			{
				connection.setAutoCommit(false);
				transaction.set(connection);
				try
				{
					T result = t.execute(connection);
					connection.commit();
					return result;
				}
				catch (Throwable e)
				{
					try
					{
						connection.rollback();
					}
					catch (SQLException r)
					{
						e.addSuppressed(r);
					}
					throw e;
				}
				finally
				{
					transaction.remove();
				}
			}
		}
		catch (SQLException e)
		{
			handle(e);
			return null;
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			if (exceptionClass.isInstance(e))
				throw exceptionClass.cast(e);
			throw wrap(e);
		}
	}

	private E wrap(Exception e)
	{
		try
		{
			return exceptionClass.getConstructor(String.class, Throwable.class).newInstance(e.getMessage(), e);
		}
		catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException x)
		{
			throw new IllegalStateException(e);
		}
	}
}
