/*
 * Runs RepositoryImpl against a real database that each test empties first, and checks objects,
 * folders, links, moves, deletes, versions, configurations, contexts, model information and texts.
 * The helpers build on one another: create makes a repository object as SYSTEM, version gives a
 * content a version with a ModelInfo of a chosen type, modelRoot puts the first entity into an
 * empty version, and release wraps a version in a new configuration version. Results are read back
 * through the same instance, or through a second one from TestRepository.start() on the same
 * database, which shows what was written rather than what this instance holds in memory. Calls
 * made through USER are expected to be refused where the same calls through SYSTEM succeed.
 */
package MITI.server.services.repository.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static MITI.server.services.repository.Repository.ROOT;
import static MITI.server.services.repository.impl.TestRepository.SYSTEM;

import MITI.server.services.Services;
import MITI.server.services.common.AuthorizationException;
import MITI.server.services.common.IllegalNameException;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.mir.AttributeIdentifier;
import MITI.server.services.common.mir.AttributeValue;
import MITI.server.services.common.mir.LinkedObject;
import MITI.server.services.common.mir.ObjectDefinition;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.global.Label;
import MITI.server.services.repository.ContextInfo;
import MITI.server.services.repository.DeleteDependenciesException;
import MITI.server.services.repository.Dependency;
import MITI.server.services.repository.ExternalServer;
import MITI.server.services.repository.ModelInfo;
import MITI.server.services.repository.database.DbAttribute;
import MITI.server.services.repository.database.DbEntity;
import MITI.server.services.repository.database.DbType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Repository objects, folders, versions, contents, model information and texts, through the
 * repository service as the start builds it on an emptied database.
 */
class ObjectsAndModelsTest
{
	/**
	 * A non-system session; tests expect its writes to raise AuthorizationException, and its user
	 * id is made a steward in one test.
	 */
	private static final SessionHandle USER = new SessionHandle(5);

	private Services services;
	private RepositoryImpl repository;

	@BeforeEach
	void start() throws Exception
	{
		// The database is emptied before the services are built, so each test starts from only
		// what the start creates.
		TestRepository.empty();
		services = TestRepository.services();
		repository = (RepositoryImpl) services.getRepository();
	}

	/**
	 * Always acts as SYSTEM with no attribute values; the type is narrowed to short, so it must
	 * fit in 16 bits.
	 */
	private ObjectIdentifier create(int type, String name, ObjectIdentifier parent) throws Exception
	{
		return repository.create(SYSTEM, (short) type, name, null, parent);
	}

	/** A new version of the content, holding a model of the given type. */
	private ObjectIdentifier version(ObjectIdentifier content, String name, int modelType) throws Exception
	{
		ObjectIdentifier version = repository.createVersion(SYSTEM, content, name, null);
		// Only the type is set; getModelInfo later returns that type, 101 in most tests.
		ModelInfo info = new ModelInfo(version);
		info.setType(modelType);
		repository.addModelInfo(SYSTEM, version, info);
		return version;
	}

	/** The root object of an editable model (a configuration's, a physical data model's), made in an empty version. */
	private ObjectIdentifier modelRoot(ObjectIdentifier version) throws Exception
	{
		// The first entity made in a version gets object id 1 under the version's number, which is
		// why tests write new ObjectIdentifier(version.getObjectId(), 1) for a model's root.
		return repository.createEntity(SYSTEM, version, new DbEntity("root", new DbType(0, 9)), new DbAttribute[0], null);
	}

	/** Version r1 of a new configuration, release, whose model holds the model of the given version. */
	private ObjectIdentifier release(ObjectIdentifier version) throws Exception
	{
		ObjectIdentifier r1 = repository.createVersion(SYSTEM, create(168, "release", ROOT), "r1", null);
		// Adding the version to the configuration's root is what later makes listDependencies
		// report CONFIGURATION_MODEL between r1 and that version, and r1's model type read back as
		// 302.
		repository.updateModelInfoAddModel(SYSTEM, modelRoot(r1), version);
		return r1;
	}

	private static List<ObjectIdentifier> ids(Collection<? extends ObjectIdentifier> ids)
	{
		// Copies into a List, keeping the repository's order, so assertEquals can compare it with
		// List.of.
		return new ArrayList<ObjectIdentifier>(ids);
	}

