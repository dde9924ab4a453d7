package MITI.server.services.repository.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MITI.server.Start;
import MITI.server.services.Services;
import MITI.server.services.authentication.Authentication;
import MITI.server.services.common.LicenseException;
import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.external.CustomAttribute;
import MITI.server.services.common.mir.AttributeValue;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.global.SemanticType;
import MITI.server.services.repository.ExternalServer;
import MITI.server.services.repository.Repository;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The repository service as the start builds it, on an emptied database. */
class RepositoryServiceTest
{
	private static final SessionHandle SYSTEM = new SessionHandle(Authentication.SYSTEM_USER.getObjectId());

	private final String url = System.getenv("REPOSITORY_DB_URL");

	@BeforeEach
	void emptyDatabase() throws Exception
	{
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement())
		{
			s.execute("DROP SCHEMA IF EXISTS repo CASCADE; DROP SCHEMA IF EXISTS util CASCADE; DROP SCHEMA public CASCADE; CREATE SCHEMA public");
		}
	}

	private RepositoryImpl start() throws Exception
	{
		Services services = Start.start(url, SYSTEM);
		return (RepositoryImpl) services.getRepository();
	}

	private static long webUrls(RepositoryImpl repository) throws Exception
	{
		return Arrays.stream(repository.listCustomAttributes(SYSTEM)).map(CustomAttribute::getName).filter("system.weburl"::equals).count();
	}

	@Test
	void startOnAnEmptyDatabaseCreatesTheSchemaAndTheWebUrlAttributeOnce() throws Exception
	{
		assertEquals(1, webUrls(start()));
		assertEquals(1, webUrls(start()));
	}

	@Test
	void savedServerListsWithItsTypeDefaultFlagAndPassword() throws Exception
	{
		RepositoryImpl repository = start();
		ObjectIdentifier id = repository.createSystem(SYSTEM, (short) 179, "warehouse", new AttributeValue[0], Repository.ROOT);
		ExternalServerImpl server = new ExternalServerImpl(id, 7);
		server.setName("warehouse");
		server.setDefault(true);
		server.setPassword("s3cret");
		repository.saveServer(SYSTEM, server);

		ExternalServer listed = start().listServers(SYSTEM).stream().filter(s -> s.getId().equals(id)).findFirst().orElseThrow();
		assertEquals(7, listed.getServerType());
		assertTrue(listed.isDefault());
		assertEquals("s3cret", listed.getPassword());
	}

	@Test
	void semanticTypesAreRefusedByTheLicence() throws Exception
	{
		RepositoryImpl repository = start();
		assertThrows(LicenseException.class, () -> repository.createSemanticType(SYSTEM, new SemanticType(0, "Email")));
		assertEquals(0, repository.listSemanticTypes(SYSTEM).size());
	}
}
