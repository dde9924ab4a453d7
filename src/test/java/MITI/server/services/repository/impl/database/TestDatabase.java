/*
 * Gives tests a data source on the database named by REPOSITORY_DB_URL, after dropping its schemas
 * and loading the repository schema from the classpath. It also counts rows for assertions.
 */
package MITI.server.services.repository.impl.database;

import MITI.util.database.MIRConnection;
import MITI.util.database.MIRDataSource;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** The database named by REPOSITORY_DB_URL, emptied and loaded with the repository's schema. */
public class TestDatabase
{
	public static MIRDataSource create() throws Exception
	{
		String url = System.getenv("REPOSITORY_DB_URL");
		if (url == null)
			throw new IllegalStateException("REPOSITORY_DB_URL names no test database");
		String schema;
		try (InputStream in = TestDatabase.class.getResourceAsStream("/MITI/server/services/repository/impl/database/schema.sql"))
		{
			// The whole script is read as UTF-8 and run as one statement after the drops.
			schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement())
		{
			s.execute("DROP SCHEMA IF EXISTS repo CASCADE; DROP SCHEMA IF EXISTS util CASCADE; DROP SCHEMA public CASCADE; CREATE SCHEMA public");
			s.execute(schema);
		}
		return new MIRDataSource(url);
	}

	/** @return the number of rows of the table that meet the condition. */
	public static int count(MIRDataSource db, String table, String condition) throws SQLException
	{
		// The table and the condition are joined into the SQL as given, so tests pass literal
		// conditions such as "model_id=110"; COUNT(*) yields one row.
		try (MIRConnection c = db.getConnection(); ResultSet rs = c.prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE " + condition).executeQuery())
		{
			rs.next();
			return rs.getInt(1);
		}
	}
}