	private static List<String> describe(Collection<Dependency> dependencies)
	{
		// Each dependency becomes one string, for example "CONFIGURATION_MODEL from orders/v1
		// release/r1"; the destination version is left off when it is null, as in "MAPPING_MODEL
		// to mapping/m1 orders". Sorting makes the result independent of the order the repository
		// returns.
		return dependencies.stream().map(d -> d.getType() + (d.isReverse() ? " from " : " to ") + d.getSrcContent().getName() + "/"
			+ d.getSrcVersion().getName() + " " + d.getDstContent().getName() + (d.getDstVersion() != null ? "/" + d.getDstVersion().getName() : ""))
			.sorted().collect(Collectors.toList());
	}

	private String attribute(ObjectIdentifier id, int type) throws Exception
	{
		// Asks getMirEntity for just the one attribute type, then reads it as a string.
		return repository.getMirEntity(SYSTEM, id, new AttributeType[] { new AttributeType(type) }).getStringValue(new AttributeType(type));
	}

	// start

	@Test
	void reloadModelsDropsTheModelsThatAnotherServiceDeleted() throws Exception
	{
		ObjectIdentifier content = create(308, "orders", ROOT);
		ObjectIdentifier v1 = version(content, "v1", 101);
		ObjectIdentifier v2 = version(content, "v2", 101);
		// A second instance on the same database deletes v2; this instance still holds v2 in
		// memory, so it still lists both, newest first.
		TestRepository.start().delete(SYSTEM, false, v2);
		assertEquals(List.of(v2, v1), ids(repository.listVersions(SYSTEM, content)));

		// reloadModels rereads the database, dropping v2 from the version list and dropping its
		// model information.
		repository.reloadModels();
		assertEquals(List.of(v1), ids(repository.listVersions(SYSTEM, content)));
		assertNull(repository.getModelInfo(SYSTEM, v2));
	}

	@Test
	void reloadAnnotationsReadsTheLabelsThatAnotherServiceMade() throws Exception
	{
		TestRepository.start().createLabel(SYSTEM, "gold");
		// The label made by the other instance is not seen until reloadAnnotations runs.
		assertEquals(0, repository.listLabels(SYSTEM).size());
		repository.reloadAnnotations();
		assertEquals(List.of("gold"), repository.listLabels(SYSTEM).stream().map(Label::getName).collect(Collectors.toList()));
	}

	// external servers

	@Test
	void serversAreSavedEachWithItsOwnValuesAndOnlyOnServers() throws Exception
	{
		for (String name : new String[] { "east", "west" })
		{
			// Each server gets its own object of type 179 and a server type of name.length(), so
			// both get 4; a fresh instance then reads back each row's own name, type and URL.
			ExternalServerImpl server = new ExternalServerImpl(repository.createSystem(SYSTEM, (short) 179, name, null, ROOT), name.length());
			server.setName(name);
			server.setUrl("http://" + name);
			repository.saveServer(SYSTEM, server);
		}
		assertEquals(List.of("east 4 http://east", "west 4 http://west"), TestRepository.start().listServers(SYSTEM).stream()
			.map(s -> s.getName() + " " + s.getServerType() + " " + s.getUrl()).sorted().collect(Collectors.toList()));

		ExternalServer east = repository.listServers(SYSTEM).stream().filter(s -> s.getName().equals("east")).findFirst().orElseThrow();
		// Giving east the name west clashes with the existing server and is refused.
		ExternalServerImpl renamed = new ExternalServerImpl(east.getId(), 1);
		renamed.setName("west");
		assertThrows(IllegalNameException.class, () -> repository.saveServer(SYSTEM, renamed));
		ObjectIdentifier folder = create(2, "servers", ROOT);
		// Saving server values onto a folder, or onto the id (-1, 999) that no object has, is
		// refused.
		for (ObjectIdentifier id : new ObjectIdentifier[] { folder, new ObjectIdentifier(-1, 999) })
		{
			ExternalServerImpl wrong = new ExternalServerImpl(id, 1);
			wrong.setName("north");
			assertThrows(ServiceException.class, () -> repository.saveServer(SYSTEM, wrong));
		}
	}

	// repository objects

