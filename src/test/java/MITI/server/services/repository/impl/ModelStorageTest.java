/*
 * Exercises the repository's model storage against an empty repository. Each test builds contents
 * in one folder, saves the shared XML model into their versions, and then checks restore, copy,
 * rehashing, delete, backup and restore through files, export to a physical data model, data
 * profiling and data samples. start() runs before every test and sets the repository, folder and
 * model file that the helpers read, so content() and harvested() work only after it. objects()
 * turns a version's entities into ordered text so that two versions compare by string equality.
 * sql() changes database rows directly, underneath the service, to set up states the repository
 * methods must then handle.
 */
package MITI.server.services.repository.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static MITI.server.services.repository.impl.TestRepository.SYSTEM;

import MITI.dataquality.TabularDataSampler;
import MITI.sdk.MIRContent;
import MITI.sdk.MIRFolderContentModel;
import MITI.sdk.MIRModel;
import MITI.sdk.MIRObject;
import MITI.sdk.mix.MIRMixCache;
import MITI.sdk.mix.checksum.FileChecksum;
import MITI.server.services.common.IllegalNameException;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.external.Attribute;
import MITI.server.services.common.external.AttributeSystemType;
import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.external.CustomAttribute;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.external.EntityType;
import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.AttributeValue;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.integrationserver.DataParameters;
import MITI.server.services.repository.ModelInfo;
import MITI.server.services.repository.Repository;
import MITI.server.services.repository.backup.BackupOptions;
import MITI.server.services.repository.database.DbAttribute;
import MITI.server.services.repository.database.DbType;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.profiler.DbDataProfiling;
import MITI.server.services.repository.impl.database.profiler.DbDataProfilingObject;
import MITI.server.services.repository.serialization.ModelXmlReader;
import MITI.server.services.repository.impl.database.statement.editable.SetContentAttributeDefault;
import MITI.server.services.repository.impl.database.statement.editable.SetSystemAttributeDefault;
import MITI.server.services.repository.serialization.ModelXmlWriter;
import MITI.util.Pair;
import MITI.util.database.MIRDataSource;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Model storage, backup and restore to files, data profiling and samples (jobs 8, 9 and 31). */
class ModelStorageTest
{
	/**
	 * A store model: a schema with a table of two columns, one typed, its metadata origin, and the
	 * properties a data profiler gives (DataQuality of the column Id, DataSampling of the table).
	 */
	private static final String MODEL = "<mir>"
		+ "<object id='1' type='5'><attribute type='174'>Sales</attribute><link type='177' to='7'/><link type='1015' to='2'/><link type='1017' to='5'/><link type='1023' to='8'/></object>"
		+ "<object id='2' type='9'><attribute type='174'>dbo</attribute><link type='1031' to='3'/></object>"
		+ "<object id='3' type='10'><attribute type='174'>Customer</attribute><attribute type='65'>who buys</attribute><link type='1033' to='4'/><link type='1033' to='6'/></object>"
		+ "<object id='4' type='12'><attribute type='174'>Id</attribute><link type='114' to='5'/></object>"
		+ "<object id='5' type='13'><attribute type='174'>INTEGER</attribute></object>"
		+ "<object id='6' type='12'><attribute type='174'>Name</attribute></object>"
		+ "<object id='7' type='22'><attribute type='98'>test</attribute></object>"
		+ "<object id='8' type='24'><link type='1025' to='9'/><link type='1025' to='10'/></object>"
		+ "<object id='9' type='70'><attribute type='174'>DataQuality</attribute><attribute type='322'>dataProfiler</attribute><link type='1027' to='11'/></object>"
		+ "<object id='10' type='70'><attribute type='174'>DataSampling</attribute><attribute type='322'>dataProfiler</attribute><link type='1027' to='12'/></object>"
		+ "<object id='11' type='23'><attribute type='324'>distinct=2</attribute><link type='1029' to='4'/></object>"
		+ "<object id='12' type='23'><attribute type='324'>sampled</attribute><link type='1029' to='3'/></object>"
		+ "</mir>";

