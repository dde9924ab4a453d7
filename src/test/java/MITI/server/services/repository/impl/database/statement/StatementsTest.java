/*
 * Runs the repository's database statements directly through a RepositoryDataSource on a freshly
 * loaded schema. One test builds an instance of each statement and runs them all in one
 * transaction, passing if none throws. The other tests build repository objects and model rows
 * with the helpers, run Delete, DeleteModel or CopyContent, and count the rows left with
 * TestDatabase.count. The database is loaded once for the class, so each test keeps to its own
 * model numbers (20, 102, 110, 120 and 121) to stay clear of the others' rows.
 */
package MITI.server.services.repository.impl.database.statement;

import static MITI.server.services.repository.impl.database.TestDatabase.count;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import MITI.sdk.MIRAssociationType;
import MITI.sdk.MIRMetaLink;
import MITI.sdk.MIRStitchingImplStatus;
import MITI.server.services.common.attachment.Attachment;
import MITI.server.services.common.external.AttributeSystemType;
import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.external.CustomAttribute;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.external.EntityType;
import MITI.server.services.common.filters.Page;
import MITI.server.services.common.ids.ContentIdentifier;
import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.AttributeIdentifier;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.TagStatus;
import MITI.server.services.common.tag.global.Label;
import MITI.server.services.common.tag.user.Comment;
import MITI.server.services.repository.ModelInfo;
import MITI.server.services.repository.database.DbAttribute;
import MITI.server.services.repository.database.DbEntity;
import MITI.server.services.repository.database.DbRelationship;
import MITI.server.services.repository.database.DbType;
import MITI.server.services.repository.impl.ContextModelInfo;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.TestDatabase;
import MITI.server.services.repository.impl.database.statement.attachment.*;
import MITI.server.services.repository.impl.database.statement.business.*;
import MITI.server.services.repository.impl.database.statement.editable.*;
import MITI.server.services.repository.impl.database.statement.ids.*;
import MITI.server.services.repository.impl.database.statement.mir.*;
import MITI.server.services.repository.impl.database.statement.packaging.*;
import MITI.server.services.repository.impl.database.statement.publishing.*;
import MITI.server.services.repository.impl.database.statement.repository.*;
import MITI.server.services.repository.impl.database.statement.system.*;
import MITI.server.services.repository.impl.database.statement.technical.*;
import MITI.server.services.repository.impl.database.statement.tag.*;
import MITI.server.services.repository.impl.database.statement.tag.global.*;
import MITI.server.services.repository.impl.database.statement.tag.global.labels.*;
import MITI.server.services.repository.impl.database.statement.tag.user.*;
import MITI.server.services.repository.impl.database.statement.tag.user.comments.*;
import MITI.server.services.common.ServiceException;
import MITI.server.services.repository.Repository;
import MITI.util.database.DbStatement;
import MITI.util.database.MIRDataSource;
import MITI.util.database.MIRConnection;
import MITI.util.database.Transaction;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The statements of the build against the schema, and the database routines at work. */
class StatementsTest
{
	/**
	 * The raw data source, used for row counts; ds wraps it to run statements.
	 */
	private static MIRDataSource db;
	private static RepositoryDataSource ds;

	/**
	 * A and B are objects 10 and 11 of model -1, and OBJ is object 2 of model 20, the model the
	 * large test uses.
	 */
	private static final ObjectIdentifier A = new ObjectIdentifier(-1, 10), B = new ObjectIdentifier(-1, 11), OBJ = new ObjectIdentifier(20, 2);
	private static final HashId HASH = new HashId(HashId.HashType.NATIVE_ID, new byte[] {1, 2});

	@BeforeAll
	static void setUp() throws Exception
	{
		db = TestDatabase.create();
		ds = new RepositoryDataSource(db);
	}

	/**
	 * Creates an object of the root model with the given id and type, and sets its attribute 174
	 * to the same name, "o" followed by the id.
	 */
	private static ObjectIdentifier repositoryObject(int id, int type) throws ServiceException
	{
		ObjectIdentifier objId = new ObjectIdentifier(Repository.ROOT.getModelId(), id);
		ds.executeStatement(new CreateMirObject(objId, type, "o" + id));
		ds.executeStatement(new CreateMirAttribute(objId, type, 174, "o" + id));
		return objId;
	}

