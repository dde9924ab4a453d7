/*
 * Checks what the repository's start sets up on an emptied database and keeps across starts. Two
 * starts leave one system.weburl custom attribute, a server saved through one start is read back
 * by another with its type, default flag and password, and creating a semantic type is refused by
 * the license while the start still writes the system type entry into tag_cache.
 */
package MITI.server.services.repository.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static MITI.server.services.repository.impl.TestRepository.SYSTEM;
import static MITI.server.services.repository.impl.TestRepository.start;

import MITI.server.services.common.LicenseException;
import MITI.server.services.common.external.CustomAttribute;
import MITI.server.services.common.mir.AttributeValue;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.global.SemanticType;
import MITI.server.services.repository.ExternalServer;
import MITI.server.services.repository.Repository;
import MITI.server.services.repository.impl.database.TestDatabase;
import MITI.util.database.MIRDataSource;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The repository service as the start builds it, on an emptied database. */
class RepositoryServiceTest
{
	@BeforeEach
	void emptyDatabase() throws Exception
	{
		TestRepository.empty();
	}

	private static long webUrls(RepositoryImpl repository) throws Exception
	{
		// Counts custom attributes named system.weburl; 1 after a second start shows the start
		// does not add it again.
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
		// The server type given at construction, 7, is what listServers later returns.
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
		// The refused create leaves no semantic type behind.
		assertEquals(0, repository.listSemanticTypes(SYSTEM).size());
		// the bundled system types (none) are merged at the start, and their version kept
		assertEquals(1, TestDatabase.count(new MIRDataSource(System.getenv("REPOSITORY_DB_URL")), "tag_cache", "type=-6 AND version=2"));
	}
}
