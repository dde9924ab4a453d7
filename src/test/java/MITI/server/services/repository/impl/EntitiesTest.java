/*
 * Exercises RepositoryImpl's entity API through the services of TestRepository. Before each test
 * the repository is emptied and a folder, a content and a version are created. The SALES XML is
 * then read and saved into that version, so every test starts from the same physical data model.
 * Tests read that model through the business, technical, system, repository, data-packaging and
 * lineage views, and check that the views agree on names, types, parents and paths. Other tests
 * build their own contents (glossaries from the glossary helper, a mapping, a harvested file) to
 * cover editing, merging, connections, saveContent and refused calls. Identifiers into the saved
 * model come from id(), which pairs an XML object id with the root model id read after the save.
 */
package MITI.server.services.repository.impl;

import static MITI.server.services.repository.impl.TestRepository.SYSTEM;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MITI.bridges.profiles.ProfileIds;
import MITI.sdk.MIRModel;
import MITI.sdk.MIRModelReader;
import MITI.sdk.profiles.impl.MIRProfileId;
import MITI.sdk.util.HashUtil;
import MITI.server.services.Services;
import MITI.server.services.common.AuthorizationException;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.external.Attribute;
import MITI.server.services.common.external.AttributeSystemType;
import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.external.EntityType;
import MITI.server.services.common.external.Relationship;
import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.AttributeValue;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.connection.Stitching;
import MITI.server.services.connection.internal.ConnectionInternal;
import MITI.server.services.connection.internal.LineageLink;
import MITI.server.services.repository.Connection;
import MITI.server.services.repository.ContentRelationship;
import MITI.server.services.repository.LineageEntity;
import MITI.server.services.repository.Repository;
import MITI.server.services.repository.database.DbAttribute;
import MITI.server.services.repository.database.DbEntity;
import MITI.server.services.repository.database.DbRelationship;
import MITI.server.services.repository.database.DbType;
import MITI.server.services.repository.impl.database.TestDatabase;
import MITI.util.database.MIRDataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Business, technical, system and repository entities, data packaging, lineage, editing and
 * connections, on a physical data model saved with saveModel (profile 102) and on editable
 * glossaries and data mappings.
 */
class EntitiesTest
{
	private static final int PDM = ProfileIds.META_INTEGRATION__PHYSICAL_DATA_MODEL;
	/**
	 * Entity type ids of the physical data model profile, each composed from the profile id and a
	 * local number by MIRProfileId.getId.
	 */
	private static final int SCHEMA = MIRProfileId.getId(PDM, 2), TABLE = MIRProfileId.getId(PDM, 3), COLUMN = MIRProfileId.getId(PDM, 4);
	/**
	 * These use the same composition for an attribute type and a relationship type. PHYSICAL_NAME
	 * therefore has the same numeric value as SCHEMA, but it is only ever used where an attribute
	 * type is expected.
	 */
	private static final int PHYSICAL_NAME = MIRProfileId.getId(PDM, 2), COLUMNS = MIRProfileId.getId(PDM, 5);
	/**
	 * Business data model profile types. Only the harvested-file test uses them, to tell its
	 * tables from its table entities.
	 */
	private static final int BDM_TABLE = MIRProfileId.getId(ProfileIds.META_INTEGRATION__BUSINESS_DATA_MODEL, 13);
	private static final int BDM_TABLE_ENTITY = MIRProfileId.getId(ProfileIds.META_INTEGRATION__BUSINESS_DATA_MODEL, 14);
	/**
	 * Passed as the attribute to load. businessEntities reads it back through
	 * getStringValue(NAME), which yields the table names.
	 */
	private static final AttributeType NAME = new AttributeType(0, 1);