	/** A multi-model of two contents (each to stand for a harvested version). */
	private static final String MULTI_MODEL = "<mir>"
		+ "<object id='1' type='6'><attribute type='174'>All</attribute><link type='1019' to='2'/><link type='1019' to='3'/></object>"
		+ "<object id='2' type='159'><attribute type='174'>First</attribute></object>"
		+ "<object id='3' type='159'><attribute type='174'>Second</attribute></object>"
		+ "</mir>";

	/**
	 * Empty attribute array passed wherever create or createVersion takes initial values, so new
	 * folders, contents and versions start with none.
	 */
	private static final AttributeValue[] NONE = new AttributeValue[0];

	/**
	 * Pairs a content's identifier with one of its versions; the version's object id is the first
	 * part of every identifier of an object in that version's model.
	 */
	private record Content(ObjectIdentifier id, ObjectIdentifier version)
	{
		/**
		 * Addresses an object of this version's model; for example, object(3) on a version whose
		 * object id is 42 gives (42, 3), the Customer table of MODEL.
		 */
		ObjectIdentifier object(int objectId)
		{
			return new ObjectIdentifier(version.getObjectId(), objectId);
		}
	}

	/**
	 * JUnit gives each test a new temporary directory, so model files, backups and exports from
	 * one test are never seen by another.
	 */
	@TempDir
	File dir;

	/**
	 * Set afresh by start() before each test: the empty repository, the folder every content is
	 * made in, and the file holding MODEL.
	 */
	private RepositoryImpl repository;
	private ObjectIdentifier folder;
	private File modelFile;

	@BeforeEach
	void start() throws Exception
	{
		repository = TestRepository.startEmpty();
		// The folder that content() puts every content in; a copy made with no target folder is
		// checked to land here too.
		folder = repository.create(SYSTEM, (short) 2, "Models", NONE, Repository.ROOT);
		// Written once per test and reused by every save, so each harvested version holds the same
		// objects 1 to 12.
		modelFile = write("model.xml", MODEL);
	}

	/**
	 * Files.writeString creates or truncates the file, so writing a name twice keeps only the last
	 * text; the File is returned for calls taking a File or a path string.
	 */
	private File write(String name, String text) throws Exception
	{
		File file = new File(dir, name);
		Files.writeString(file.toPath(), text);
		return file;
	}

	/**
	 * Creates a content of the given type in the folder and its first version, named "1"; the type
	 * is cast because create takes a short.
	 */
	private Content content(int type, String name) throws Exception
	{
		ObjectIdentifier id = repository.create(SYSTEM, (short) type, name, NONE, folder);
		return new Content(id, repository.createVersion(SYSTEM, id, "1", NONE));
	}

	/** A harvestable content whose first version holds the model file. */
	private Content harvested(String name) throws Exception
	{
		// Same type as the Multi and backed-up contents; saveModel refuses versions of this type,
		// but saveContent accepts a file for them.
		Content content = content(308, name);
		// The path is passed as a string; a second saveContent into the same version fails.
		repository.saveContent(SYSTEM, content.version(), modelFile.toString(), 0);
		return content;
	}

	/** The objects 1 to 12 of the version's model that the entity tables hold: id, type and name. */
	private String objects(ObjectIdentifier version) throws Exception
	{
		// Only ids 1 to 12, the ids MODEL uses, are asked for; ids the version does not hold are
		// absent from the result, so an empty version yields "{}".
		ObjectIdentifier[] ids = IntStream.rangeClosed(1, 12).mapToObj(i -> new ObjectIdentifier(version.getObjectId(), i)).toArray(ObjectIdentifier[]::new);
		// TreeMap orders by object id, so the text does not depend on the order the repository
		// returns; a full model begins "{1=5:Sales, 2=9:dbo, 3=10:Customer", exactly 34
		// characters.
		Map<Integer, String> rv = new TreeMap<Integer, String>();
		// Null asks for no extra attribute values; each entry becomes entity type id, colon, name.
		for (Entity e : repository.getTechnicalEntities(SYSTEM, ids, null))
			rv.put(e.getId().getObjectId(), e.getEntityType().getId() + ":" + e.getName());
		return rv.toString();
	}

