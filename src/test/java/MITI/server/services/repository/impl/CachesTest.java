/*
 * Tests the repository's caches against a test database that is created again before every test.
 * The caches covered are the model cache's version listing, custom attributes, the external
 * viewer, global labels and user collections. Most tests write through one cache instance and then
 * build a new instance on the same data source. What they check is therefore what reached the
 * database, not only what the first instance holds in memory. Rows that a cache only reads are
 * inserted directly with the sql helper.
 */
package MITI.server.services.repository.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import MITI.server.services.common.IllegalNameException;
import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.external.CustomAttribute;
import MITI.server.services.common.external.EntityType;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.Tag;
import MITI.server.services.common.tag.global.Label;
import MITI.server.services.common.tag.user.UserCollection;
import MITI.server.services.repository.ModelInfo;
import MITI.server.services.repository.Repository;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.TestDatabase;
import MITI.server.services.repository.impl.tag.global.LabelCache;
import MITI.server.services.repository.profiles.RepositoryProfiles;
import MITI.server.services.repository.impl.tag.user.CollectionCache;
import MITI.util.database.Update;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the repository's caches rest on, on the test database. */
class CachesTest
{
	/**
	 * The model id of Repository.ROOT. It is used for both ends of the association rows and for
	 * the content identifiers passed to listVersions.
	 */
	private static final int ROOT = Repository.ROOT.getModelId();

	private RepositoryDataSource ds;

	@BeforeEach
	void setUp() throws Exception
	{
		// Runs before every test. The label and collection tests expect the first id to be 1, so
		// they rely on the database returned here holding no such rows.
		ds = new RepositoryDataSource(TestDatabase.create());
	}

	/**
	 * Runs one parameterised update. The values are bound by setInt in the order given, so they
	 * must match the order of the ? placeholders in the statement.
	 */
	private void sql(String sql, int... values) throws Exception
	{
		ds.executeStatement(new Update()
		{
			@Override
			protected void buildSql()
			{
				setSql(sql);
				for (int value : values)
					setInt(value);
			}
		});
	}

	/**
	 * Collects only the object ids, in iteration order, so that the tests can assert on both the
	 * contents and the order of a listing.
	 */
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
		for (int[] link : new int[][] { { 10, 11 }, { 10, 12 }, { 10, 13 }, { 20, 21 } })
			sql("INSERT INTO mir_meta_association (from_model_id, from_class_id, association_definition_id, to_model_id, to_class_id, is_aggregation) VALUES (?, ?, 395, ?, ?, 1)",
					ROOT, link[0], ROOT, link[1]);
		// The cache is built only after the association rows exist. The versions are then added
		// out of order (12, 21, 13, 11), so the newest-first result below cannot come from
		// insertion order.
		ModelCache cache = new ModelCache(new SessionHandle(1), ds);
		for (int version : new int[] { 12, 21, 13, 11 })
			cache.addModel(new ModelInfo(new ObjectIdentifier(version, 1)), null, null);