	/** Schema dbo: Customer (Id, Name, key on Id, user-defined Rank) and Order (Id, CustomerId, foreign key). */
	private static final String SALES = """
		<mir>
		  <object id="1" type="5"><attribute type="174">Sales</attribute>
		    <link type="177" to="2"/><link type="1015" to="3"/><link type="1017" to="20"/><link type="1017" to="21"/><link type="1023" to="30"/></object>
		  <object id="2" type="22"/>
		  <object id="3" type="9"><attribute type="174">dbo</attribute><link type="1031" to="4"/><link type="1031" to="7"/></object>
		  <object id="4" type="10"><attribute type="174">Customer</attribute><attribute type="106">CUSTOMER</attribute>
		    <link type="1033" to="5"/><link type="1033" to="6"/><link type="1035" to="10"/></object>
		  <object id="5" type="12"><attribute type="174">Id</attribute><attribute type="106">CUST_ID</attribute><link type="114" to="20"/></object>
		  <object id="6" type="12"><attribute type="174">Name</attribute><link type="114" to="21"/></object>
		  <object id="7" type="10"><attribute type="174">Order</attribute><link type="1033" to="8"/><link type="1033" to="9"/><link type="1038" to="11"/></object>
		  <object id="8" type="12"><attribute type="174">Id</attribute><link type="114" to="20"/></object>
		  <object id="9" type="12"><attribute type="174">CustomerId</attribute><link type="114" to="20"/></object>
		  <object id="10" type="15"><attribute type="174">PK_CUSTOMER</attribute><link type="1060" to="5"/></object>
		  <object id="11" type="16"><attribute type="174">FK_ORDER_CUSTOMER</attribute><link type="1040" to="10"/><link type="1042" to="9"/></object>
		  <object id="20" type="13"><attribute type="174">INTEGER</attribute><attribute type="165">SQL_INTEGER</attribute><attribute type="56">INT</attribute></object>
		  <object id="21" type="13"><attribute type="174">VARCHAR</attribute><attribute type="165">SQL_VARCHAR</attribute></object>
		  <object id="30" type="24"><attribute type="325">10</attribute><link type="1025" to="41"/></object>
		  <object id="41" type="70"><attribute type="174">Rank</attribute><attribute type="328">SQL_INTEGER</attribute><link type="1027" to="42"/></object>
		  <object id="42" type="23"><attribute type="324">1</attribute><link type="1029" to="4"/></object>
		</mir>""";

	private Services services;
	private RepositoryImpl repository;
	/**
	 * All of these are set in saveSalesModel. The last four hold the XML object ids 3, 4, 5 and 7
	 * within the saved model.
	 */
	private ObjectIdentifier folder, content, version, root, dbo, customer, customerId, order;

	@BeforeEach
	void saveSalesModel() throws Exception
	{
		// Emptied first, so contents created by earlier tests cannot show up in listings or in
		// generated names such as Sales_1.
		TestRepository.empty();
		services = TestRepository.services();
		repository = (RepositoryImpl) services.getRepository();
		// A folder (type 2) under the root, a content of type 350 inside it, and that content's
		// version v1. saveModel writes the model into the version.
		folder = repository.create(SYSTEM, (short) 2, "Models", new AttributeValue[0], Repository.ROOT);
		content = repository.create(SYSTEM, (short) 350, "Sales", new AttributeValue[0], folder);
		version = repository.createVersion(SYSTEM, content, "v1", new AttributeValue[0]);
		// Reads the XML as UTF-8 bytes and keeps the first model of the result.
		MIRModel model = (MIRModel) MIRModelReader.read(new ByteArrayInputStream(SALES.getBytes(StandardCharsets.UTF_8))).get(0);
		repository.saveModel(SYSTEM, version, model, true);
		// The model id is only known after the save. id() depends on root, so the four assignments
		// below must follow this call.
		root = repository.getRootModelId(SYSTEM, version);
		dbo = id(3);
		customer = id(4);
		customerId = id(5);
		order = id(7);
	}

	/**
	 * Keeps the XML object id and takes the model id of the saved model. The parent and path
	 * assertions pass only because the save keeps those object ids.
	 */
	private ObjectIdentifier id(int objectId)
	{
		return new ObjectIdentifier(root.getModelId(), objectId);
	}

	/** The names in order (of a path, or of relationships, which come by position). */
	private static List<String> names(Entity... entities)
	{
		return Arrays.stream(entities).map(Entity::getName).collect(Collectors.toList());
	}

	/** The names sorted, for lists in no given order. */
	private static List<String> sorted(Entity... entities)
	{
		return Arrays.stream(entities).map(Entity::getName).sorted().collect(Collectors.toList());
	}

	/**
	 * Maps each relationship to the name of its target entity, in the order returned.
	 */
	private static List<String> names(Relationship... relationships)
	{
		return Arrays.stream(relationships).map(r -> r.getEntity().getName()).collect(Collectors.toList());
	}

	/**
	 * Matches on the attribute type's display name, not its id, and returns the first match. It
	 * returns null when nothing matches, so a wrong display name shows up as a null mismatch.
	 */
	private static String value(Iterable<Attribute> attributes, String displayName)
	{
		for (Attribute attribute : attributes)
			if (displayName.equals(attribute.getType().getDisplayName()))
				return attribute.getValue();
		return null;
	}