	/**
	 * Runs one update with a single int parameter directly against the repository database, whose
	 * URL is read from the REPOSITORY_DB_URL environment variable.
	 */
	private static void sql(String sql, int value) throws Exception
	{
		// try-with-resources closes statement and connection even if the update throws; with
		// JDBC's default auto-commit the change is visible to the repository at once.
		try (Connection c = DriverManager.getConnection(System.getenv("REPOSITORY_DB_URL")); PreparedStatement s = c.prepareStatement(sql))
		{
			s.setInt(1, value);
			s.executeUpdate();
		}
	}

	@Test
	void savedModelIsRestoredWithItsObjectsAttributesAndLinks() throws Exception
	{
		// A content type that, unlike the harvested one, saveModel accepts.
		Content mapping = content(310, "Mapping");
		MIRModel model = new ModelXmlReader().readModel(0, modelFile);
		repository.saveModel(SYSTEM, mapping.version(), model, true);

		MIRModel restored = repository.restoreModel(SYSTEM, mapping.version());
		// Both models are written with the same writer settings, so the comparison covers every
		// object, attribute and link as text rather than by object identity.
		assertEquals(new ModelXmlWriter(1).writeModel(model), new ModelXmlWriter(1).writeModel(restored));
		// Object 3 of MODEL is the Customer table; its entity row must exist right after
		// saveModel.
		assertEquals("Customer", repository.getTechnicalEntity(SYSTEM, mapping.object(3), null).getName());
		assertTrue(repository.getModelInfo(SYSTEM, mapping.version()).isSaved());
		// an object of the model gives back the model
		assertEquals("Sales", repository.restoreContent(SYSTEM, mapping.object(4)).getName());

		// a repository content is no object of a model; a harvestable content is not edited
		assertThrows(ServiceException.class, () -> repository.restoreContent(SYSTEM, mapping.id()));
		// Uses the harvested type, so the same save into its version must fail.
		Content harvestable = content(308, "Harvestable");
		assertThrows(ServiceException.class, () -> repository.saveModel(SYSTEM, harvestable.version(), model, true));
	}