	/** Model n with objects 1 (holding 2) and 2, an attribute, a tag and a cached file. */
	private static void model(int n) throws ServiceException
	{
		// One type serves both entities, their attributes and the relationship.
		DbType type = new DbType(7, 1);
		for (int i = 1; i <= 2; i++)
		{
			// Objects 1 and 2 of model n, each with one attribute, "v1" or "v2".
			ds.executeStatement(new CreateEntity(new ObjectIdentifier(n, i), new DbEntity("e" + i, type)));
			ds.executeStatement(new CreateAttribute(new ObjectIdentifier(n, i), new DbAttribute(type, 0, "v" + i)));
		}
		// Links object 1 to object 2, so a copy has a relationship inside the model to carry over.
		ds.executeStatement(new CreateRelationship(new ObjectIdentifier(n, 1), new DbRelationship(type, 0, null), new ObjectIdentifier(n, 2)));
		// The label is built in place with id 3, not created as a global tag.
		ds.executeStatement(new TagModelObject(new Label(3, "l"), new ObjectIdentifier(n, 2), TagStatus.APPROVED));
		ds.executeStatement(new AddModelInfo(new ContextModelInfo(new ObjectIdentifier(n, 1), 2)));
		// "<model/>" is the cached model text that the copy test compares.
		ds.executeStatement(new SaveModel(new ModelInfo(new ObjectIdentifier(n, 1)), "<model/>", null));
	}

	/**
	 * Builds an entity with only a name and a type, for the path lookups.
	 */
	private static Entity entity(String name, int type, int systemType)
	{
		Entity e = new Entity();
		e.setName(name);
		e.setEntityType(new EntityType(type, systemType));
		return e;
	}