	@Test
	void businessEntities() throws Exception
	{
		// Filters to the TABLE type and loads only NAME. The result order is not fixed, hence
		// sorted.
		Entity[] tables = repository.listBusinessEntities(SYSTEM, root, new int[] { TABLE }, new AttributeType[] { NAME });
		assertEquals(List.of("Customer", "Order"), sorted(tables));
		// Both tables have the same type, so checking tables[0] holds whichever comes first.
		assertEquals(TABLE, tables[0].getEntityType().getId());
		assertEquals(List.of("Customer", "Order"), Arrays.stream(repository.getBusinessEntities(SYSTEM, new ObjectIdentifier[] { customer, order }, new AttributeType[] { NAME }))
			.map(e -> e.getStringValue(NAME)).sorted().collect(Collectors.toList()));
		assertEquals("Customer", repository.getBusinessEntity(SYSTEM, customer, null).getName());
		assertEquals(dbo, repository.getParentBusinessEntity(SYSTEM, customer).getId());
		assertEquals("CUSTOMER", repository.getBusinessAttribute(SYSTEM, customer, PHYSICAL_NAME).getValue());
		assertEquals("1", value(repository.listBusinessAttributes(SYSTEM, customer, false), "Rank"));
		// Business relationships of Customer are just its two columns, in XML order. The key
		// PK_CUSTOMER is not included, unlike in the technical view.
		assertEquals(List.of("Id", "Name"), names(repository.listBusinessRelationships(SYSTEM, customer, null)));

		EntityType[] groups = repository.listBusinessGroups(SYSTEM, customer);
		assertEquals("Columns", groups[0].getDisplayName());
		assertEquals(List.of("Id", "Name"), names(repository.listBusinessGroupRelationships(SYSTEM, customer, groups[0], new AttributeType[] { NAME })));
		// The overload with a trailing false returns the same columns as Name then Id, the reverse
		// of the XML order.
		assertEquals(List.of("Name", "Id"), names(repository.listBusinessGroupRelationships(SYSTEM, customer, groups[0], null, false)));
		// A group of EntityType(0, 0) counts both tables of schema dbo.
		assertEquals(2, repository.countBusinessGroupRelationships(SYSTEM, dbo, new EntityType(0, 0)));
		// The object ids come in XML order, Customer before Order.
		assertEquals(List.of(customer, order), List.copyOf(repository.listBusinessGroupRelationshipObjIds(SYSTEM, dbo, new EntityType(0, 0))));

		// The path runs from the model (named Sales) down to the column.
		Entity[] path = repository.getBusinessEntityPath(SYSTEM, root, customerId, true);
		assertEquals(List.of("Sales", "dbo", "Customer", "Id"), names(path));
		// Feeding that path back resolves to the same column.
		assertEquals(customerId, repository.getBusinessEntityByPath(SYSTEM, root, path).getId());
		assertEquals(List.of("Sales", "dbo", "Customer", "Id"), names(repository.listBusinessEntityContexts(SYSTEM, root, customerId, true)[0].getEntities()));
		// Deleting Customer would take its Id column with it.
		assertTrue(repository.listBusinessEntityDeleteDependencies(SYSTEM, customer, null).stream().anyMatch(d -> d.getDstId().equals(customerId)));
		assertEquals(5, repository.getPropertyType(SYSTEM, root, tables[0].getEntityType(), new AttributeType(PHYSICAL_NAME, 2)));
	}