	@Test
	void objectsAreCreatedReadAndUpdated() throws Exception
	{
		// Attribute 65 can be given at creation as well as set later.
		ObjectIdentifier folder = repository.create(SYSTEM, (short) 2, "sales", new AttributeValue[] { new AttributeValue((short) 65, "all sales") }, ROOT);
		ObjectIdentifier content = create(308, "orders", folder);
		ObjectIdentifier bookmark = repository.createBookmark(SYSTEM, folder, "open", "/sales/orders", "the open orders");
		ObjectIdentifier server = repository.createSystem(SYSTEM, (short) 179, "warehouse", null, ROOT);
		assertEquals("all sales", attribute(folder, 65));

		// Attribute 174 carries the name: after this the folder reads back as revenue and paths to
		// it start with /revenue.
		repository.set(SYSTEM, folder, new AttributeValue[] { new AttributeValue((short) 174, "revenue"), new AttributeValue((short) 65, "all revenue") });
		repository.setSystem(SYSTEM, server, new AttributeValue[] { new AttributeValue((short) 286, "http://warehouse") });
		assertEquals("all revenue", attribute(folder, 65));
		assertEquals("http://warehouse", attribute(server, 286));

		// Reads the folder with its links of types 893 and 890 and attribute 441 of each linked
		// object; the bookmark gives "open /sales/orders", and the content, having no attributes
		// returned, gives "orders null".
		ObjectDefinition read = repository.singleList(SYSTEM, folder, new short[] { 893, 890 }, new AttributeIdentifier[] { new AttributeIdentifier((short) 441) });
		assertEquals("revenue", read.getObjectName());
		assertEquals(List.of("open /sales/orders", "orders null"), Arrays.stream(read.getLinks()).map(LinkedObject::getObject)
			.map(o -> o.getObjectName() + " " + (o.getAttributes() != null ? o.getAttributes()[0].getValue() : null)).sorted().collect(Collectors.toList()));
		// With no link types only the folder's own requested attribute comes back.
		assertEquals("all revenue", repository.singleList(SYSTEM, folder, new short[0], new AttributeIdentifier[] { new AttributeIdentifier((short) 65) }).getAttributes()[0].getValue());
		// Link type 1006 leads from an object to its parent folder, as the move in
		// foldersLinksAndMoves also shows.
		assertEquals(folder, repository.getUnaryLink(SYSTEM, content, (short) 1006, null));
		// A null start object resolves the path from the root, here through the new name revenue.
		assertEquals(bookmark, repository.getRepositoryObjectByPath(SYSTEM, null, "/revenue/open").getId());
		assertTrue(repository.exists(content));
		assertFalse(repository.exists(new ObjectIdentifier(-1, 999)));

		// The user id goes into an id with -1 as its first number, the same form the tests use for
		// repository objects.
		repository.setStewards(SYSTEM, content, new ObjectIdentifier[] { new ObjectIdentifier(-1, USER.getUserId()) });
		assertTrue(services.getAuthorization().isSteward(USER, content));
	}

	@Test
	void namesTypesAttributesAndRightsOfObjectsAreChecked() throws Exception
	{
		ObjectIdentifier folder = create(2, "sales", ROOT);
		ObjectIdentifier content = create(308, "orders", folder);
		create(2, "costs", ROOT);
		// A blank name, "..", a name with a slash, and a name a sibling already has are each
		// refused.
		for (String name : new String[] { " ", "..", "a/b", "costs" })
			assertThrows(IllegalNameException.class, () -> create(2, name, ROOT));
		assertThrows(IllegalNameException.class, () -> repository.set(SYSTEM, folder, new AttributeValue[] { new AttributeValue((short) 174, "costs") }));
		// The same name is accepted under a different parent, so names only clash between
		// siblings.
		create(2, "costs", folder);

		// Type 179 is refused by create, and createSystem refuses type 2 and refuses a folder as
		// parent; setSystem refuses a folder.
		assertThrows(ServiceException.class, () -> create(179, "server", ROOT));
		assertThrows(ServiceException.class, () -> repository.createSystem(SYSTEM, (short) 2, "folder", null, ROOT));
		assertThrows(ServiceException.class, () -> repository.createSystem(SYSTEM, (short) 179, "server", null, folder));
		assertThrows(ServiceException.class, () -> repository.setSystem(SYSTEM, folder, new AttributeValue[0]));
		// Attribute 464 is refused on a content through set, though createVersion accepts it in
		// anEmbeddedContentIsFoundInTheVersionsOfItsContent.
		assertThrows(ServiceException.class, () -> repository.set(SYSTEM, content, new AttributeValue[] { new AttributeValue((short) 464, "true") }));
		assertThrows(ServiceException.class, () -> repository.set(SYSTEM, folder, new AttributeValue[] { new AttributeValue((short) 441, "/x") }));
		assertThrows(AuthorizationException.class, () -> repository.create(USER, (short) 2, "mine", null, folder));
		assertThrows(AuthorizationException.class, () -> repository.set(USER, folder, new AttributeValue[0]));
		assertThrows(AuthorizationException.class, () -> repository.setStewards(USER, folder, new ObjectIdentifier[0]));
	}

