/*
 * Drives a RepositoryImpl from TestRepository.startEmpty through custom attribute definitions,
 * attachments of content objects, object lookups by hash and native id, and external viewer URLs.
 * The helpers build the data each test needs: a folder under ROOT, a content whose one version
 * holds the MODEL file, or a content of element type 308 whose version is restored from a backup
 * text written to the test's temp directory. SYSTEM makes every change, while READER stands for a
 * session whose changes the repository must refuse.
 */
package MITI.server.services.repository.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static MITI.server.services.repository.impl.TestRepository.SYSTEM;

import MITI.sdk.MIRModel;
import MITI.sdk.MIRModelReader;
import MITI.sdk.util.HashUtil;
import MITI.server.services.common.AuthorizationException;
import MITI.server.services.common.IllegalNameException;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.attachment.Attachment;
import MITI.server.services.common.attachment.FileAttachment;
import MITI.server.services.common.attachment.Image;
import MITI.server.services.common.external.CustomAttribute;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.external.EntityType;
import MITI.server.services.common.ids.ContentIdentifier;
import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.AttributeValue;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.ContentAttachment;
import MITI.server.services.repository.Repository;
import MITI.server.services.repository.viewers.ExternalViewer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Custom attributes, content attachments, object hashes and external viewers through the repository service. */
class AttributesAttachmentsHashesViewersTest
{
	/**
	 * Session 5 is used only in calls that the tests expect to fail with AuthorizationException.
	 */
	private static final SessionHandle READER = new SessionHandle(5);

	/** A model file: model 1, its package 2 holding the tables 3 (with column 5) and 4; native ids on 3, 4 and 5. */
	private static final String MODEL = "<mir>"
		+ "<object id='1' type='5'><attribute type='174'>Sales</attribute><link type='1015' to='2'/></object>"
		+ "<object id='2' type='9'><attribute type='174'>dbo</attribute><link type='1031' to='3'/><link type='1031' to='4'/></object>"
		+ "<object id='3' type='10'><attribute type='174'>Customer</attribute><attribute type='206'>T-CUST</attribute><link type='1033' to='5'/></object>"
		+ "<object id='4' type='10'><attribute type='174'>Order</attribute><attribute type='206'>T-ORD</attribute></object>"
		+ "<object id='5' type='12'><attribute type='174'>Name</attribute><attribute type='206'>C-NAME</attribute></object>"
		+ "</mir>";

	/**
	 * A harvested Tableau workbook (profile 500) as a model backup: workbook 1, dashboard 2 (its URL
	 * attribute 16, native id "dash-1"), unpublished worksheet 3 with field 4.
	 */
	private static final String TABLEAU = "<Backup><M mt='101' tp='500' bp='500' o='4'/>"
		+ "<E o='1' st='9' et='500000011' bt='500000011' n='Sales'/>"
		+ "<E o='2' st='1' et='500000002' bt='500000002' n='Overview'/>"
		+ "<E o='3' st='1' et='500000013' bt='500000013' n='Sheet 1'/>"
		+ "<E o='4' st='2' et='500000005' bt='500000005' n='Region'/>"
		+ "<A o='2' at='500000016' bt='500000016' p='20' v='views/Sales/Overview'/>"
		+ "<A o='2' st='4' at='500000004' bt='500000004' p='30' v='dash-1'/>"
		+ "<R s='1' d='2' st='1' gt='0' rt='500000001' bt='500000001' p='0'/>"
		+ "<R s='1' d='3' st='1' gt='0' rt='500000001' bt='500000001' p='1'/>"
		+ "<R s='3' d='4' st='1' gt='500000001' rt='500000002' bt='500000002' p='0'/>"
		+ "</Backup>";

	/** A MicroStrategy report model (technical profile 512): report 2 with its URL attribute 42. */
	private static final String MICROSTRATEGY = "<Backup><M mt='101' tp='512' bp='0' o='2'/>"
		+ "<E o='1' st='9' et='512000001' n='Project'/><E o='2' st='1' et='512000002' n='Revenue'/>"
		+ "<A o='2' at='512000042' p='10' v='R 1'/><R s='1' d='2' st='1' gt='0' rt='512000001' p='0'/></Backup>";

	/**
	 * Sorted so the assertions do not depend on the order in which the repository lists
	 * definitions.
	 */
	private static List<String> names(CustomAttribute[] attributes)
	{
		return Arrays.stream(attributes).map(CustomAttribute::getName).sorted().collect(Collectors.toList());
	}

