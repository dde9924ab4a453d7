package MITI.server.services.repository.impl.database.statement;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import MITI.sdk.MIRAssociationType;
import MITI.sdk.MIRMetaLink;
import MITI.sdk.MIRStitchingImplStatus;
import MITI.server.services.common.attachment.Attachment;
import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.external.CustomAttribute;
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
import MITI.server.services.repository.impl.database.statement.publishing.*;
import MITI.server.services.repository.impl.database.statement.repository.*;
import MITI.server.services.repository.impl.database.statement.system.*;
import MITI.server.services.repository.impl.database.statement.tag.*;
import MITI.server.services.repository.impl.database.statement.tag.global.*;
import MITI.server.services.repository.impl.database.statement.tag.global.labels.*;
import MITI.server.services.repository.impl.database.statement.tag.user.*;
import MITI.util.database.DbStatement;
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
	private static RepositoryDataSource ds;

	private static final ObjectIdentifier A = new ObjectIdentifier(-1, 10), B = new ObjectIdentifier(-1, 11), OBJ = new ObjectIdentifier(20, 2);
	private static final HashId HASH = new HashId(HashId.HashType.NATIVE_ID, new byte[] {1, 2});

	@BeforeAll
	static void setUp() throws Exception
	{
		ds = new RepositoryDataSource(TestDatabase.create());
	}

	/** Each statement runs once on the empty schema: a table or column that its SQL needs and the schema lacks fails. */
	@Test
	void everyStatementRunsOnTheSchema()
	{
		ModelInfo model = new ModelInfo(new ObjectIdentifier(20, 1));
		ContextModelInfo context = new ContextModelInfo(new ObjectIdentifier(20, 1), 3);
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
		MIRMetaLink link = MIRMetaLink.getByAssociationType(MIRAssociationType.CONTENT_VERSIONS);
		AttributeType[] none = new AttributeType[0];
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
			new ListUserTagIds(-4, 2), new DeleteUserTag(comment));
		// In one transaction, as the merge statements lock their tables.
		assertDoesNotThrow(() -> ds.executeTransaction(new Transaction<Void>()
		{
			@Override
			protected Void run(MIRConnection connection)
			{
				for (DbStatement statement : statements)
					assertDoesNotThrow(() -> ds.executeStatement(statement), statement.getClass().getSimpleName());
				return null;
			}
		}));
	}
}