	@Test
	void technicalEntities() throws Exception
	{
		// Four columns; "Id" appears twice, once from Customer and once from Order.
		assertEquals(List.of("CustomerId", "Id", "Id", "Name"), sorted(repository.listTechnicalEntities(SYSTEM, root, new int[] { COLUMN }, null)));
		assertEquals(COLUMN, repository.getTechnicalEntity(SYSTEM, customerId, null).getEntityType().getId());
		assertEquals(List.of("Customer", "Order"), sorted(repository.getTechnicalEntities(SYSTEM, new ObjectIdentifier[] { customer, order }, null)));
		assertEquals(customer, repository.getParentTechnicalEntity(SYSTEM, customerId).getId());
		// The Id column's physical name from the XML, found by the display name "Physical Name".
		assertEquals("CUST_ID", value(repository.listTechnicalAttributes(SYSTEM, customerId), "Physical Name"));
		assertEquals("CUSTOMER", repository.getTechnicalAttribute(SYSTEM, customer, PHYSICAL_NAME).getValue());
		Relationship[] relationships = repository.listTechnicalRelationships(SYSTEM, customer, null);
		// Technical relationships add the primary key PK_CUSTOMER after the two columns.
		assertEquals(List.of("Id", "Name", "PK_CUSTOMER"), names(relationships));
		assertEquals(COLUMNS, relationships[0].getRelationshipType().getId());
		assertEquals(List.of("Id", "Name", "PK_CUSTOMER"), names(repository.listAllTechnicalRelationships(SYSTEM, customer, null)));
		assertEquals(List.of("Id", "Name", "PK_CUSTOMER"), names(repository.listTechnicalGroupRelationships(SYSTEM, customer, 0, null)));
		// Related entities reach both up (the schema dbo) and down (a column, the key), so only
		// containment is checked.
		assertTrue(sorted(repository.listRelatedTechnicalEntities(SYSTEM, customer, null)).containsAll(List.of("dbo", "Id", "PK_CUSTOMER")));
		// Filtering by COLUMN leaves just Customer's two columns.
		assertEquals(List.of("Id", "Name"), sorted(repository.listRelatedTechnicalEntities(SYSTEM, customer, new int[] { COLUMN })));

		Entity[] path = repository.getTechnicalEntityPath(SYSTEM, customerId);
		assertEquals(List.of("Sales", "dbo", "Customer", "Id"), names(path));
		// The second path element is the schema, with the profile's SCHEMA type.
		assertEquals(SCHEMA, path[1].getEntityType().getId());
		// The overload that also takes the root model gives the same path.
		assertEquals(names(path), names(repository.getTechnicalEntityPath(SYSTEM, root, customerId)));
		assertEquals(customerId, repository.getTechnicalEntityByPath(SYSTEM, root, path).getId());
		// Renaming the last path element makes the lookup return null rather than throw.
		path[3].setName("Nothing");
		assertNull(repository.getTechnicalEntityByPath(SYSTEM, root, path));
	}

	@Test
	void systemEntities() throws Exception
	{
		// System type 1 matches both tables.
		assertEquals(List.of("Customer", "Order"), sorted(repository.listSystemEntities(SYSTEM, root, new int[] { 1 }, null)));
		// The Id column has no data type of its own; the value SQL_INTEGER comes from the INTEGER
		// type object it links to.
		assertEquals("SQL_INTEGER", value(repository.listSystemAttributes(SYSTEM, customerId), "Data Type"));
		// System attribute 11 reads that type object's other value, INT.
		assertEquals("INT", repository.getSystemAttribute(SYSTEM, customerId, 11).getValue());
		// a repository object's name (174) has system type 1
		assertEquals("Sales", repository.getSystemAttribute(SYSTEM, content, 1).getValue());
		// All three system relationship listings, given the same type filters, return the same two
		// columns.
		assertEquals(List.of("Id", "Name"), names(repository.listSystemRelationships(SYSTEM, customer, new int[] { 1 }, new int[] { 2 }, null)));
		assertEquals(List.of("Id", "Name"), names(repository.listSystemTechnicalRelationships(SYSTEM, customer, new int[] { 1 }, new int[] { 2 }, null)));
		assertEquals(List.of("Id", "Name"), names(repository.listSystemBusinessRelationships(SYSTEM, customer, new int[] { 1 }, new int[] { 2 }, null)));
	}

	@Test
	void repositoryEntities() throws Exception
	{
		// The content keeps the type 350 it was created with.
		assertEquals(350, repository.getMirEntity(SYSTEM, content, null).getEntityType().getId());
		AttributeType name = AttributeSystemType.get(1);
		// Loads the name through AttributeSystemType.get(1) and reads it back with the same type.
		assertEquals("Sales", repository.getMirEntity(SYSTEM, content, new AttributeType[] { name }).getStringValue(name));
		assertEquals(List.of("Models", "Sales"), sorted(repository.getMirEntities(SYSTEM, new ObjectIdentifier[] { folder, content }, null)));
		assertEquals(List.of("Sales"), names(repository.listMirEntities(SYSTEM, folder, new int[] { 350 }, null)));
		assertEquals(folder, repository.getParentMirEntity(SYSTEM, content).getId());
		// Under attribute 287 the version reports the name of its content, Sales, while its own
		// Name (checked next) is v1.
		assertEquals("Sales", repository.getMirAttribute(SYSTEM, version, 287).getValue());
		assertEquals("v1", value(repository.listMirAttributes(SYSTEM, version), "Name"));
		// No UDP is set yet, so null comes back.
		assertNull(repository.getMirUdp(SYSTEM, content, "system.weburl"));
		repository.set(SYSTEM, content, new AttributeValue[] { new AttributeValue("system.weburl", "http://viewer/{id}") });
		assertEquals("http://viewer/{id}", repository.getMirUdp(SYSTEM, content, "system.weburl").getValue());
		// The same value is also readable as system attribute 14.
		assertEquals("http://viewer/{id}", repository.getSystemAttribute(SYSTEM, content, 14).getValue());
		// Session 5, the session mistakesAreRefused uses as reader, also lists the content under
		// the folder through relationship type 893.
		assertEquals(List.of("Sales"), names(repository.listMirRelationships(new SessionHandle(5), folder, new int[] { 893 }, null)));
		// For a repository object the technical path starts at the repository root, named
		// "Repository".
		Entity[] path = repository.getTechnicalEntityPath(SYSTEM, content);
		assertEquals(List.of("Repository", "Models", "Sales"), names(path));
		assertEquals(content, repository.getMirEntityByPath(SYSTEM, Repository.ROOT, path).getId());
	}