	/**
	 * Builds a definition with id 0 whose scopes are the given entity type ids, each with system
	 * type 0; the definition the repository returns carries the id used later.
	 */
	private static CustomAttribute attribute(String name, int... scopes)
	{
		CustomAttribute a = new CustomAttribute(0);
		a.setName(name);
		for (int scope : scopes)
			a.addScope(new EntityType(scope, 0));
		return a;
	}

	private static ObjectIdentifier folder(RepositoryImpl repository) throws Exception
	{
		// Element type 2 under Repository.ROOT; every other content in these tests is created
		// inside it.
		return repository.create(SYSTEM, (short) 2, "Folder", new AttributeValue[0], Repository.ROOT);
	}

	/** A content of the element type under the folder, with one version whose model is MODEL; the version. */
	private static ObjectIdentifier saved(RepositoryImpl repository, ObjectIdentifier folder, short type, String name) throws Exception
	{
		ObjectIdentifier content = repository.create(SYSTEM, type, name, new AttributeValue[0], folder);
		ObjectIdentifier version = repository.createVersion(SYSTEM, content, "v1", new AttributeValue[0]);
		// MIRModelReader gives the file's objects with the model first, so get(0) is model 1 of
		// MODEL.
		repository.saveModel(SYSTEM, version, (MIRModel) MIRModelReader.read(new ByteArrayInputStream(MODEL.getBytes(StandardCharsets.UTF_8))).get(0), true);
		return version;
	}

	/** A harvestable content under the folder whose viewer template is the bridge's, with one version restored from the backup; the version. */
	private static ObjectIdentifier harvested(RepositoryImpl repository, ObjectIdentifier folder, String name, String bridgeId, String backup, Path dir) throws Exception
	{
		// Attribute 382 carries the bridge id; the viewer test shows that the template is chosen
		// by it, and that the value "Unknown" yields no template.
		ObjectIdentifier content = repository.create(SYSTEM, (short) 308, name, new AttributeValue[] { new AttributeValue((short) 382, bridgeId) }, folder);
		ObjectIdentifier version = repository.createVersion(SYSTEM, content, "v1", new AttributeValue[0]);
		File file = dir.resolve(name + ".bkp").toFile();
		Files.writeString(file.toPath(), backup);
		// restoreVersion reads the backup from a file, so the text is written to the temp
		// directory first.
		repository.restoreVersion(SYSTEM, version, file, new HashMap<ObjectIdentifier, ObjectIdentifier>());
		return version;
	}

	@Test
	void customAttributesAreCreatedReadUpdatedDeletedExportedAndImported(@TempDir Path dir) throws Exception
	{
		RepositoryImpl repository = TestRepository.startEmpty();
		// owner applies to entity types 308 and 350, cost to 350 only; the filtered listing below
		// depends on this split.
		CustomAttribute owner = repository.createCustomAttribute(SYSTEM, attribute("owner", 308, 350));
		CustomAttribute cost = repository.createCustomAttribute(SYSTEM, attribute("cost", 350));
		repository.createSystemCustomAttribute(SYSTEM, "origin", 308);
		// After both calls the listings hold a single "system.origin" and no "origin".
		repository.createSystemCustomAttribute(SYSTEM, "system.origin", 308);
		assertThrows(IllegalNameException.class, () -> repository.createCustomAttribute(SYSTEM, attribute("owner", 308)));
		// A user definition may neither reuse a name nor take a name under the "system." prefix.
		assertThrows(IllegalNameException.class, () -> repository.createCustomAttribute(SYSTEM, attribute("system.x", 308)));
		assertThrows(AuthorizationException.class, () -> repository.createCustomAttribute(READER, attribute("other", 308)));
		// "system.weburl" is listed although no test step creates it, so an empty repository
		// already has it.
		assertEquals(List.of("cost", "owner", "system.origin", "system.weburl"), names(repository.listCustomAttributes(SYSTEM)));
		// Filtering by entity type 308 drops cost, whose only scope is 350.
		assertEquals(List.of("owner", "system.origin", "system.weburl"), names(repository.listCustomAttributes(SYSTEM, 308)));
		assertEquals("cost", repository.getCustomAttribute(SYSTEM, cost.getId()).getName());
		assertEquals(owner.getId(), repository.getCustomAttribute(SYSTEM, "owner").getId());

		CustomAttribute steward = repository.getCustomAttribute(SYSTEM, owner.getId());
		steward.setName("steward");
		// The definition read back is changed and sent back whole; the rename is then found under
		// the new name.
		repository.updateCustomAttribute(SYSTEM, steward);
		CustomAttribute renamed = repository.getCustomAttribute(SYSTEM, "steward");
		renamed.setName("cost");
		// Renaming onto the existing name cost is refused, just like a duplicate create.
		assertThrows(IllegalNameException.class, () -> repository.updateCustomAttribute(SYSTEM, renamed));
		CustomAttribute origin = repository.getCustomAttribute(SYSTEM, "system.origin");
		assertThrows(ServiceException.class, () -> repository.updateCustomAttribute(SYSTEM, origin));
		assertThrows(ServiceException.class, () -> repository.deleteCustomAttribute(SYSTEM, origin.getId()));
		// A system definition can be neither updated nor deleted, and deleting an id with no
		// definition fails rather than doing nothing.
		assertThrows(ServiceException.class, () -> repository.deleteCustomAttribute(SYSTEM, 9999));

		File file = dir.resolve("attributes.xml").toFile();
		// The export runs before cost is deleted, so the file still holds cost and steward; the
		// import below brings cost back.
		repository.exportCustomAttributes(SYSTEM, file);
		repository.deleteCustomAttribute(SYSTEM, cost.getId());
		// Looking up a deleted name gives null, not an exception.
		assertNull(repository.getCustomAttribute(SYSTEM, "cost"));
		assertEquals(List.of("steward", "system.origin", "system.weburl"), names(repository.listCustomAttributes(SYSTEM)));

		// into another repository, twice: it keeps what it has; system attributes are not exported
		RepositoryImpl other = TestRepository.startEmpty();
		other.importCustomAttributes(SYSTEM, file);
		other.importCustomAttributes(SYSTEM, file);
		// The expected list is the state of other after the import, not that of the first
		// repository, which no longer has cost.
		assertEquals(List.of("cost", "steward", "system.weburl"), names(TestRepository.start().listCustomAttributes(SYSTEM)));
		// Scopes come back in the order they were defined: 308, then 350.
		assertEquals(List.of(308, 350), Arrays.stream(other.getCustomAttribute(SYSTEM, "steward").getScopes()).map(EntityType::getId).collect(Collectors.toList()));
	}

