package MITI.server.services.repository.impl.database.statement.tag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.TagStatus;
import MITI.server.services.common.tag.global.Label;
import MITI.server.services.repository.ContentTag;
import MITI.server.services.repository.Repository;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.TestDatabase;
import MITI.server.services.repository.impl.database.statement.editable.ListContentTags;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TagStatementsTest
{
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
		ObjectIdentifier object = new ObjectIdentifier(20, 2), content = new ObjectIdentifier(Repository.ROOT.getModelId(), 10);
		HashId hash = new HashId(HashId.HashType.NATIVE_ID, new byte[] {1});
		// Tagging twice keeps one tag.
		ds.executeStatement(new TagModelObject(label, object, TagStatus.PROPOSED));
		ds.executeStatement(new TagModelObject(label, object, TagStatus.PROPOSED));
		ds.executeStatement(new TagContentObject(label, 10, hash, TagStatus.PROPOSED));
		ds.executeStatement(new UpdateTagContentObject(label, 10, hash, TagStatus.APPROVED));
		assertEquals(1, count(object));
		assertEquals(List.of("3:APPROVED"), contentTags(content));

		ds.executeStatement(new UntagModelObject(label, object));
		ds.executeStatement(new UntagContentObject(label, 10, hash));
		assertEquals(0, count(object));
		assertEquals(List.of(), contentTags(content));
	}
}
