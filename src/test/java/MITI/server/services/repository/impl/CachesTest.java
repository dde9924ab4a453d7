package MITI.server.services.repository.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import MITI.server.services.common.IllegalNameException;
import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.Tag;
import MITI.server.services.common.tag.global.Label;
import MITI.server.services.common.tag.user.UserCollection;
import MITI.server.services.repository.ModelInfo;
import MITI.server.services.repository.Repository;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.TestDatabase;
import MITI.server.services.repository.impl.tag.global.LabelCache;
import MITI.server.services.repository.impl.tag.user.CollectionCache;
import MITI.util.database.Update;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the repository's caches rest on, on the test database. */
class CachesTest
{
	private RepositoryDataSource ds;

	@BeforeEach
	void setUp() throws Exception
	{
		ds = new RepositoryDataSource(TestDatabase.create());
	}

	private static List<Integer> ids(Iterable<? extends ObjectIdentifier> objects)
	{
		List<Integer> ids = new ArrayList<Integer>();
		for (ObjectIdentifier o : objects)
			ids.add(o.getObjectId());
		return ids;
	}

	private static List<Integer> tagIds(Iterable<? extends Tag> tags)
	{
		List<Integer> ids = new ArrayList<Integer>();
		for (Tag t : tags)
			ids.add(t.getId());
		return ids;
	}

	@Test
	void modelCacheListsTheVersionsOfAContentNewestFirst() throws Exception
	{
		// versions 11, 12 and 13 of the content 10, version 21 of the content 20 (association 395)
		ds.executeStatement(new Update()
		{
			@Override
			protected void buildSql()
			{
				setSql("INSERT INTO mir_meta_association (from_model_id, from_class_id, association_definition_id, to_model_id, to_class_id, is_aggregation)"
						+ " VALUES (-1, 10, 395, -1, 11, 1), (-1, 10, 395, -1, 12, 1), (-1, 10, 395, -1, 13, 1), (-1, 20, 395, -1, 21, 1)");
			}
		});
		ModelCache cache = new ModelCache(new SessionHandle(1), ds);
		for (int version : new int[] { 12, 21, 13, 11 })
			cache.addModel(new ModelInfo(new ObjectIdentifier(version, 1)), null, null);

		assertEquals(List.of(13, 12, 11), ids(cache.listVersions(new ObjectIdentifier(Repository.ROOT.getModelId(), 10))));
		assertEquals(List.of(21), ids(cache.listVersions(new ObjectIdentifier(Repository.ROOT.getModelId(), 20))));
		assertEquals(List.of(), ids(cache.listVersions(new ObjectIdentifier(Repository.ROOT.getModelId(), 30))));
	}

	@Test
	void globalTagIdsAreNeverReusedAndAFreshCacheReadsTheTagsBack() throws Exception
	{
		LabelCache labels = new LabelCache(ds);
		assertEquals(1, labels.add(new Label(0, "a")).getId());
		assertEquals(2, labels.add(new Label(0, "b")).getId());
		assertThrows(IllegalNameException.class, () -> labels.add(new Label(0, "b")));
		labels.delete(1);
		assertNull(labels.get("a"));

		LabelCache fresh = new LabelCache(ds);
		assertEquals(List.of(2), tagIds(fresh.list()));
		assertEquals(3, fresh.add(new Label(0, "a")).getId());
	}

	@Test
	void userTagCountsFollowAddAndDelete() throws Exception
	{
		ObjectIdentifier ann = new ObjectIdentifier(1, 100);
		ObjectIdentifier bob = new ObjectIdentifier(1, 101);
		CollectionCache collections = new CollectionCache(ds);
		UserCollection first = collections.addCollection("first", "", null, null, ann);
		collections.addCollection("second", "", List.of(bob), null, ann);
		collections.addCollection("first", "", null, null, bob);
		assertEquals(List.of(1, 2, 3), tagIds(collections.list(0, null, false)));
		assertEquals(2, collections.list(ann.getObjectId(), null, false).size());
		assertEquals(1, collections.list(ann.getObjectId(), null, true).size());

		collections.delete(first);
		assertEquals(1, collections.list(ann.getObjectId(), null, false).size());

		CollectionCache fresh = new CollectionCache(ds);
		assertEquals(3, fresh.list(0, null, false).size());
		assertEquals(4, fresh.addCollection("third", "", null, null, bob).getId());
	}
}
