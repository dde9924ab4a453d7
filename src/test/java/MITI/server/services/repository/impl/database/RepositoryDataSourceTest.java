/*
 * Checks the repository data source on its own: text saved and purged by age, SQL errors turned
 * into ServiceException, and transactions that commit or roll back. One freshly loaded database is
 * set up once for all the tests, so rows from one test stay there for the next.
 */
package MITI.server.services.repository.impl.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MITI.server.services.common.ServiceException;
import MITI.server.services.repository.impl.database.statement.DeleteText;
import MITI.server.services.repository.impl.database.statement.GetText;
import MITI.server.services.repository.impl.database.statement.SaveText;
import MITI.util.database.MIRConnection;
import MITI.util.database.Transaction;
import MITI.util.database.Update;

import java.sql.SQLException;
import java.util.Calendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RepositoryDataSourceTest
{
	private static RepositoryDataSource ds;

	@BeforeAll
	static void setUp() throws Exception
	{
		ds = new RepositoryDataSource(TestDatabase.create());
	}

	/**
	 * A statement object holds its result once executeStatement has run it.
	 */
	private static String getText(int id) throws ServiceException
	{
		GetText get = new GetText(id);
		ds.executeStatement(get);
		return get.getResult();
	}

	private static int saveText(String text) throws ServiceException
	{
		SaveText save = new SaveText(text);
		ds.executeStatement(save);
		return save.getResult();
	}

	@Test
	void textIsSavedReadAndDeletedByAge() throws Exception
	{
		int id = saveText("some text");
		assertTrue(id > 0);
		assertEquals("some text", getText(id));

		Calendar before = Calendar.getInstance();
		before.add(Calendar.HOUR, -1);
		// A cutoff an hour back keeps text that was saved just now.
		ds.executeStatement(new DeleteText(before));
		assertEquals("some text", getText(id));

		Calendar after = Calendar.getInstance();
		after.add(Calendar.MINUTE, 1);
		// A cutoff a minute ahead removes it, and a missing text then reads as "".
		ds.executeStatement(new DeleteText(after));
		assertEquals("", getText(id));
	}

	@Test
	void sqlErrorBecomesServiceExceptionWithItsCause()
	{
		ServiceException e = assertThrows(ServiceException.class, () -> ds.executeStatement(new Update()
		{
			@Override
			protected void buildSql()
			{
				setSql("DELETE FROM no_such_table");
			}
		}));
		assertInstanceOf(SQLException.class, e.getCause());
		// The cause is the SQLException itself, carrying the state the database reports for the
		// missing table.
		assertEquals("42P01", ((SQLException) e.getCause()).getSQLState());
	}

	@Test
	void transactionCommitsOrLeavesNothing() throws Exception
	{
		int kept = ds.executeTransaction(new Transaction<Integer>()
		{
			@Override
			protected Integer run(MIRConnection connection) throws ServiceException
			{
				return saveText("kept");
			}
		});
		assertEquals("kept", getText(kept));

		// The array lets the lambda pass the id out.
		int[] id = new int[1];
		ServiceException failure = new ServiceException("failed");
		ServiceException e = assertThrows(ServiceException.class, () -> ds.executeTransaction(new Transaction<Void>()
		{
			@Override
			protected Void run(MIRConnection connection) throws ServiceException
			{
				id[0] = saveText("rolled back");
				throw failure;
			}
		}));
		// The failure is rethrown as it is, not wrapped.
		assertSame(failure, e);
		assertTrue(id[0] > 0);
		// The text was saved inside the transaction and is gone after the rollback.
		assertEquals("", getText(id[0]));
	}
}