	/** Each statement runs once on the empty schema: a table or column that its SQL needs and the schema lacks fails. */
	@Test
	void everyStatementRunsOnTheSchema()
	{
		// The model info and the context of model 20, where OBJ lies.
		ModelInfo model = new ModelInfo(new ObjectIdentifier(20, 1));
		ContextModelInfo context = new ContextModelInfo(new ObjectIdentifier(20, 1), 3);
		// Custom attribute 5 gets a name and the first data type value.
		CustomAttribute udp = new CustomAttribute(5);
		udp.setName("udp");
		udp.setDataType(CustomAttribute.DataType.values()[0]);
		DbType type = new DbType(7, 1);
		DbRelationship rel = new DbRelationship(type, 0, null);
		ContentIdentifier content = new ContentIdentifier(A, HASH);
		Attachment attachment = new Attachment(1, Attachment.Type.FILE, "a.txt", "meta");
		Label label = new Label(3, "label");
		Comment comment = new Comment(4);
		comment.setUserId(new ObjectIdentifier(-1, 2));
		comment.setText("text");
		// The content-versions link, used to create and later delete a MIR relationship from A to
		// B.
		MIRMetaLink link = MIRMetaLink.getByAssociationType(MIRAssociationType.CONTENT_VERSIONS);
		AttributeType[] none = new AttributeType[0];
		// Every kind of attribute column that the entity listings add: semantic types, packaging flags, lineage in and out, last
		// modification, custom, reference (with and without its name), system, plain.
		AttributeType ref = new AttributeType(3, 3);
		// One reference column has a display name and another one below has none, so both forms of
		// that column are built.
		ref.setDisplayName("e");
		AttributeType[] columns = {AttributeSystemType.SEMANTIC_TYPE, new AttributeType(0, -1000), new AttributeType(0, -1001), new AttributeType(0, -1002),
			new AttributeType(0, -1003), new AttributeType(5, 14), ref, new AttributeType(3, 3), AttributeSystemType.PHYSICAL_NAME, new AttributeType(7, 0)};
		AttributeType[] mirColumns = {new AttributeType(5, 14), new AttributeType(0, -1003), AttributeSystemType.PHYSICAL_NAME, new AttributeType(174, 0)};
		// A path of two entities, m then e, for the lookups by path.
		Entity[] path = {entity("m", 1, 1), entity("e", 7, 1)};
		ObjectIdentifier[] objs = {OBJ};
		// The statements run in list order in one transaction, so a later one sees the rows of an
		// earlier one. Several run twice with different arguments, such as the two lineage link
		// kinds, the two hash types and the model info counter with and without a second object.
		List<DbStatement> statements = Arrays.asList(
			new CopyContent(A, B), new Delete(1, List.of(A)), new DeleteModel(20, false), new DeleteText(Calendar.getInstance()),
			new Exists(OBJ), new GetModelChecksum(20), new GetObjectByNativeId(OBJ, "n"), new GetObjectType(A), new GetText(1),
			new RestoreModel(20), new SaveModel(model, "<xml/>", "sum"), new SaveText("t"), new SetStitchImplStatus(A, MIRStitchingImplStatus.values()[0]),
			new SaveContentAttachment(content, attachment), new GetContentAttachment(content, 1, Attachment.Type.FILE, true),
			new ListAllContentAttachments(A), new ListContentAttachments(content, Attachment.Type.FILE),
			new RenameContentAttachment(content, attachment), new DeleteContentAttachment(content, 1, Attachment.Type.FILE),
			new ListBusinessEntityDeleteDependencies(OBJ, new int[] {1}),
			new CreateEntity(OBJ, new DbEntity("e", type)), new CreateAttribute(OBJ, new DbAttribute(type, 0, "v")),
			new CreateRelationship(OBJ, rel, OBJ), new CreateLineageLink(OBJ, OBJ, (byte) 7, 0), new CreateLineageLink(OBJ, OBJ, (byte) 1, 0),
			new CreateObjectHash(OBJ, HASH), new CreateContentRelationship(A, HASH, HASH, 5, B, HASH, "v"),
			new UpdateContentRelationship(A, HASH, 5, "w"), new ListContentRelationships(A, HASH, 5), new DeleteContentRelationship(A, HASH, 5),
			new DeleteLineageLink(OBJ, OBJ, (byte) 7), new DeleteLineageLink(OBJ, OBJ, (byte) 1), new DeleteRelationship(OBJ, rel, null),
			new SetAttribute(OBJ, 7, "v", false), new SetAttribute(OBJ, 1, "v", true), new SetObjectName(OBJ, "n"),
			new SetSystemAttribute(OBJ, 18, null, "v"), new SetSystemAttributeDefault(OBJ, 25, 0, "true"), new RemoveSystemAttribute(OBJ, 18, 7),
			new SetContentAttribute(A, HASH, 18, null, "v"), new SetContentAttributeDefault(A, HASH, 25, 0, "true"),
			new ListContentAttributes(A, HASH, new AttributeType(0, 18)), new RemoveContentAttribute(A, HASH, 18, 7), new ListContentTags(A, null),
			new DeleteEntity(1, OBJ, new int[] {1}),
			new AddObjectIdHash(OBJ, HASH), new GetObjectByHash(OBJ, HASH), new GetObjectHash(OBJ, HashId.HashType.OBJECT_ID),
			new GetObjectHash(OBJ, HashId.HashType.NATIVE_ID), new GetObjectsHash(OBJ), new ListUnHashedObjects(OBJ),
			new CheckUniqueName(A, 395, "n", B), new CreateCustomAttribute(udp), new CreateMirObject(A, 31, "a"), new CreateMirAttribute(A, 31, 174, "v"),
			new CreateMirRelationship(A, link, B), new SetMirAttribute(A, 174, "w"), new SetMirCustomAttribute(A, 31, 1, "v"), new SetMirObjectName(A, "b"),
			new Get(new ObjectIdentifier[] {A}, new short[] {174}, true), new GetConfigContents(A), new ListCustomAttributes(),
			new ListObjs(new ObjectIdentifier[] {A}, new short[] {395, -395}, new AttributeIdentifier[] {new AttributeIdentifier((short) 174)}),
			new UpdateCustomAttribute(udp), new DeleteMirRelationship(A, link, B), new DeleteCustomAttributeValues(1, List.of(20), List.of(31)),
			new DeleteCustomAttribute(1, List.of(20)),
			new MergeEntity(OBJ, model), new MergeAttributes(OBJ, model), new MergeRelationships(OBJ, model), new MergeDataPackagingLinks(OBJ, model),
			new MergeLineageLinks(OBJ, model),
			new AddModelInfo(context), new GetContentId(OBJ), new GetContentId(A), new GetEditableVersion(A), new GetInternalContentId(A, B),
			new GetPreviousVersion(A, B), new GetPublishedOrLatestVersion(A, true), new ListDependencies(List.of(A), true, true, true, true),
			new ListExternalViewers(1, new int[] {10}), new ListFolderContents(A), new ListModelIds(), new ListModelInfos(new int[] {20}),
			new UpdateModelInfoCounter(OBJ, null), new UpdateModelInfoCounter(OBJ, OBJ),
			new GetConnection(OBJ), new GetConnectionFeature(OBJ, HASH), new GetModelTerm(OBJ), new ListConnections(OBJ),
			new TagModelObject(label, OBJ, TagStatus.APPROVED), new UpdateTagModelObject(label, OBJ, TagStatus.REJECTED), new GetTagCount(OBJ, -3),
			new GetTagIds(OBJ, -3), new ListTaggedModelObjects(3, -3), new UntagModelObject(label, OBJ),
			new TagContentObject(label, 10, HASH, TagStatus.APPROVED), new UpdateTagContentObject(label, 10, HASH, TagStatus.REJECTED),
			new ListTaggedContentObjects(3, -3), new ListTaggedContextObjects(3, -3, List.of(20)), new UntagContentObject(label, 10, HASH),
			new GetTagCacheCount(-3), new GetTagCacheVersion(-3), new UpdateTagCacheCount(-3, 1), new UpdateTagCacheVersion(-3, 1),
			new CreateGlobalTag(label), new UpdateGlobalTag(label), new ListGlobalTags(-3), new DeleteGlobalTag(label),
			new GetLabels(OBJ), new ListBusinessLabels(List.of(20)), new ListTechnicalLabels(List.of(20)),
			new CreateUserTag(comment), new UpdateUserTag(4, -4, 1L, "t"), new GetUserTag(OBJ, 4, -4, comment.getUserId()),
			new CountAllUserTags(comment.getUserId(), -4, List.of(20)), new CountUserTags(OBJ, new int[] {-4}), new IsUserTagged(OBJ, -4, 2),
			new ListAllUserTags(-4, comment.getUserId(), new Page(10, 1, 0)), new ListContentUserTags(List.of(A), comment.getUserId()),
			new ListObjectTagIds(OBJ, new int[] {-4}), new ListObjectUserTags(OBJ, new int[] {-4}, comment.getUserId(), new Page(10, 1, 0)),
			new ListUserTagIds(-4, 2), new DeleteUserTag(comment),
			new GetBusinessEntities(objs, columns), new GetBusinessEntityByPath(OBJ, path, false), new GetBusinessEntityPath(OBJ, OBJ, true),
			new GetParentBusinessEntity(OBJ), new ListBusinessAttributes(OBJ, null, true), new ListBusinessEntities(OBJ, new int[] {7}, columns),
			new ListBusinessEntityContexts(OBJ, OBJ, true), new ListBusinessGroupRelationships(OBJ, new EntityType(3, -2), true),
			new ListBusinessGroups(OBJ), new ListBusinessRelationships(OBJ),
			new GetEntityByHash(OBJ, HASH),
			new GetMirEntities(new ObjectIdentifier[] {A}, mirColumns), new GetMirEntityByPath(Repository.ROOT, path, true), new GetMirEntityPath(A, true),
			new GetMirUdp(A, 5), new GetParentMirEntity(A, mirColumns), new ListMirAttributes(A, new int[] {174}, new int[] {5}),
			new ListMirEntities(Repository.ROOT, new int[] {31}, mirColumns, new Page(10, 1, 0)), new ListMirRelationships(A, new int[] {395}, mirColumns),
			new GetDataPackagingEntityByPath(OBJ, path), new GetDataPackagingEntityPath(OBJ), new GetParentDataPackagingEntity(OBJ),
			new ListDataPackagingEntities(OBJ, new int[] {7}, new int[] {1}, columns, true), new ListDataPackagingMirEntities(OBJ, new int[] {7}, null, mirColumns),
			new ListDataPackagingRecursiveEntities(OBJ, columns), new ListLineageEntities(OBJ, new int[] {7}, new int[] {1}),
			new ListBusinessSystemRelationships(OBJ, new int[] {1}, new int[] {1}, columns), new ListMirSystemAttributes(A, null),
			new ListSystemAttributes(OBJ, null), new ListSystemEntities(OBJ, new int[] {1}, columns),
			new ListSystemRelationships(OBJ, new int[] {1}, new int[] {1}, columns), new ListTechnicalSystemRelationships(OBJ, new int[] {1}, new int[] {1}, columns),
			new ListLabeledBusinessEntities(3, List.of(20), columns), new ListLabeledTechnicalEntities(3, List.of(20)),
			new GetComments(OBJ), new ListCommentedBusinessEntities(20), new ListCommentedTechnicalEntities(20),
			new GetParentTechnicalEntity(OBJ), new GetTechnicalEntities(objs, columns), new GetTechnicalEntityByPath(OBJ, path, false),
			new GetTechnicalEntityPath(OBJ, OBJ), new ListRelatedTechnicalEntities(OBJ, new int[] {1}), new ListTechnicalAttributes(OBJ, null),
			new ListTechnicalEntities(OBJ, new int[] {7}, columns), new ListTechnicalGroupRelationships(OBJ, 3, columns),
			new ListTechnicalRelationships(OBJ, columns, false));
		// In one transaction, as the merge statements lock their tables.
		assertDoesNotThrow(() -> ds.executeTransaction(new Transaction<Void>()
		{
			@Override
			protected Void run(MIRConnection connection)
			{
				// Each statement is checked on its own, and a failure names its class.
				for (DbStatement statement : statements)
					assertDoesNotThrow(() -> ds.executeStatement(statement), statement.getClass().getSimpleName());
				// Returning normally lets the transaction commit, and its rows stay under ids that
				// the other tests do not use.
				return null;
			}
		}));
	}

