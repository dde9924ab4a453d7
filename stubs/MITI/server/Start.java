/* Stand-in for the hosting server's start: it opens the database that REPOSITORY_DB_URL names, gives it the repository's schema when it has none, builds the Services (and with them the repository service) and tells what the repository loaded. */
package MITI.server;

import MITI.server.services.Services;
import MITI.server.services.authentication.Authentication;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.SessionHandle;
import MITI.server.services.repository.impl.RepositoryImpl;
import MITI.util.database.MIRDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Start
{
	public static void main(String[] args) throws IOException, ServiceException
	{
		String url = System.getenv("REPOSITORY_DB_URL");
		if (url == null)
		{
			System.err.println("The setting REPOSITORY_DB_URL names no database.");
			System.exit(2);
		}
		SessionHandle system = new SessionHandle(Authentication.SYSTEM_USER.getObjectId());
		Services services;
		try
		{
			services = start(url, system);
		}
		catch (SQLException e)
		{
			System.err.println("The database cannot be reached: " + e.getMessage());
			System.exit(1);
			return;
		}
		RepositoryImpl repository = (RepositoryImpl) services.getRepository();
		System.out.println("The repository service is up. Models: " + repository.listModels(system, null, null).size()
			+ ", external servers: " + repository.listServers(system).size() + ".");
	}

	/**
	 * Creates the schema (the resource schema.sql) when the database has none, then builds the
	 * Services on the database.
	 */
	public static Services start(String url, SessionHandle system) throws SQLException, IOException, ServiceException
	{
		try (Connection c = DriverManager.getConnection(url))
		{
			try (ResultSet tables = c.getMetaData().getTables(null, "public", "model_info", null))
			{
				if (!tables.next())
				{
					try (InputStream in = Start.class.getResourceAsStream("/MITI/server/services/repository/impl/database/schema.sql");
						Statement s = c.createStatement())
					{
						s.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
					}
				}
			}
		}
		return new Services(system, new MIRDataSource(url));
	}
}
