/* Replacement for the maker's library class Transaction: work that runs on one connection and commits or rolls back as a whole. */
package MITI.util.database;

public abstract class Transaction<T>
{
	/**
	 * The work of the transaction. Statements that the same thread runs through the data source's
	 * executeStatement meanwhile join the transaction.
	 */
	protected abstract T run(MIRConnection connection) throws Exception;
}