	@Test
	void deleteRemovesTheObjectsAndWhatTheyAggregate() throws Exception
	{
		// Folder 100, content 101 and version 102, of types 158, 31 and 32, and 103, a second
		// object of type 32.
		ObjectIdentifier folder = repositoryObject(100, 158), content = repositoryObject(101, 31), version = repositoryObject(102, 32);
		ObjectIdentifier other = repositoryObject(103, 32);
		// The folder holds the content; the content has version as one of its versions and other
		// as its default version.
		ds.executeStatement(new CreateMirRelationship(folder, MIRMetaLink.getByAssociationType(MIRAssociationType.FOLDER_OBJECTS), content));
		ds.executeStatement(new CreateMirRelationship(content, MIRMetaLink.getByAssociationType(MIRAssociationType.CONTENT_VERSIONS), version));
		ds.executeStatement(new CreateMirRelationship(content, MIRMetaLink.getByAssociationType(MIRAssociationType.CONTENT_DEFAULT_VERSION), other));
		// A content attribute on the content, which is expected to be gone after the delete.
		ds.executeStatement(new SetContentAttribute(content, HASH, 18, null, "v"));
		// The version's id doubles as its model number, so model 102 is the version's model and is
		// expected to be gone as well.
		model(102);

		Delete delete = new Delete(1, List.of(content));
		ds.executeStatement(delete);

		// The result ids are the content and its version; the folder and the default version other
		// are not among them.
		assertEquals(Set.of(content, version), Set.of(delete.getResults()));
		String root = "model_id=" + Repository.ROOT.getModelId();
		// Both deleted objects lose their rows and attributes, while folder and other keep theirs.
		assertEquals(0, count(db, "mir_meta_class", root + " AND class_id IN (101, 102)"));
		assertEquals(0, count(db, "mir_meta_attribute", root + " AND class_id IN (101, 102)"));
		assertEquals(2, count(db, "mir_meta_class", root + " AND class_id IN (100, 103)"));
		// No association is left from the folder or the content, or to the content or the version.
		assertEquals(0, count(db, "mir_meta_association", "from_class_id IN (100, 101) OR to_class_id IN (101, 102)"));
		assertEquals(0, count(db, "content_attribute", "content_id=101"));
		// The sum is zero only if the entities, the model info and the cache of model 102 are all
		// gone.
		assertEquals(0, count(db, "entity", "model_id=102") + count(db, "model_info", "model_id=102") + count(db, "model_cache", "model_id=102"));
	}