	@Test
	void anObjectOfAModelStampsItsVersion() throws Exception
	{
		ObjectIdentifier configuration = create(168, "release", ROOT);
		ObjectIdentifier version = repository.createVersion(SYSTEM, configuration, "r1", null);
		ObjectIdentifier root = modelRoot(version);
		// The pause of over a second makes the version's attribute 225 after
		// updateLastModificationTime compare greater than attribute 147 read before it.
		String created = attribute(version, 147);
		Thread.sleep(1100);
		repository.updateLastModificationTime(SYSTEM, root);
		assertTrue(attribute(version, 225).compareTo(created) > 0);
		// Touching the model does not change the configuration object itself, whose two attributes
		// stay equal.
		assertEquals(attribute(configuration, 147), attribute(configuration, 225));
	}

	// folders, links and moves

	@Test
	void foldersLinksAndMoves() throws Exception
	{
		ObjectIdentifier sales = create(2, "sales", ROOT);
		ObjectIdentifier archive = create(2, "archive", sales);
		ObjectIdentifier orders = create(308, "orders", sales);
		ObjectIdentifier customers = create(308, "customers", archive);
		// The folder listing holds sales itself and every object below it, including customers
		// inside archive; sorting by object id puts them in creation order.
		assertEquals(List.of(sales, archive, orders, customers), ids(repository.listFolderContents(SYSTEM, sales)).stream().sorted(
			(a, b) -> Integer.compare(a.getObjectId(), b.getObjectId())).collect(Collectors.toList()));

		repository.link(SYSTEM, orders, customers, (short) 899);
		assertEquals(customers, repository.getUnaryLink(SYSTEM, orders, (short) 899, null));
		repository.unlink(SYSTEM, orders, customers, (short) 899);
		assertNull(repository.getUnaryLink(SYSTEM, orders, (short) 899, null));
		// Link type 1120 is refused by link and only accepted by linkSystem and unlinkSystem.
		assertThrows(ServiceException.class, () -> repository.link(SYSTEM, orders, customers, (short) 1120));
		repository.linkSystem(SYSTEM, orders, customers, (short) 1120);
		assertEquals(customers, repository.getUnaryLink(SYSTEM, orders, (short) 1120, null));
		repository.unlinkSystem(SYSTEM, orders, customers, (short) 1120);
		assertNull(repository.getUnaryLink(SYSTEM, orders, (short) 1120, null));

		repository.move(SYSTEM, customers, ROOT);
		assertEquals(ROOT, repository.getUnaryLink(SYSTEM, customers, (short) 1006, null));
		assertEquals(customers, repository.getRepositoryObjectByPath(SYSTEM, null, "/customers").getId());
		// Here the path is given relative to sales yet still starts with the name sales.
		assertEquals(orders, repository.getRepositoryObjectByPath(SYSTEM, sales, "sales/orders").getId());
		assertNull(repository.getRepositoryObjectByPath(SYSTEM, null, "/sales/customers"));
		// Moving a folder into its own subfolder is refused.
		assertThrows(ServiceException.class, () -> repository.move(SYSTEM, sales, archive));
		create(308, "orders", archive);
		// orders cannot move into archive once archive holds another object named orders.
		assertThrows(IllegalNameException.class, () -> repository.move(SYSTEM, orders, archive));
		// moveSystem refuses an object made by create, and refuses moving a server into a folder,
		// but moves it to the root.
		assertThrows(ServiceException.class, () -> repository.moveSystem(SYSTEM, orders, ROOT));
		ObjectIdentifier server = repository.createSystem(SYSTEM, (short) 179, "warehouse", null, ROOT);
		assertThrows(ServiceException.class, () -> repository.moveSystem(SYSTEM, server, sales));
		repository.moveSystem(SYSTEM, server, ROOT);
		// Object 17 inside 5 maps to repository object (-1, 5): the first number becomes the
		// object id.
		assertEquals(new ObjectIdentifier(-1, 5), repository.getRepoObjectId(SYSTEM, new ObjectIdentifier(5, 17)));
	}