	@Test
	void dataPackagingAndLineage() throws Exception
	{
		// Customer's packaging entities are its columns; the key does not appear.
		assertEquals(List.of("Id", "Name"), sorted(repository.listDataPackagingEntities(SYSTEM, customer, null, null, null)));
		assertEquals(List.of("Id", "Name"), sorted(repository.listDataPackagingBusinessEntities(SYSTEM, customer, new int[] { 7 }, new int[] { 2 }, null)));
		// The recursive listing holds both tables and all four columns, but not the schema or the
		// keys.
		assertEquals(List.of("Customer", "CustomerId", "Id", "Id", "Name", "Order"), sorted(repository.listDataPackagingRecursiveEntities(SYSTEM, root, null)));
		assertEquals(customer, repository.getParentDataPackagingEntity(SYSTEM, customerId).getId());
		Entity[] path = repository.getDataPackagingEntityPath(SYSTEM, customerId);
		// Unlike the technical path, this path leaves out the schema dbo.
		assertEquals(List.of("Sales", "Customer", "Id"), names(path));
		assertEquals(customerId, repository.getDataPackagingEntityByPath(SYSTEM, root, path).getId());
		LineageEntity[] columns = repository.listLineageEntities(SYSTEM, customer, new int[] { 7 }, null);
		assertEquals(List.of("Id", "Name"), sorted(columns));
		// A plain column carries no lineage flags.
		assertEquals(0, columns[0].getFlags());
	}

	/** A glossary version's model with two terms; returns the model, the terms. */
	private ObjectIdentifier[] glossary(String versionName) throws Exception
	{
		// Content type 199, named after the version so that a test can create two glossaries in
		// the same folder.
		ObjectIdentifier glossary = repository.create(SYSTEM, (short) 199, "Terms " + versionName, new AttributeValue[0], folder);
		ObjectIdentifier glossaryVersion = repository.createVersion(SYSTEM, glossary, versionName, new AttributeValue[0]);
		ObjectIdentifier model = repository.createEntity(SYSTEM, glossaryVersion, new DbEntity("Terms", new DbType(199, 9)), new DbAttribute[0], null);
		// Terms have entity and business type 1001 and are held by a contains relationship of type
		// 3001. The model entity itself is created with DbType(199, 9).
		DbType term = new DbType(1001, 1);
		term.setBusinessType(1001);
		DbType contains = new DbType(3001, 1);
		contains.setBusinessType(3001);
		// The term gets system attribute 1 (its name) and attribute 2001 (the text "A buyer").
		ObjectIdentifier customerTerm = repository.createEntity(SYSTEM, model, new DbEntity("Customer", term),
			new DbAttribute[] { new DbAttribute(new DbType(null, 1), 1, "Customer"), new DbAttribute(new DbType(2001, null), 2, "A buyer") },
			new DbRelationship[] { new DbRelationship(contains, 0, null) });
		// Unlike Customer, this term's relationship carries the byte 7. It is the one term listed
		// among the model's lineage entities in editingEntities.
		ObjectIdentifier clientTerm = repository.createEntity(SYSTEM, model, new DbEntity("Client", term), new DbAttribute[0],
			new DbRelationship[] { new DbRelationship(contains, 0, (byte) 7) });
		// Returns, in order, the glossary content, its model, the Customer term and the Client
		// term.
		return new ObjectIdentifier[] { glossary, model, customerTerm, clientTerm };
	}