	@Test
	void deleteModelEmptiesTheModelOrDropsIt() throws Exception
	{
		model(110);
		// false empties the model of its entities, attributes, relationships and object tags.
		ds.executeStatement(new DeleteModel(110, false));
		assertEquals(0, count(db, "entity", "model_id=110") + count(db, "attribute", "model_id=110") + count(db, "relationship", "src_model_id=110")
			+ count(db, "tag_model_object", "model_id=110"));
		// The model's info and its cache row stay, one of each.
		assertEquals(2, count(db, "model_info", "model_id=110") + count(db, "model_cache", "model_id=110"));
		// true drops those as well.
		ds.executeStatement(new DeleteModel(110, true));
		assertEquals(0, count(db, "model_info", "model_id=110") + count(db, "model_cache", "model_id=110"));
	}

	@Test
	void copyContentCopiesTheModelIntoTheOtherVersion() throws Exception
	{
		model(120);
		// The root objects' ids serve as model numbers, so the rows of model 120 are copied as
		// model 121.
		ds.executeStatement(new CopyContent(new ObjectIdentifier(Repository.ROOT.getModelId(), 120), new ObjectIdentifier(Repository.ROOT.getModelId(), 121)));
		assertEquals(2, count(db, "entity", "model_id=121"));
		assertEquals(2, count(db, "attribute", "model_id=121"));
		// The relationship is copied with both ends renumbered into model 121.
		assertEquals(1, count(db, "relationship", "src_model_id=121 AND dst_model_id=121 AND src_object_id=1 AND dst_object_id=2"));
		assertEquals(1, count(db, "tag_model_object", "model_id=121"));
		// The cached model text is copied unchanged.
		assertEquals(1, count(db, "model_cache", "model_id=121 AND model=(SELECT model FROM model_cache WHERE model_id=120)"));
		// The source model keeps its two entities.
		assertEquals(2, count(db, "entity", "model_id=120"));
	}
}