	// delete, with dependencies

	@Test
	void deleteTakesWhatTheObjectHolds() throws Exception
	{
		ObjectIdentifier sales = create(2, "sales", ROOT);
		ObjectIdentifier orders = create(308, "orders", sales);
		ObjectIdentifier version = version(orders, "v1", 101);
		ObjectIdentifier server = repository.createSystem(SYSTEM, (short) 179, "warehouse", null, ROOT);
		// Each delete method refuses the other kind of object, the root cannot be deleted, and
		// USER may not delete.
		assertThrows(ServiceException.class, () -> repository.delete(SYSTEM, false, server));
		assertThrows(ServiceException.class, () -> repository.deleteSystem(SYSTEM, sales));
		assertThrows(ServiceException.class, () -> repository.delete(SYSTEM, false, ROOT));
		assertThrows(AuthorizationException.class, () -> repository.delete(USER, false, sales));

		// Deleting the folder also removes its content, that content's version and the version's
		// model information, as a fresh instance confirms.
		repository.delete(SYSTEM, false, sales);
		repository.deleteSystem(SYSTEM, server);
		for (ObjectIdentifier id : new ObjectIdentifier[] { sales, orders, version, server })
			assertFalse(repository.exists(id));
		assertNull(repository.getModelInfo(SYSTEM, version));
		assertNull(TestRepository.start().getModelInfo(SYSTEM, version));
	}

	@Test
	void aConfigurationKeepsItsVersionsFromBeingDeleted() throws Exception
	{
		ObjectIdentifier orders = create(308, "orders", ROOT);
		ObjectIdentifier ordersVersion = version(orders, "v1", 101);
		ObjectIdentifier mapping = create(310, "mapping", ROOT);
		ObjectIdentifier mappingVersion = version(mapping, "m1", 401);
		// Linking the mapping content to orders with 1120 gives a MAPPING_MODEL dependency whose
		// destination is the content orders with no version.
		repository.linkSystem(SYSTEM, mapping, orders, (short) 1120);
		ObjectIdentifier releaseVersion = release(ordersVersion);
		ObjectIdentifier release = repository.getContentId(SYSTEM, releaseVersion);

		assertEquals(List.of("CONFIGURATION_MODEL from orders/v1 release/r1", "MAPPING_MODEL from orders/v1 mapping"),
			describe(repository.listDependencies(SYSTEM, ordersVersion)));
		assertEquals(List.of("CONFIGURATION_MODEL to release/r1 orders/v1"), describe(repository.listDependencies(SYSTEM, releaseVersion)));
		assertEquals(List.of("MAPPING_MODEL to mapping/m1 orders"), describe(repository.listDependencies(SYSTEM, mappingVersion)));
		// Only the configuration dependency blocks deleting orders, not the mapping; naming
		// release as the second argument leaves no blocking dependency.
		assertEquals(List.of("CONFIGURATION_MODEL from orders/v1 release/r1"), describe(repository.listDeleteDependencies(SYSTEM, orders)));
		assertEquals(List.of(), describe(repository.listDeleteDependencies(SYSTEM, orders, release)));

		// Without the force flag the delete fails and leaves orders in place; with it the versions
		// go too.
		assertThrows(DeleteDependenciesException.class, () -> repository.delete(SYSTEM, false, orders));
		assertTrue(repository.exists(orders));
		repository.delete(SYSTEM, true, orders);
		assertFalse(repository.exists(ordersVersion));
	}

	// versions and configurations