	@Test
	void modelFileIsSavedOnceThenCopiedRehashedAndDeleted() throws Exception
	{
		Content first = harvested("First");
		// The version's model info is set by saveContent alone, without a call to saveModel.
		ModelInfo info = repository.getModelInfo(SYSTEM, first.version());
		assertEquals(101, info.getType());
		assertTrue(info.isSaved());
		// The stored checksum must match the file's own, compared through their XML text.
		assertEquals(FileChecksum.read(modelFile).toXml(), repository.getModelChecksum(SYSTEM, first.version()).toXml());
		// A version that already holds a model refuses another file.
		assertThrows(ServiceException.class, () -> repository.saveContent(SYSTEM, first.version(), modelFile.toString(), 0));

		ObjectIdentifier second = repository.createVersion(SYSTEM, first.id(), "2", NONE);
		repository.copyContent(SYSTEM, first.version(), second);
		// objects() of both versions must match, so the copy keeps every object's id, type and
		// name.
		assertEquals(objects(first.version()), objects(second));
		assertEquals("Sales", repository.restoreModel(SYSTEM, second).getName());
		// Copying into a version that now holds a model fails, as saving did.
		assertThrows(ServiceException.class, () -> repository.copyContent(SYSTEM, first.version(), second));

		// objects that lost their hashes are hashed again as the save hashed them (object_hash
		// keeps no hash type)
		Map<Integer, String> saved = new TreeMap<Integer, String>();
		// Records the hex hashes of objects 1 to 6 (Sales down to Name) before their rows are
		// removed.
		for (int i = 1; i <= 6; i++)
			saved.put(i, HexFormat.of().formatHex(repository.getObjectHash(SYSTEM, new ObjectIdentifier(second.getObjectId(), i)).getHash()));
		// Deletes hash rows of the copied version only, keyed by its object id; the first version
		// keeps its hashes.
		sql("DELETE FROM object_hash WHERE model_id=? AND object_id<=6", second.getObjectId());
		Map<Integer, String> hashed = new TreeMap<Integer, String>();
		// Keys the returned map by object id so it can be set against the saved hashes.
		for (Map.Entry<ObjectIdentifier, HashId> e : repository.hashModel(SYSTEM, second).entrySet())
			hashed.put(e.getKey().getObjectId(), HexFormat.of().formatHex(e.getValue().getHash()));
		// Equality also needs hashModel to return only the six objects whose rows were deleted; an
		// entry for any of objects 7 to 12 would make the maps differ.
		assertEquals(saved, hashed);

		// After the delete, restoring yields null and objects() yields "{}": the model and its
		// entity rows are gone.
		repository.deleteModel(SYSTEM, second);
		assertNull(repository.restoreModel(SYSTEM, second));
		assertEquals("{}", objects(second));
		// the running service forgets the model as a restarted one does; it can be saved again
		assertNull(repository.getModelInfo(SYSTEM, second));
		// A repository started without emptying also finds no model info, so the delete is held in
		// the database, not only in the running service.
		assertNull(TestRepository.start().getModelInfo(SYSTEM, second));
		repository.saveContent(SYSTEM, second, modelFile.toString(), 0);
		assertEquals("Sales", repository.restoreModel(SYSTEM, second).getName());
		// The first version is untouched by deleting the second; only its leading 34 characters
		// are compared.
		assertEquals("{1=5:Sales, 2=9:dbo, 3=10:Customer", objects(first.version()).substring(0, 34));
	}

	@Test
	void harvestableContentIsCopiedUnderAnotherName() throws Exception
	{
		Content first = harvested("First");
		// Null target folder: the copy lands in the original's folder, as the next assertion
		// checks.
		ObjectIdentifier copy = repository.copyHarvestableContent(SYSTEM, null, first.id(), "First copy");
		assertEquals("First copy", repository.getMirEntity(SYSTEM, copy, null).getName());
		assertEquals(folder, repository.getParentMirEntity(SYSTEM, copy).getId());
		// Reusing the name "First" in the same folder fails with IllegalNameException before
		// anything is copied.
		assertThrows(IllegalNameException.class, () -> repository.copyHarvestableContent(SYSTEM, folder, first.id(), "First"));
		// A content of the type saveModel accepts cannot be copied this way.
		assertThrows(ServiceException.class, () -> repository.copyHarvestableContent(SYSTEM, folder, content(310, "Mapping").id(), "Other"));
	}

	@Test
	void multiModelIsSavedAndItsContentsComeBackFromItsBackup() throws Exception
	{
		Content first = harvested("First");
		Content second = harvested("Second");
		Content multi = content(308, "Multi");
		// The cache reads the multi-model file; its root is the folder content model whose two
		// contents get linked below.
		MIRMixCache cache = new MIRMixCache();
		MIRFolderContentModel root = (MIRFolderContentModel) cache.readFile(write("multi.xml", MULTI_MODEL));
		Map<MIRObject, Pair<ObjectIdentifier, Boolean>> links = new HashMap<MIRObject, Pair<ObjectIdentifier, Boolean>>();
		// Each content object in the cache is linked to the harvested version it stands for, First
		// to the first and Second to the second.
		links.put(cache.getMirObject(new ObjectIdentifier(1, 2)), new Pair<ObjectIdentifier, Boolean>(first.version(), false));
		links.put(cache.getMirObject(new ObjectIdentifier(1, 3)), new Pair<ObjectIdentifier, Boolean>(second.version(), false));
		repository.saveContent(SYSTEM, multi.version(), root, links, cache);
		// The info type differs from the single-model type checked elsewhere.
		assertEquals(102, repository.getModelInfo(SYSTEM, multi.version()).getType());

		// backupMultiModel returns the versions the multi-model refers to; their model ids must be
		// the two versions' object ids, in the order First, Second.
		ObjectIdentifier[] versions = repository.backupMultiModel(SYSTEM, multi.version(), dir, new BackupOptions(false));
		assertEquals(List.of(first.version().getObjectId(), second.version().getObjectId()), IntStream.range(0, versions.length).mapToObj(i -> versions[i].getModelId()).toList());
		List<String> contents = new ArrayList<String>();
		// Each restored content must carry its name and a first version pointing to the version it
		// was linked to.
		for (MIRObject content : repository.restoreMultiModel(SYSTEM, multi.version(), dir))
			contents.add(content.getName() + " " + ((MIRContent) content).getVersions().first().getObjectId());
		assertEquals(List.of("First " + first.version().getObjectId(), "Second " + second.version().getObjectId()), contents);
	}