	@Test
	void attachmentsOfAContentObjectAreAddedListedRenamedReadAndRemoved(@TempDir Path dir) throws Exception
	{
		RepositoryImpl repository = TestRepository.startEmpty();
		ObjectIdentifier folder = folder(repository);
		ObjectIdentifier version = saved(repository, folder, (short) 350, "Sales");
		// Object 3 of the version's model is the Customer table of MODEL.
		ObjectIdentifier customer = new ObjectIdentifier(version.getObjectId(), 3);
		// Attachments are addressed by the object's content id and hash, taken from
		// getObjectsHash.
		ContentIdentifier object = repository.getObjectsHash(SYSTEM, customer).get(customer);
		File notes = dir.resolve("notes.txt").toFile();
		Files.writeString(notes.toPath(), "hello");

		Attachment first = repository.addContentAttachment(SYSTEM, object, new FileAttachment(new Attachment(0, Attachment.Type.FILE, "notes.txt", "text/plain"), notes));
		Attachment second = repository.addContentAttachment(SYSTEM, object, new FileAttachment(new Attachment(0, Attachment.Type.FILE, "more.txt", "text/csv"), notes));
		Attachment image = repository.addContentAttachment(SYSTEM, object, new Image(new byte[] { 1, 2, 3 }));
		// Ids are counted per attachment type: the two files get 1 and 2, and the first image gets
		// 1 again.
		assertEquals(List.of(1, 2, 1), List.of(first.getId(), second.getId(), image.getId()));
		// Listing by FILE leaves out the image.
		assertEquals(List.of("more.txt", "notes.txt"), repository.listContentAttachments(SYSTEM, object, Attachment.Type.FILE).stream().map(Attachment::getName).sorted().collect(Collectors.toList()));

		first.setName("renamed.txt");
		// The new name travels on the attachment object, and its id picks the stored attachment.
		repository.renameContentAttachment(SYSTEM, object, first);
		Attachment read = repository.getContentAttachment(SYSTEM, object, first.getId(), Attachment.Type.FILE);
		assertEquals("renamed.txt", read.getName());
		// The metadata is the MIME type given when the file was attached, unchanged by the rename.
		assertEquals("text/plain", read.getMetadata());
		assertEquals("hello", Files.readString(read.getFile().toPath()));
		// An image's bytes are also read back through a file.
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(repository.getContentAttachment(SYSTEM, object, image.getId(), Attachment.Type.IMAGE).getFile().toPath()));
		// An id with no attachment gives null.
		assertNull(repository.getContentAttachment(SYSTEM, object, 9, Attachment.Type.FILE));