	@Test
	void editingEntities() throws Exception
	{
		ObjectIdentifier[] dev = glossary("dev");
		ObjectIdentifier model = dev[1], customerTerm = dev[2], clientTerm = dev[3];
		assertEquals(List.of("Client", "Customer"), sorted(repository.listBusinessEntities(SYSTEM, model, new int[] { 1001 }, null)));
		assertEquals(List.of("Client"), names(repository.listLineageEntities(SYSTEM, model, null, null)));

		// A see-also link of type 3002 with byte 7 and 256. The 256 comes back as the lineage
		// entity's flags.
		DbRelationship seeAlso = new DbRelationship(new DbType(3002, 0), 0, (byte) 7, 256);
		repository.linkEntities(SYSTEM, customerTerm, new DbRelationship[] { seeAlso }, clientTerm);
		assertEquals(List.of("Client"), names(repository.listAllTechnicalRelationships(SYSTEM, customerTerm, null)));
		assertEquals(256, repository.listLineageEntities(SYSTEM, customerTerm, null, null)[0].getFlags());
		// Unlinking with the same relationship removes it from both the technical and the lineage
		// listings.
		repository.unlinkEntities(SYSTEM, customerTerm, new DbRelationship[] { seeAlso }, clientTerm);
		assertEquals(0, repository.listAllTechnicalRelationships(SYSTEM, customerTerm, null).length);
		assertEquals(0, repository.listLineageEntities(SYSTEM, customerTerm, null, null).length);

		// With system type 1 the attribute renames the entity; the next call, with type 2001,
		// replaces the "A buyer" text.
		repository.setAttribute(SYSTEM, repository.getTechnicalEntity(SYSTEM, customerTerm, null), new DbAttribute(new DbType(null, 1), 0, "Customers"));
		repository.setAttribute(SYSTEM, repository.getTechnicalEntity(SYSTEM, customerTerm, null), new DbAttribute(new DbType(2001, null), 0, "Buyers"));
		assertEquals("Customers", repository.getTechnicalEntity(SYSTEM, customerTerm, null).getName());
		assertEquals("Buyers", repository.getTechnicalAttribute(SYSTEM, customerTerm, 2001).getValue());

		// Content attributes and content relationships are keyed by object hash. noteHash is built
		// from the number 99 to serve as the relationship's own key.
		HashId termHash = repository.getObjectHash(SYSTEM, customerTerm), noteHash = new HashId(HashId.HashType.OBJECT_ID, HashUtil.hash(99));
		repository.setContentAttribute(SYSTEM, dev[0], termHash, new DbAttribute(new DbType(null, 22), 0, "reviewed"));
		assertEquals("reviewed", repository.listContentAttributes(SYSTEM, dev[0], termHash, new AttributeType(0, 22)).iterator().next().getValue());
		// The relationship is found by its source termHash, but updated and deleted by noteHash.
		repository.createContentRelationship(SYSTEM, dev[0], noteHash, termHash, 5, content, termHash, "see");
		repository.updateContentRelationship(SYSTEM, dev[0], noteHash, 5, "see also");
		ContentRelationship relationship = repository.listContentRelationships(SYSTEM, dev[0], termHash, 5).iterator().next();
		assertEquals("see also", relationship.getValue());
		assertEquals(content, relationship.getDstContentId());
		repository.deleteContentRelationship(SYSTEM, dev[0], noteHash, 5);
		assertTrue(repository.listContentRelationships(SYSTEM, dev[0], termHash, 5).isEmpty());

		// Deleting Client returns just its own id; Customer, now named Customers, remains.
		assertArrayEquals(new ObjectIdentifier[] { clientTerm }, repository.deleteEntity(SYSTEM, clientTerm, null));
		assertEquals(List.of("Customers"), names(repository.listTechnicalEntities(SYSTEM, model, new int[] { 1001 }, null)));

		// a lineage link that only the published model has goes with the merge
		DbType group = new DbType(1001, 1), contains = new DbType(3001, 1);
		// Entity type 1001, but business type 1002. The last assertion of the test reads this
		// business type back.
		group.setBusinessType(1002);
		contains.setBusinessType(3001);
		ObjectIdentifier published = glossary("pub")[1];
		// An identifier built from the published model id and the dev term's object id. Both
		// glossaries are created the same way, so it names the published copy of Customer.
		ObjectIdentifier merged = new ObjectIdentifier(published.getModelId(), customerTerm.getObjectId());
		// Adds a child with relationship byte 1 under the published copy only, giving the
		// published model a lineage link the dev term lacks.
		repository.createEntity(SYSTEM, merged, new DbEntity("Buyer", group), new DbAttribute[0], new DbRelationship[] { new DbRelationship(contains, 0, (byte) 1) });
		repository.mergeEntity(SYSTEM, customerTerm, published);
		// Counts the published model's rows of mir_lineage_link directly, on the database named by
		// REPOSITORY_DB_URL; none may remain after the merge.
		assertEquals(0, TestDatabase.count(new MIRDataSource(System.getenv("REPOSITORY_DB_URL")), "mir_lineage_link", "model_id=" + published.getModelId()));
		// The rename and the 2001 value made on the dev term reach the published copy.
		assertEquals("Customers", repository.getTechnicalEntity(SYSTEM, merged, null).getName());
		assertEquals("Buyers", repository.getTechnicalAttribute(SYSTEM, merged, 2001).getValue());

		// a parent business entity comes with its business type
		ObjectIdentifier people = repository.createEntity(SYSTEM, model, new DbEntity("People", group), new DbAttribute[0], new DbRelationship[] { new DbRelationship(contains, 0, null) });
		ObjectIdentifier person = repository.createEntity(SYSTEM, people, new DbEntity("Person", group), new DbAttribute[0], new DbRelationship[] { new DbRelationship(contains, 0, null) });
		// The parent comes back with type 1002, its business type, rather than its entity type
		// 1001.
		assertEquals(1002, repository.getParentBusinessEntity(SYSTEM, person).getEntityType().getId());
	}