	@Test
	void versionBackupRestoresIntoANewVersionTheObjectsCustomAttributeValuesAndFile() throws Exception
	{
		Content sales = harvested("Sales");
		CustomAttribute owner = new CustomAttribute(0);
		owner.setName("Owner");
		// Entity type 10 is Customer's type, as objects() shows, so the attribute can be set on
		// object 3.
		owner.addScope(new EntityType(10, 0));
		repository.createCustomAttribute(SYSTEM, owner);
		// The same 14 builds ownerId and ownerType below, so the value is looked up again under
		// the same type.
		repository.setAttribute(SYSTEM, repository.getTechnicalEntity(SYSTEM, sales.object(3), null), new DbAttribute(new DbType(owner.getId(), 14), 0, "Alice"));
		// A steward row inserted directly for object 3 and user group 5 of the saved version.
		sql("INSERT INTO stewards (model_id, object_id, user_group_id) VALUES (?, 3, 5)", sales.version().getObjectId());

		repository.backupVersion(SYSTEM, sales.version(), dir, new BackupOptions(true));
		ObjectIdentifier restored = repository.createVersion(SYSTEM, sales.id(), "2", NONE);
		// Maps the custom attribute's id to itself, so the restore into the same repository keeps
		// values of that attribute.
		ObjectIdentifier ownerId = new ObjectIdentifier(14, owner.getId());
		repository.restoreVersion(SYSTEM, restored, dir, Map.of(ownerId, ownerId));

		assertEquals(objects(sales.version()), objects(restored));
		AttributeType ownerType = new AttributeType(owner.getId(), 14);
		assertEquals("Alice", repository.getTechnicalEntity(SYSTEM, new ObjectIdentifier(restored.getObjectId(), 3), new AttributeType[] { ownerType }).getAttribute(ownerType).getValue());
		assertEquals(101, repository.getModelInfo(SYSTEM, restored).getType());
		File out = new File(dir, "out.xml");
		repository.restoreContent(SYSTEM, restored, out.toString());
		// The file restored from the new version is the exact text of MODEL.
		assertEquals(MODEL, Files.readString(out.toPath()));

		// without a map of ids, the steward and the custom attribute value are left out
		ObjectIdentifier unmapped = repository.createVersion(SYSTEM, sales.id(), "3", NONE);
		// With a null map the objects still come back, but the Owner value is dropped, as the next
		// assertion shows.
		repository.restoreVersion(SYSTEM, unmapped, dir, null);
		assertEquals(objects(sales.version()), objects(unmapped));
		assertNull(repository.getTechnicalEntity(SYSTEM, new ObjectIdentifier(unmapped.getObjectId(), 3), new AttributeType[] { ownerType }).getAttribute(ownerType));
	}