		// Versions 11, 12 and 13 belong to content 10 and come back by descending id.
		assertEquals(List.of(13, 12, 11), ids(cache.listVersions(new ObjectIdentifier(ROOT, 10))));
		assertEquals(List.of(21), ids(cache.listVersions(new ObjectIdentifier(ROOT, 20))));
		// A content with no association rows yields an empty iterable, not null, since ids
		// iterates it.
		assertEquals(List.of(), ids(cache.listVersions(new ObjectIdentifier(ROOT, 30))));
	}

	@Test
	void customAttributeAddedRenamedAndDeletedReadsTheSameInAFreshCache() throws Exception
	{
		ModelCache models = new ModelCache(new SessionHandle(1), ds);
		CustomAttributeCache attributes = new CustomAttributeCache(ds, models);
		CustomAttribute owner = new CustomAttribute(0);
		owner.setName("owner");
		owner.addScope(new EntityType(308, 0));
		int id = attributes.add(owner);
		// Adding a second attribute with a name already held is refused with IllegalNameException.
		assertThrows(IllegalNameException.class, () -> attributes.add(owner));
		// A new cache finds the attribute by name, so add wrote it to the database and returned
		// its id.
		assertEquals(id, new CustomAttributeCache(ds, models).get("owner").getId());

		CustomAttribute steward = attributes.get(id);
		steward.setName("steward");
		attributes.update(steward);
		// After the rename, a new cache no longer finds the old name. It reads the scope back with
		// id 308 and with the display name the profiles give that entity.
		CustomAttributeCache fresh = new CustomAttributeCache(ds, models);
		assertNull(fresh.get("owner"));
		EntityType scope = fresh.get("steward").getScopes()[0];
		assertEquals(308, scope.getId());
		assertEquals(RepositoryProfiles.getEntityName(308), scope.getDisplayName());

		attributes.delete(id);
		// The deleted attribute leaves this cache at once, before the database catches up.
		assertNull(attributes.get(id));
		// the database delete runs on a thread of its own
		long end = System.currentTimeMillis() + 10000;
		// Polls with a new cache every 50 ms for up to 10 seconds. If the delete has not landed by
		// then, the assertion below fails.
		while (new CustomAttributeCache(ds, models).list().length > 0 && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals(0, new CustomAttributeCache(ds, models).list().length);
	}

	@Test
	void viewerCacheRegistersItsAttributeOnceAndSkipsContentsWithoutViewer() throws Exception
	{
		// A class row with definition 308 for object 10 of the root model, with no viewer value
		// set.
		sql("INSERT INTO mir_meta_class (model_id, class_id, class_definition_id) VALUES (?, 10, 308)", ROOT);
		ModelCache models = new ModelCache(new SessionHandle(1), ds);
		// The first viewer cache is built and thrown away. The second one then meets the attribute
		// already registered, and the single-attribute assertion shows it did not add it again.
		new ExternalViewerCache(ds, new CustomAttributeCache(ds, models));
		ExternalViewerCache viewers = new ExternalViewerCache(ds, new CustomAttributeCache(ds, models));
		CustomAttribute[] attributes = new CustomAttributeCache(ds, models).list();
		assertEquals(1, attributes.length);
		assertEquals(ExternalViewerCache.EXTERNAL_URL, attributes[0].getName());
		assertNull(viewers.get(new ObjectIdentifier(ROOT, 10)));
	}

	@Test
	void globalTagIdsAreNeverReusedAndAFreshCacheReadsTheTagsBack() throws Exception
	{
		LabelCache labels = new LabelCache(ds);
		// Tag ids are handed out from 1 in the order the tags are added.
		assertEquals(1, labels.add(new Label(0, "a")).getId());
		assertEquals(2, labels.add(new Label(0, "b")).getId());
		assertThrows(IllegalNameException.class, () -> labels.add(new Label(0, "b")));
		labels.delete(1);
		assertNull(labels.get("a"));

		LabelCache fresh = new LabelCache(ds);
		assertEquals(List.of(2), tagIds(fresh.list()));
		// Name "a" is free again after the delete, yet the new tag gets id 3 rather than the
		// deleted id 1.
		assertEquals(3, fresh.add(new Label(0, "a")).getId());
	}

	@Test
	void userTagCountsFollowAddAndDelete() throws Exception
	{
		// Two user identifiers with model id 1; their object ids 100 and 101 are what list filters
		// on.
		ObjectIdentifier ann = new ObjectIdentifier(1, 100);
		ObjectIdentifier bob = new ObjectIdentifier(1, 101);
		CollectionCache collections = new CollectionCache(ds);
		UserCollection first = collections.addCollection("first", "", null, null, ann);
		collections.addCollection("second", "", List.of(bob), null, ann);
		// The name "first" is accepted again because the owner differs (bob instead of ann).
		collections.addCollection("first", "", null, null, bob);
		// An owner id of 0 lists the collections of every owner, by id.
		assertEquals(List.of(1, 2, 3), tagIds(collections.list(0, null, false)));
		assertEquals(2, collections.list(ann.getObjectId(), null, false).size());
		// With the last argument true, ann's two collections narrow to one.
		assertEquals(1, collections.list(ann.getObjectId(), null, true).size());

		collections.delete(first);
		assertEquals(1, collections.list(ann.getObjectId(), null, false).size());

		CollectionCache fresh = new CollectionCache(ds);
		assertEquals(3, fresh.list(0, null, false).size());
		// A new cache continues after the three ids already issued, so the next collection gets id
		// 4.
		assertEquals(4, fresh.addCollection("third", "", null, null, bob).getId());
	}
}