	@Test
	void connections() throws Exception
	{
		// Cast to ConnectionInternal to reach addStitching and getStitchingLinks.
		ConnectionInternal lineage = (ConnectionInternal) services.getConnection();
		ObjectIdentifier mapping = repository.create(SYSTEM, (short) 310, "Mapping", new AttributeValue[0], folder);
		ObjectIdentifier mappingVersion = repository.createVersion(SYSTEM, mapping, "m1", new AttributeValue[0]);
		ObjectIdentifier model = repository.createEntity(SYSTEM, mappingVersion, new DbEntity("Mapping", new DbType(310, 9)), new DbAttribute[0], null);
		// A source connection from the mapping model to the Sales content. A second source to the
		// same content is refused, but a target to it is accepted.
		ObjectIdentifier source = repository.createConnection(SYSTEM, model, content, 1, true);
		assertThrows(ServiceException.class, () -> repository.createConnection(SYSTEM, model, content, 1, true));
		ObjectIdentifier target = repository.createConnection(SYSTEM, model, content, 1, false);
		// Sorted by name, since listConnections gives no order. The target's name gets the suffix
		// _1 to stay apart from the source's.
		List<Connection> connections = repository.listConnections(SYSTEM, model).stream().sorted((a, b) -> a.getName().compareTo(b.getName())).collect(Collectors.toList());
		assertEquals(List.of("Sales", "Sales_1"), connections.stream().map(Connection::getName).collect(Collectors.toList()));
		assertTrue(connections.get(0).isSource());
		assertEquals(content, connections.get(1).getContentId());

		// A stitching identifier in the root model; it joins the mapping model to the Sales
		// version.
		ObjectIdentifier stitching = new ObjectIdentifier(Repository.ROOT.getModelId(), 99);
		lineage.addStitching(new Stitching(stitching, null, model, version));
		HashId customerHash = repository.getObjectHash(SYSTEM, customer), idHash = repository.getObjectHash(SYSTEM, customerId);
		// The classifier and its features are keyed by the hashes of the saved objects. The "*"
		// feature reuses the Id column's hash.
		ObjectIdentifier table = repository.createConnectionClassifier(SYSTEM, source, source, "Customer", customerHash);
		ObjectIdentifier column = repository.createConnectionFeature(SYSTEM, table, source, "Id", idHash);
		ObjectIdentifier all = repository.createConnectionFeature(SYSTEM, table, source, "*", idHash);
		assertEquals(table, repository.getConnectionFeature(SYSTEM, source, customerHash));
		// Only the "*" feature is flagged 256.
		assertEquals(List.of("*:256", "Customer:0", "Id:0"), Arrays.stream(repository.listLineageEntities(SYSTEM, source, null, null)).map(e -> e.getName() + ":" + e.getFlags())
			.sorted().collect(Collectors.toList()));
		// Stitching links from the Id column lead to both features, in the order they were
		// created.
		assertEquals(List.of(column, all), lineage.getStitchingLinks(SYSTEM, stitching, new ObjectIdentifier[] { customerId }).stream().map(LineageLink::getDstId)
			.collect(Collectors.toList()));
		// A connection object whose parent is the model itself is refused.
		assertThrows(ServiceException.class, () -> repository.createConnectionObject(SYSTEM, model, model, "Order", 1, customerHash));

		// With true, the target is deleted but the source stays listed; only the later call with
		// false removes it.
		repository.deleteConnection(SYSTEM, source, true);
		repository.deleteConnection(SYSTEM, target, true);
		assertEquals(List.of(source), repository.listConnections(SYSTEM, model).stream().map(Connection::getId).collect(Collectors.toList()));
		repository.deleteConnection(SYSTEM, source, false);
		assertTrue(repository.listConnections(SYSTEM, model).isEmpty());
	}