	@Test
	void restoreFromAFileThatIsNoBackupFails() throws Exception
	{
		Content sales = content(308, "Sales");
		// A plain text file and a missing file both fail; the version then holds no objects.
		assertThrows(ServiceException.class, () -> repository.restoreVersion(SYSTEM, sales.version(), write("notes.txt", "not a backup"), new HashMap<ObjectIdentifier, ObjectIdentifier>()));
		assertThrows(ServiceException.class, () -> repository.restoreVersion(SYSTEM, sales.version(), new File(dir, "missing.bkp"), new HashMap<ObjectIdentifier, ObjectIdentifier>()));
		assertEquals("{}", objects(sales.version()));
	}

	@Test
	void contentBackupRestoresTheContentAttributesOfItsObjects() throws Exception
	{
		Content first = harvested("First");
		Content second = harvested("Second");
		HashId customer = repository.getObjectHash(SYSTEM, first.object(3));
		// The attribute is keyed by the object's hash, not its id, so it applies to the same
		// object in any content saved from the same file.
		repository.setContentAttribute(SYSTEM, first.id(), customer, new DbAttribute(new DbType(null, 22), 0, "checked"));

		repository.backupContent(SYSTEM, first.id(), dir);
		// Both contents were saved from one file, so the Customer hash of the first also finds the
		// restored value on the second.
		repository.restoreContent(SYSTEM, second.version(), dir, new HashMap<ObjectIdentifier, ObjectIdentifier>());
		assertEquals(List.of("checked"), repository.listContentAttributes(SYSTEM, second.id(), customer, null).stream().map(a -> a.getValue()).toList());
		// a backup that cannot be written fails
		assertThrows(ServiceException.class, () -> repository.backupContent(SYSTEM, first.id(), new File(dir, "missing")));
	}

	@Test
	void harvestedModelBacksUpAsAPhysicalDataModelThatRestoresIntoOne() throws Exception
	{
		Content sales = harvested("Sales");
		// Writes the backup into dir; it is later read back as model.bkp.
		repository.backupToPdm(SYSTEM, sales.version(), dir.toString(), new BackupOptions(false));
		// A third content type, into whose version the physical data model backup restores.
		Content pdm = content(350, "Sales model");
		repository.restoreVersion(SYSTEM, pdm.version(), dir, new HashMap<ObjectIdentifier, ObjectIdentifier>());
		assertEquals(106, repository.getModelInfo(SYSTEM, pdm.version()).getType());
		// the same objects but the metadata origin, typed by the physical data model's profile
		assertEquals(objects(sales.version()).replaceAll("=\\d+:", "=").replace(" 7=,", ""), objects(pdm.version()).replaceAll("=\\d+:", "="));

		// the model file exported as the same backup, with the table and its columns as links
		File exported = new File(dir, "exported.bkp");
		assertEquals(3, repository.exportToPdm(SYSTEM, modelFile, exported, new BackupOptions(false)).size());
		// The export must give the same bytes as the backup written earlier into dir.
		assertEquals(Files.readString(new File(dir, "model.bkp").toPath()), Files.readString(exported.toPath()));
	}

	@Test
	void dataProfilingIsRefusedByTheLicence() throws Exception
	{
		Content sales = harvested("Sales");
		// The true flag asks that profiled column data be hidden; the check below finds no content
		// attribute on the Id column.
		repository.loadDataProfiling(SYSTEM, sales.version(), modelFile, new DataParameters(true));
		// a profiled column would have its data hidden in the content, as asked
		assertEquals(List.of(), repository.listContentAttributes(SYSTEM, sales.id(), repository.getObjectHash(SYSTEM, sales.object(4)), null));
	}