	@Test
	void versionsOfAContent() throws Exception
	{
		ObjectIdentifier orders = repository.create(SYSTEM, (short) 308, "orders", new AttributeValue[] { new AttributeValue((short) 65, "all orders") }, ROOT);
		ObjectIdentifier v1 = version(orders, "v1", 101);
		ObjectIdentifier v2 = version(orders, "v2", 101);
		// A version reads its content's name through 287 and the content's attribute 65 through
		// 288.
		assertEquals("orders", attribute(v1, 287));
		assertEquals("all orders", attribute(v1, 288));
		// Versions are listed newest first; with none read-only the newest is also the editable
		// one, and v1, the oldest, has no previous version.
		assertEquals(List.of(v2, v1), ids(repository.listVersions(SYSTEM, orders)));
		assertEquals(v2, repository.getLatestVersion(SYSTEM, orders));
		assertEquals(v2, repository.getEditableVersion(SYSTEM, orders));
		assertEquals(v1, repository.getPreviousVersion(SYSTEM, orders, v2));
		assertNull(repository.getPreviousVersion(SYSTEM, orders, v1));

		// With no default set, getDefaultOrLatestVersion falls back to the latest, v2; once v1 is
		// default it returns v1.
		assertNull(repository.getDefaultVersion(SYSTEM, orders));
		assertEquals(v2, repository.getDefaultOrLatestVersion(SYSTEM, orders));
		repository.setDefaultVersion(SYSTEM, v1);
		assertEquals(v1, repository.getDefaultVersion(SYSTEM, orders));
		assertEquals(v1, repository.getDefaultOrLatestVersion(SYSTEM, orders));
		repository.unsetDefaultVersion(SYSTEM, v1);
		assertNull(repository.getDefaultVersion(SYSTEM, orders));

		// The read-only flag is stored, as a fresh instance shows, and getEditableVersion then
		// skips v2 and returns v1.
		repository.setVersionReadOnly(SYSTEM, v2, true);
		assertTrue(TestRepository.start().isVersionReadOnly(SYSTEM, v2));
		assertFalse(repository.isVersionReadOnly(SYSTEM, v1));
		assertEquals(v1, repository.getEditableVersion(SYSTEM, orders));

		// The copy becomes the newest version, keeps the model type of v2 and is not read-only.
		ObjectIdentifier v3 = repository.copyVersion(SYSTEM, v2, "v3", null);
		assertEquals(List.of(v3, v2, v1), ids(repository.listVersions(SYSTEM, orders)));
		assertEquals(101, repository.getModelInfo(SYSTEM, v3).getType());
		assertFalse(repository.isVersionReadOnly(SYSTEM, v3));
		assertThrows(ServiceException.class, () -> repository.createVersion(SYSTEM, create(2, "folder", ROOT), "v", null));
		assertThrows(ServiceException.class, () -> repository.revertVersion(SYSTEM, v1));
	}

	@Test
	void configurationVersionsAreEditedCopiedAndReverted() throws Exception
	{
		ObjectIdentifier orders = create(308, "orders", ROOT);
		ObjectIdentifier ordersVersion = version(orders, "v1", 101);
		ObjectIdentifier r1 = release(ordersVersion);
		ObjectIdentifier release = repository.getContentId(SYSTEM, r1);
		// r1 reports model type 302 though the tests never give it a ModelInfo.
		assertEquals(302, repository.getModelInfo(SYSTEM, r1).getType());
		assertTrue(repository.isEditableVersion(SYSTEM, r1));
		// The same version is editable for SYSTEM but not for USER.
		assertFalse(repository.isEditableVersion(USER, r1));
		assertEquals(List.of(r1), ids(repository.listConfigurations(SYSTEM, ordersVersion)));
		assertEquals(List.of(), ids(repository.listConfigurations(SYSTEM, ordersVersion, version(orders, "v2", 101))));

		repository.setVersionReadOnly(SYSTEM, r1, true);
		assertFalse(repository.isEditableVersion(SYSTEM, r1));
		// A copy of the read-only r1 becomes the configuration's editable version.
		ObjectIdentifier r2 = repository.copyVersion(SYSTEM, r1, "r2", null);
		assertEquals(r2, repository.getEditableVersion(SYSTEM, release));
		// The copy's root is entity 1 of r2 and holds ordersVersion, as r1's root did.
		ObjectIdentifier root2 = new ObjectIdentifier(r2.getObjectId(), 1);
		assertEquals(root2, repository.getInternalContentId(SYSTEM, ordersVersion, r2));
		repository.updateModelInfoRemoveModel(SYSTEM, root2, ordersVersion);
		assertNull(repository.getInternalContentId(SYSTEM, ordersVersion, r2));
		// Reverting to r1 puts back into r2 the model that was removed from it.
		repository.revertVersion(SYSTEM, r1);
		assertEquals(root2, repository.getInternalContentId(SYSTEM, ordersVersion, r2));

		ObjectIdentifier model = create(350, "model", ROOT);
		ObjectIdentifier m1 = repository.createVersion(SYSTEM, model, "m1", null);
		modelRoot(m1);
		repository.setVersionReadOnly(SYSTEM, m1, true);
		// Once this version of a type 350 content is read-only it cannot be made writable again.
		assertThrows(ServiceException.class, () -> repository.setVersionReadOnly(SYSTEM, m1, false));
		assertThrows(AuthorizationException.class, () -> repository.setVersionReadOnly(USER, r2, true));
	}

