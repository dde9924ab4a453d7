package MITI.server.services.repository.impl;

import MITI.server.Start;
import MITI.server.services.Services;
import MITI.server.services.authentication.Authentication;
import MITI.server.services.common.SessionHandle;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/** The repository service as the start builds it, on the database named by REPOSITORY_DB_URL. */
public class TestRepository
{
	/**
	 * The system user's session, used wherever a call needs full rights.
	 */
	public static final SessionHandle SYSTEM = new SessionHandle(Authentication.SYSTEM_USER.getObjectId());

	private static String url()
	{
		String url = System.getenv("REPOSITORY_DB_URL");
		if (url == null)
			throw new IllegalStateException("REPOSITORY_DB_URL names no test database");
		return url;
	}

	/** Empties the database: the next start gives it the schema. */
	public static void empty() throws Exception
	{
		try (Connection c = DriverManager.getConnection(url()); Statement s = c.createStatement())
		{
			// Drops the repository's schemas and recreates an empty public one, all in one
			// execute.
			s.execute("DROP SCHEMA IF EXISTS repo CASCADE; DROP SCHEMA IF EXISTS util CASCADE; DROP SCHEMA public CASCADE; CREATE SCHEMA public");
		}
	}

	/** The host's Services, started on the database as it is. */
	public static Services services() throws Exception
	{
		// Each call starts new Services, so a test calls it again to read what the database kept.
		return Start.start(url(), SYSTEM);
	}

	/** The repository service, started on the database as it is. */
	public static RepositoryImpl start() throws Exception
	{
		return (RepositoryImpl) services().getRepository();
	}

	/** The repository service, started on an emptied database. */
	public static RepositoryImpl startEmpty() throws Exception
	{
		// Emptying first lets the start build the schema.
		empty();
		return start();
	}
}