		repository.removeContentAttachment(SYSTEM, object, second.getId(), Attachment.Type.FILE);
		// Removing an id that does not exist does not throw.
		repository.removeContentAttachment(SYSTEM, object, 9, Attachment.Type.FILE);
		Map<String, Attachment.Type> all = new HashMap<String, Attachment.Type>();
		for (ContentAttachment a : repository.listAllContentAttachments(SYSTEM, object.getContentId()))
			all.put(a.getAttachment().getName(), a.getAttachment().getType());
		// The listing over the whole content shows every type without the removed more.txt; the
		// image, created from bytes only, is named "Preview".
		assertEquals(Map.of("renamed.txt", Attachment.Type.FILE, "Preview", Attachment.Type.IMAGE), all);

		// another object of the content has none; a reader may not attach; a model object is no container
		ObjectIdentifier order = new ObjectIdentifier(version.getObjectId(), 4);
		// Attachments belong to one object hash, so object 4 of the same content lists none.
		assertEquals(0, repository.listContentAttachments(SYSTEM, repository.getObjectsHash(SYSTEM, order).get(order), Attachment.Type.FILE).size());
		assertThrows(AuthorizationException.class, () -> repository.addContentAttachment(READER, object, new Image(new byte[] { 4 })));
		// The identifier pairs a model object id with a valid hash, so only the container is
		// wrong.
		assertThrows(ServiceException.class, () -> repository.listContentAttachments(SYSTEM, new ContentIdentifier(customer, object.getHashId()), Attachment.Type.FILE));
	}

	@Test
	void objectsAreFoundByTheirHashesAndNativeIds(@TempDir Path dir) throws Exception
	{
		RepositoryImpl repository = TestRepository.startEmpty();
		ObjectIdentifier folder = folder(repository);
		ObjectIdentifier version = saved(repository, folder, (short) 350, "Sales");
		ObjectIdentifier customer = new ObjectIdentifier(version.getObjectId(), 3);
		ObjectIdentifier column = new ObjectIdentifier(version.getObjectId(), 5);

		// an editable model hashes its objects by object id
		HashId hash = repository.getObjectHash(SYSTEM, customer);
		// Customer is object 3, so its hash equals HashUtil.hash(3).
		assertArrayEquals(HashUtil.hash(3), hash.getHash());
		assertEquals(customer, repository.getObjectByHash(SYSTEM, version, hash));
		// The same hash also resolves to an entity carrying the table's name.
		assertEquals("Customer", repository.getEntityByHash(SYSTEM, version, hash).getName());
		Map<ObjectIdentifier, ContentIdentifier> hashes = repository.getObjectsHash(SYSTEM, customer, column);
		// The map keeps the order of the identifiers passed in.
		assertEquals(List.of(customer, column), List.copyOf(hashes.keySet()));
		// Each ContentIdentifier names the version's content, not the version itself.
		assertEquals(repository.getContentId(SYSTEM, version), hashes.get(column).getContentId());
		assertArrayEquals(HashUtil.hash(5), hashes.get(column).getHashId().getHash());
		assertEquals(column, repository.getObjectByHash(SYSTEM, version, hashes.get(column)));
		// No object has id 99, so its hash finds nothing and gives null.
		assertNull(repository.getObjectByHash(SYSTEM, version, new HashId(HashId.HashType.OBJECT_ID, HashUtil.hash(99))));

		// native ids: a data mapping keeps them (a physical data model does not)
		ObjectIdentifier mapping = saved(repository, folder, (short) 310, "Mapping");
		// T-ORD is attribute 206 of object 4 in MODEL, so the lookup returns object 4 of the
		// mapping version.
		assertEquals(new ObjectIdentifier(mapping.getObjectId(), 4), repository.getObjectByNativeId(SYSTEM, mapping, "T-ORD"));
		assertNull(repository.getObjectByNativeId(SYSTEM, mapping, "T-NONE"));
		// The same native id in the type 350 version is not found.
		assertNull(repository.getObjectByNativeId(SYSTEM, version, "T-ORD"));
		// a content of no version in the context
		assertNull(repository.getObjectByHash(SYSTEM, mapping, hashes.get(column)));

		// a harvested model hashes its objects by native id, else by technical path
		ObjectIdentifier workbook = harvested(repository, folder, "Workbook", "Tableau", TABLEAU, dir);
		ObjectIdentifier dashboard = new ObjectIdentifier(workbook.getObjectId(), 2);
		ObjectIdentifier sheet = new ObjectIdentifier(workbook.getObjectId(), 3);
		// The dashboard's attribute with system type 4 holds dash-1, so its hash is
		// HashUtil.hash("dash-1").
		assertArrayEquals(HashUtil.hash("dash-1"), repository.getObjectHash(SYSTEM, dashboard).getHash());
		assertEquals(dashboard, repository.getObjectByNativeId(SYSTEM, workbook, "dash-1"));
		// The sheet has no native id; getEntityByHash with its hash still returns an entity whose
		// id is the sheet.
		assertEquals(sheet, repository.getEntityByHash(SYSTEM, workbook, repository.getObjectHash(SYSTEM, sheet)).getId());
	}

	@Test
	void externalViewersComeFromTheBridgeTemplatesAndGiveTheObjectsUrls(@TempDir Path dir) throws Exception
	{
		RepositoryImpl repository = TestRepository.startEmpty();
		ObjectIdentifier folder = folder(repository);
		ObjectIdentifier workbook = harvested(repository, folder, "Workbook", "Tableau", TABLEAU, dir);
		ObjectIdentifier reports = harvested(repository, folder, "Reports", "MicroStrategy", MICROSTRATEGY, dir);
		// Viewer templates and viewers are kept per content, so the version ids are turned into
		// content ids.
		ObjectIdentifier tableau = repository.getContentId(SYSTEM, workbook);
		ObjectIdentifier microStrategy = repository.getContentId(SYSTEM, reports);
		ObjectIdentifier dashboard = new ObjectIdentifier(workbook.getObjectId(), 2);

		ExternalViewer template = repository.getExternalViewerTemplate(SYSTEM, tableau);
		assertEquals("Tableau", template.getDisplayName());
		assertEquals("http://localhost/", template.getUrl());
		assertEquals("MicroStrategy", repository.getExternalViewerTemplate(SYSTEM, microStrategy).getBridgeId());
		assertNull(repository.getExternalViewer(SYSTEM, tableau));
		// Before setExternalViewer the content has no viewer, so no object gets a URL even though
		// a template exists.
		assertNull(repository.getViewerUrl(SYSTEM, workbook, dashboard));

		repository.setExternalViewer(SYSTEM, tableau, "http://tableau.example/");
		repository.setExternalViewer(SYSTEM, microStrategy, "http://reports.example/report?id=");
		assertEquals("http://tableau.example/", repository.getExternalViewer(SYSTEM, tableau).getUrl());
		// The dashboard's attribute 500000016 holds views/Sales/Overview; with the default
		// parameters "${value}" it is URL-encoded, each slash becoming %2F, and appended to the
		// viewer URL.
		assertEquals("http://tableau.example/views%2FSales%2FOverview", repository.getViewerUrl(SYSTEM, workbook, dashboard));
		// Report 2's attribute holds "R 1"; URLEncoder turns the space into +, and the result is
		// appended after id=.
		assertEquals("http://reports.example/report?id=R+1", repository.getViewerUrl(SYSTEM, reports, new ObjectIdentifier(reports.getObjectId(), 2)));
		assertTrue(repository.hasViewerUrl(SYSTEM, workbook, repository.getBusinessEntity(SYSTEM, dashboard, null)));
		// Field 4 carries no URL attribute, so it has no viewer URL while the dashboard does.
		assertFalse(repository.hasViewerUrl(SYSTEM, workbook, repository.getBusinessEntity(SYSTEM, new ObjectIdentifier(workbook.getObjectId(), 4), null)));
		// A repository from TestRepository.start() also sees the viewer that was set.
		assertEquals("Tableau", TestRepository.start().getExternalViewer(SYSTEM, tableau).getBridgeId());

		// a content of no known template has none; a reader may not set a viewer
		ObjectIdentifier other = repository.create(SYSTEM, (short) 308, "Other", new AttributeValue[] { new AttributeValue((short) 382, "Unknown") }, folder);
		repository.setExternalViewer(SYSTEM, other, "http://other.example/");
		// The value "Unknown" names no bridge template, and setting a URL there does not create a
		// viewer either.
		assertNull(repository.getExternalViewerTemplate(SYSTEM, other));
		assertNull(repository.getExternalViewer(SYSTEM, other));
		assertThrows(AuthorizationException.class, () -> repository.setExternalViewer(READER, tableau, "http://elsewhere.example/"));
		// The refused call left the stored URL as it was.
		assertEquals("http://tableau.example/", repository.getExternalViewer(SYSTEM, tableau).getUrl());
	}
}