	// contents and contexts

	@Test
	void contentsAndContextsOfAConfiguration() throws Exception
	{
		ObjectIdentifier orders = create(308, "orders", ROOT);
		ObjectIdentifier ordersVersion = version(orders, "v1", 101);
		ObjectIdentifier r1 = release(ordersVersion);
		ObjectIdentifier release = repository.getContentId(SYSTEM, r1);
		ObjectIdentifier root = new ObjectIdentifier(r1.getObjectId(), 1);
		ObjectIdentifier ordersRoot = new ObjectIdentifier(ordersVersion.getObjectId(), 1);

		assertEquals(orders, repository.getContentId(SYSTEM, ordersVersion));
		assertEquals(orders, repository.getRootContentId(SYSTEM, ordersVersion));
		// Any object inside the version, here entity 7, resolves to the version.
		assertEquals(ordersVersion, repository.getVersionId(SYSTEM, new ObjectIdentifier(ordersVersion.getObjectId(), 7)));
		assertEquals(root, repository.getRootModelId(SYSTEM, r1));
		// A configuration version has content, while a plain content version does not.
		assertTrue(repository.hasContent(SYSTEM, r1));
		assertFalse(repository.hasContent(SYSTEM, ordersVersion));
		// The configuration's content model is its root, and that root's content model is the held
		// version's root.
		assertEquals(root, repository.getContentModelId(SYSTEM, r1));
		assertEquals(ordersRoot, repository.getContentModelId(SYSTEM, root));
		assertEquals(ordersVersion, repository.getRepresentedVersion(SYSTEM, root));
		assertEquals(root, repository.getInternalContentId(SYSTEM, ordersVersion, null));
		// The context lists the configuration root first, then the held model's root, whose parent
		// is the configuration root.
		assertEquals(List.of(root, ordersRoot), Arrays.stream(repository.getContextInfo(SYSTEM, r1, false)).map(ObjectIdentifier::new).collect(Collectors.toList()));
		assertEquals(root, repository.getContextInfo(SYSTEM, r1, false)[1].getParentId());
		assertEquals(ordersVersion, repository.getContextVersionId(SYSTEM, r1, ordersVersion));
		assertEquals(orders, repository.getContextContentId(SYSTEM, r1, ordersVersion));
		assertEquals(ordersVersion, repository.getVersionInContext(SYSTEM, r1, orders));
		// Asking a plain version for the configuration's content gives null.
		assertNull(repository.getVersionInContext(SYSTEM, ordersVersion, release));
		// getInternalContentId refuses the held model's root as its first argument.
		assertThrows(ServiceException.class, () -> repository.getInternalContentId(SYSTEM, ordersRoot, null));
	}

	@Test
	void anEmbeddedContentIsFoundInTheVersionsOfItsContent() throws Exception
	{
		ObjectIdentifier book = create(308, "book", ROOT);
		ObjectIdentifier sheet = create(311, "sheet", book);
		ObjectIdentifier bookVersion = version(book, "b1", 101);
		ObjectIdentifier sheetVersion = version(sheet, "s1", 101);
		// Adding the sheet version to the book version's root makes the book version the context
		// in which sheet is found.
		repository.updateModelInfoAddModel(SYSTEM, new ObjectIdentifier(bookVersion.getObjectId(), 1), sheetVersion);

		assertEquals(sheet, repository.getContentId(SYSTEM, sheetVersion));
		assertEquals(book, repository.getRootContentId(SYSTEM, sheetVersion));
		// The latest version holding sheetVersion is bookVersion, while bookVersion itself is held
		// by none.
		assertEquals(bookVersion, repository.getLatestMultiModelVersion(SYSTEM, sheetVersion));
		assertEquals(sheetVersion, repository.getVersionInContext(SYSTEM, bookVersion, sheet));
		assertEquals(sheet, repository.getContextContentId(SYSTEM, bookVersion, sheetVersion));
		assertNull(repository.getLatestMultiModelVersion(SYSTEM, bookVersion));

		// Attribute 464 set to true at creation makes the version lightweight.
		ObjectIdentifier light = repository.createVersion(SYSTEM, book, "b2", new AttributeValue[] { new AttributeValue((short) 464, "true") });
		assertTrue(repository.isLightweightContent(SYSTEM, light));
		assertFalse(repository.isLightweightContent(SYSTEM, bookVersion));
	}