	/** Profile 102 gives a user-defined property's data type the id 102000031 that getPropertyType reads. */
	@Test
	void propertyTypeOfAUserDefinedPropertyIsThatOfItsDataType() throws Exception
	{
		// The Rank property is object 41 of the XML, asked for with system type 3.
		assertEquals(3, repository.getPropertyType(SYSTEM, root, new EntityType(TABLE, 1), new AttributeType(41, 3)));
	}

	/** A table entity of the business data model profile (276) is written also as its table, named by its physical name. */
	@Test
	void tableEntityOfABusinessDataModelIsAlsoItsTable(@TempDir File dir) throws Exception
	{
		File file = new File(dir, "customers.xml");
		Files.writeString(file.toPath(), """
			<mir>
			  <object id="1" type="5"><attribute type="174">Customers</attribute><link type="177" to="2"/><link type="1015" to="3"/></object>
			  <object id="2" type="22"><attribute type="327">276</attribute></object>
			  <object id="3" type="9"><attribute type="174">Sales</attribute><link type="1031" to="4"/><link type="1031" to="5"/></object>
			  <object id="4" type="10"><attribute type="174">Customer</attribute><attribute type="106">CUST_T</attribute></object>
			  <object id="5" type="10"><attribute type="174">Audit</attribute><attribute type="320">Table</attribute></object>
			</mir>""");
		ObjectIdentifier harvested = repository.create(SYSTEM, (short) 308, "Customers", new AttributeValue[0], folder);
		ObjectIdentifier harvestedVersion = repository.createVersion(SYSTEM, harvested, "v1", new AttributeValue[0]);
		// Loads the file into the new version, then reads back the model root that the load
		// created.
		repository.saveContent(SYSTEM, harvestedVersion, file.getPath(), 0);
		ObjectIdentifier model = repository.getRootModelId(SYSTEM, harvestedVersion);
		List<String> tables = Arrays.stream(repository.listBusinessEntities(SYSTEM, model, new int[] { BDM_TABLE, BDM_TABLE_ENTITY }, null))
			.map(e -> e.getId().getObjectId() + " " + e.getName() + " " + (e.getEntityType().getId() == BDM_TABLE ? "table" : "table entity")).sorted().collect(Collectors.toList());
		// Customer appears twice: under its own id 4 and name, and under the negated id -4 with
		// its physical name CUST_T. Audit appears once.
		assertEquals(List.of("-4 CUST_T table entity", "4 Customer table entity", "5 Audit table"), tables);
	}

	@Test
	void mistakesAreRefused() throws Exception
	{
		// Session 5 may read entities but not create them.
		SessionHandle reader = new SessionHandle(5);
		assertThrows(ServiceException.class, () -> repository.getBusinessEntity(SYSTEM, null, null));
		assertNotNull(repository.getTechnicalEntity(reader, customer, null));
		// An object id absent from the model gives null rather than an exception.
		assertNull(repository.getTechnicalEntity(SYSTEM, id(999), null));
		DbEntity column = new DbEntity("Email", new DbType(COLUMN, 2));
		assertThrows(AuthorizationException.class, () -> repository.createEntity(reader, customer, column, new DbAttribute[0], null));
		Entity table = repository.getTechnicalEntity(SYSTEM, customer, null);
		// Setting the Rank property (object 41, system type 3) on the saved table is refused as an
		// authorization failure, and an unknown type 12345 as a service error.
		assertThrows(AuthorizationException.class, () -> repository.setAttribute(SYSTEM, table, new DbAttribute(new DbType(41, 3), 0, "2")));
		assertThrows(ServiceException.class, () -> repository.setAttribute(SYSTEM, table, new DbAttribute(new DbType(12345, 14), 0, "x")));
		// Sales is a saved physical model, not an editable glossary, so a content attribute on it
		// is refused.
		assertThrows(AuthorizationException.class, () -> repository.setContentAttribute(SYSTEM, content, new HashId(HashId.HashType.OBJECT_ID, HashUtil.hash(4)),
			new DbAttribute(new DbType(null, 1), 0, "x")));
		// A table of the saved model cannot be merged into a glossary model.
		assertThrows(ServiceException.class, () -> repository.mergeEntity(SYSTEM, customer, glossary("pub")[1]));
	}
}
