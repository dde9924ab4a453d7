/*
 * Runs tag and comment statements against one test database and checks what they store by reading
 * it back with counting and listing statements. A shared data source is opened once before all
 * tests, and two helpers execute a read statement and turn its result into a plain value for
 * assertions. One test tags a model object and a content object, raises the content tag's status,
 * then untags both; the other stores a comment, attaches it to an entity and finds it on that
 * entity and in its model.
 */
package MITI.server.services.repository.impl.database.statement.tag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.TagStatus;
import MITI.server.services.common.tag.global.Label;
import MITI.server.services.common.tag.user.Comment;
import MITI.server.services.repository.ContentTag;
import MITI.server.services.repository.Repository;
import MITI.server.services.repository.database.DbEntity;
import MITI.server.services.repository.database.DbType;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.TestDatabase;
import MITI.server.services.repository.impl.database.statement.editable.CreateEntity;
import MITI.server.services.repository.impl.database.statement.editable.ListContentTags;
import MITI.server.services.repository.impl.database.statement.tag.user.CreateUserTag;
import MITI.server.services.repository.impl.database.statement.tag.user.comments.GetComments;
import MITI.server.services.repository.impl.database.statement.tag.user.comments.ListCommentedTechnicalEntities;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TagStatementsTest
{
	/**
	 * Static and shared by both tests, so rows written by one test stay visible to the other; the
	 * tests work on different objects (20/2 and 21/2).
	 */
	private static RepositoryDataSource ds;

	@BeforeAll
	static void setUp() throws Exception
	{
		ds = new RepositoryDataSource(TestDatabase.create());
	}

	private static int count(ObjectIdentifier object) throws Exception
	{
		GetTagCount count = new GetTagCount(object, -3);
		ds.executeStatement(count);
		return count.getResult();
	}

	/**
	 * Each tag becomes "tagId:status", so label 3 with status APPROVED reads "3:APPROVED" and a
	 * list compares in one assertion.
	 */
	private static List<String> contentTags(ObjectIdentifier content) throws Exception
	{
		ListContentTags list = new ListContentTags(content, null);
		ds.executeStatement(list);
		return list.getResults().stream().map(t -> t.getTagId() + ":" + t.getStatus()).toList();
	}

	@Test
	void tagIsCountedListedAndRemoved() throws Exception
	{
		Label label = new Label(3, "label");
		// The content identifier is object 10 in the root model, the same number 10 that the
		// content tag statements below receive along with the hash.
		ObjectIdentifier object = new ObjectIdentifier(20, 2), content = new ObjectIdentifier(Repository.ROOT.getModelId(), 10);
		HashId hash = new HashId(HashId.HashType.NATIVE_ID, new byte[] {1});
		// Tagging twice keeps one tag.
		ds.executeStatement(new TagModelObject(label, object, TagStatus.PROPOSED));
		ds.executeStatement(new TagModelObject(label, object, TagStatus.PROPOSED));
		ds.executeStatement(new TagContentObject(label, 10, hash, TagStatus.PROPOSED));
		ds.executeStatement(new UpdateTagContentObject(label, 10, hash, TagStatus.APPROVED));
		assertEquals(1, count(object));
		// The update changed the one content tag's status instead of adding a second tag, so the
		// list holds a single entry.
		assertEquals(List.of("3:APPROVED"), contentTags(content));

		ds.executeStatement(new UntagModelObject(label, object));
		ds.executeStatement(new UntagContentObject(label, 10, hash));
		assertEquals(0, count(object));
		assertEquals(List.of(), contentTags(content));
	}

	/** A comment on an object is listed with its author, times and text, on the object and among the model's commented entities. */
	@Test
	void commentIsListedOnTheObjectAndInItsModel() throws Exception
	{
		ObjectIdentifier object = new ObjectIdentifier(21, 2);
		// The entity is created first so that the model listing at the end can return its name
		// "T".
		ds.executeStatement(new CreateEntity(object, new DbEntity("T", new DbType(10, 1))));
		Comment comment = new Comment(4);
		comment.setUserId(new ObjectIdentifier(Repository.ROOT.getModelId(), 7));
		comment.setCreationTime(1_700_000_000_000L);
		comment.setModificationTime(1_700_000_060_000L);
		comment.setText("check");
		ds.executeStatement(new CreateUserTag(comment));
		ds.executeStatement(new TagModelObject(comment, object, TagStatus.APPROVED));

		GetComments onObject = new GetComments(object);
		ds.executeStatement(onObject);
		Comment found = onObject.getResults()[0];
		assertEquals(List.of(4, comment.getUserId(), 1_700_000_000_000L, 1_700_000_060_000L, "check"),
			List.of(found.getId(), found.getUserId(), found.getCreationTime(), found.getModificationTime(), found.getText()));

		// 21 is the model part of the commented object's identifier, so the listing covers it.
		ListCommentedTechnicalEntities inModel = new ListCommentedTechnicalEntities(21);
		ds.executeStatement(inModel);
		assertEquals(List.of(object, "T"), List.of(inModel.getResults()[0].getEntity().getId(), inModel.getResults()[0].getEntity().getName()));
	}
}