	@Test
	void profilingFileGivesTheValuesOfObjectsFoundByTheirPaths() throws Exception
	{
		// behind the licence check: the profiler and the lookup that loadDataProfiling joins
		Content sales = harvested("Sales");
		// Wraps the saved version's info so the profiler and the path lookup can resolve objects
		// of it.
		ContextModelInfo model = new ContextModelInfo(repository.getModelInfo(SYSTEM, sales.version()));
		DbDataProfiling profiling = new DbDataProfiling();
		profiling.saveContent(modelFile, sales.version(), model);
		List<String> found = new ArrayList<String>();
		// Each profiled object's path is resolved to an entity, giving its object id, system type
		// and value.
		for (DbDataProfilingObject object : profiling.listDataProfilingAttributes())
			for (Attribute attribute : object.getAttributes())
				found.add(repository.getDataPackagingEntityByPath(SYSTEM, model, object.getPath()).getId().getObjectId() + " " + attribute.getType().getSystemType() + " " + attribute.getValue());
		// Object 12's "sampled" belongs to table 3 and object 11's "distinct=2" to column 4,
		// matching the links in MODEL.
		assertEquals(List.of("3 19 sampled", "4 18 distinct=2"), found);
	}

	@Test
	void dataSampleHidesRestrictedColumnsFromOtherUsers() throws Exception
	{
		Content sales = harvested("Sales");
		// Headers Id and Name match the table's columns, so the hide flag on a column can mask
		// that column of each record.
		TabularDataSampler sample = new TabularDataSampler(2, new Date(), new String[] { "Id", "Name" });
		sample.addRecord(new String[] { "1", "Bob" });
		repository.setAttribute(SYSTEM, repository.getTechnicalEntity(SYSTEM, sales.object(3), null), new DbAttribute(new DbType(null, 19), 0, sample.serialize()));
		// Marks column 6, Name, to be hidden in samples.
		repository.setAttribute(SYSTEM, repository.getTechnicalEntity(SYSTEM, sales.object(6), null), new DbAttribute(new DbType(null, 25), 0, "true"));

		AttributeType[] sampling = { AttributeSystemType.DATA_SAMPLING };
		// SYSTEM sees every cell, while session 5 sees the Name cell masked.
		assertEquals(List.of("1", "Bob"), records(repository.getBusinessEntities(SYSTEM, new ObjectIdentifier[] { sales.object(3) }, sampling)[0]));
		assertEquals(List.of("1", "########"), records(repository.getBusinessEntities(new SessionHandle(5), new ObjectIdentifier[] { sales.object(3) }, sampling)[0]));

		// behind the licence check: the flag that loadDataProfiling gives a profiled column hides
		// alike, and keeps a flag already set
		RepositoryDataSource ds = new RepositoryDataSource(new MIRDataSource(System.getenv("REPOSITORY_DB_URL")));
		// Default flag statements: column 4 gains the flag, while column 6 keeps its earlier
		// "true" despite "false", so both cells are masked for session 5.
		ds.executeStatement(new SetSystemAttributeDefault(sales.object(4), 25, 0, "true"));
		ds.executeStatement(new SetSystemAttributeDefault(sales.object(6), 25, 0, "false"));
		assertEquals(List.of("########", "########"), records(repository.getBusinessEntities(new SessionHandle(5), new ObjectIdentifier[] { sales.object(3) }, sampling)[0]));
		// and the content's flag that it gives is the one that setContentAttribute then changes
		HashId clientId = repository.getObjectHash(SYSTEM, sales.object(4));
		ds.executeStatement(new SetContentAttributeDefault(sales.id(), clientId, 25, 0, "true"));
		// setContentAttribute must replace the default row, not add one; one "false" is listed,
		// not two values.
		repository.setContentAttribute(SYSTEM, sales.id(), clientId, new DbAttribute(new DbType(null, 25), 0, "false"));
		assertEquals(List.of("false"), repository.listContentAttributes(SYSTEM, sales.id(), clientId, null).stream().map(a -> a.getValue()).toList());
	}

	/**
	 * Flattens every record's cells into one list in order; one record ["1", "Bob"] gives ["1",
	 * "Bob"].
	 */
	private static List<String> records(Entity entity) throws Exception
	{
		TabularDataSampler sample = (TabularDataSampler) TabularDataSampler.deserialize(entity.getAttribute(AttributeSystemType.DATA_SAMPLING).getValue());
		return sample.getRecords().stream().flatMap(r -> List.of(r).stream()).toList();
	}
}