	// model information

	@Test
	void modelInformationIsKeptAndListed() throws Exception
	{
		ObjectIdentifier orders = create(308, "orders", ROOT);
		ObjectIdentifier v1 = version(orders, "v1", 101);
		ModelInfo other = new ModelInfo(v1);
		other.setType(106);
		// A second ModelInfo for v1 does not replace the first: a restarted instance still reports
		// type 101.
		repository.addModelInfo(SYSTEM, v1, other);
		ObjectIdentifier r1 = repository.createVersion(SYSTEM, create(168, "release", ROOT), "r1", null);
		ObjectIdentifier root = modelRoot(r1);
		repository.createEntity(SYSTEM, root, new DbEntity("orders", new DbType(0, 2)), new DbAttribute[0], null);
		ObjectIdentifier ordersRoot = new ObjectIdentifier(v1.getObjectId(), 1);

		RepositoryImpl restarted = TestRepository.start();
		assertEquals(101, restarted.getModelInfo(SYSTEM, v1).getType());
		// Filtering on type 302 finds only r1's root; with no filter the repository root, the
		// orders root and r1's root are listed in that order.
		assertEquals(List.of(root), ids(restarted.listModels(SYSTEM, new int[] { 302 }, null)));
		assertEquals(List.of(ROOT, ordersRoot, root), ids(restarted.listModels(SYSTEM, null, null)));
		assertEquals(List.of("orders", "release"), Arrays.stream(restarted.listModelContents(SYSTEM, null, null)).map(Entity::getName).sorted().collect(Collectors.toList()));
		// r1 holds two entities, root and orders, and v1 none; the count for the pair is 2.
		assertEquals(2, restarted.getObjectCount(SYSTEM, r1, v1));
		// A content object has no model information of its own.
		assertNull(restarted.getModelInfo(SYSTEM, orders));
		assertThrows(AuthorizationException.class, () -> restarted.addModelInfo(USER, orders, new ModelInfo(orders)));

		// A stitching id and a held model added here are both seen by a fresh instance in r1's
		// context, the stitching ids on the configuration root.
		repository.updateModelInfoAddStitching(SYSTEM, r1, new ObjectIdentifier(-1, 77));
		repository.updateModelInfoAddModel(SYSTEM, root, v1);
		ContextInfo[] context = TestRepository.start().getContextInfo(SYSTEM, r1, false);
		assertEquals(List.of(root, ordersRoot), Arrays.stream(context).map(ObjectIdentifier::new).collect(Collectors.toList()));
		assertEquals(77, context[0].getStitchingIds()[0]);
		repository.updateModelInfoRemoveStitching(SYSTEM, r1, new ObjectIdentifier(-1, 77));
		repository.updateModelInfoRemoveModel(SYSTEM, root, v1);
		// After both are removed the context holds only the configuration root, with no stitching
		// ids, and orders has no delete dependency left.
		context = TestRepository.start().getContextInfo(SYSTEM, r1, false);
		assertEquals(1, context.length);
		assertEquals(0, context[0].getStitchingIds().length);
		assertEquals(List.of(), describe(repository.listDeleteDependencies(SYSTEM, orders)));
	}

	// texts

	@Test
	void textsAreKeptUntilDeleted() throws Exception
	{
		// saveText returns an id for each text, and a fresh instance reads the same text under it.
		int hello = repository.saveText(SYSTEM, "hello");
		int world = repository.saveText(SYSTEM, "world");
		assertEquals("hello", repository.getText(SYSTEM, hello));
		assertEquals("world", TestRepository.start().getText(SYSTEM, world));
		// An id with no text gives an empty string.
		assertEquals("", repository.getText(SYSTEM, world + 1));

		Calendar before = Calendar.getInstance();
		before.add(Calendar.MINUTE, -1);
		// deleteText removes texts older than the given time, so a time a minute back keeps hello
		// and a minute ahead removes both.
		repository.deleteText(SYSTEM, before);
		assertEquals("hello", repository.getText(SYSTEM, hello));
		assertThrows(AuthorizationException.class, () -> repository.deleteText(USER, Calendar.getInstance()));
		Calendar after = Calendar.getInstance();
		after.add(Calendar.MINUTE, 1);
		repository.deleteText(SYSTEM, after);
		assertEquals("", repository.getText(SYSTEM, hello));
		assertEquals("", repository.getText(SYSTEM, world));
	}
}
