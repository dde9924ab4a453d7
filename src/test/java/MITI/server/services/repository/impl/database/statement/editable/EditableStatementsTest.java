/*
 * Exercises editable repository statements against one test database, created once for the whole
 * class rather than per test. The tests cover cascading entity deletion in model 20, and custom
 * attributes and relationships kept for an object hash under a content object of the root model.
 * Each test runs statements through the RepositoryDataSource. It then reads the outcome back
 * through listing statements or by counting rows through the raw MIRDataSource. The two content
 * tests share CONTENT and OBJECT.
 */
package MITI.server.services.repository.impl.database.statement.editable;

import static MITI.server.services.repository.impl.database.TestDatabase.count;
import static org.junit.jupiter.api.Assertions.assertEquals;

import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.ContentAttribute;
import MITI.server.services.repository.ContentRelationship;
import MITI.server.services.repository.Repository;
import MITI.server.services.repository.database.DbEntity;
import MITI.server.services.repository.database.DbRelationship;
import MITI.server.services.repository.database.DbType;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.TestDatabase;
import MITI.util.database.MIRDataSource;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EditableStatementsTest
{
	/**
	 * Raw handle used for row counts; ds wraps it to run statements.
	 */
	private static MIRDataSource db;
	private static RepositoryDataSource ds;

	/**
	 * A content object in the root model; the content tests key their rows by it together with a
	 * hash.
	 */
	private static final ObjectIdentifier CONTENT = new ObjectIdentifier(Repository.ROOT.getModelId(), 10);
	/**
	 * Two distinct one-byte native-id hashes; OTHER is passed as the target hash of the created
	 * relationship.
	 */
	private static final HashId OBJECT = new HashId(HashId.HashType.NATIVE_ID, new byte[] {1}), OTHER = new HashId(HashId.HashType.NATIVE_ID, new byte[] {2});

	@BeforeAll
	static void setUp() throws Exception
	{
		db = TestDatabase.create();
		ds = new RepositoryDataSource(db);
	}

	/**
	 * Reads back the values of the given attribute type on OBJECT in CONTENT, in result order.
	 */
	private static List<String> values(AttributeType type) throws Exception
	{
		ListContentAttributes list = new ListContentAttributes(CONTENT, OBJECT, type);
		ds.executeStatement(list);
		return list.getResults().stream().map(ContentAttribute::getValue).toList();
	}

	@Test
	void deleteEntityRemovesWhatItContainsAndItsDependents() throws Exception
	{
		// 1 contains 2; 3 (of the dependent type 9) and 4 (of type 8) refer to 2.
		int[] types = {1, 1, 9, 8};
		// Entities 1 to 4 of model 20 take types 1, 1, 9 and 8 from the array at index i-1, all
		// with system type 1.
		for (int i = 1; i <= 4; i++)
			ds.executeStatement(new CreateEntity(new ObjectIdentifier(20, i), new DbEntity("e" + i, new DbType(types[i - 1], 1))));
		ds.executeStatement(new CreateRelationship(new ObjectIdentifier(20, 1), new DbRelationship(new DbType(1, 1), 0, null), new ObjectIdentifier(20, 2)));
		for (int i = 3; i <= 4; i++)
			ds.executeStatement(new CreateRelationship(new ObjectIdentifier(20, i), new DbRelationship(new DbType(1, 0), 0, null), new ObjectIdentifier(20, 2)));

		// Deletes entity 1 with 9 as the dependent type. The result is 1, then 2, which it
		// contains, then 3, which is of type 9 and refers to 2. Entity 4 of type 8 stays, so one
		// entity remains and no relationship from model 20 is left.
		DeleteEntity delete = new DeleteEntity(1, new ObjectIdentifier(20, 1), new int[] {9});
		ds.executeStatement(delete);

		// Set.of makes the check ignore the order of the returned ids.
		assertEquals(Set.of(new ObjectIdentifier(20, 1), new ObjectIdentifier(20, 2), new ObjectIdentifier(20, 3)), Set.of(delete.getResults()));
		assertEquals(1, count(db, "entity", "model_id=20"));
		assertEquals(0, count(db, "relationship", "src_model_id=20"));
	}

	@Test
	void contentCustomAttributeIsSavedReadBackAndRemoved() throws Exception
	{
		// AttributeType takes 5 then 14, while the content statements take 14 then 5; the
		// read-back shows that both name the same attribute.
		AttributeType udp = new AttributeType(5, 14);
		// The second set replaces "v" and attribute 6 is a separate one. The default for 5 does
		// not override the existing value, so only "w" is listed.
		ds.executeStatement(new SetContentAttribute(CONTENT, OBJECT, 14, 5, "v"));
		ds.executeStatement(new SetContentAttribute(CONTENT, OBJECT, 14, 5, "w"));
		ds.executeStatement(new SetContentAttribute(CONTENT, OBJECT, 14, 6, "other"));
		ds.executeStatement(new SetContentAttributeDefault(CONTENT, OBJECT, 14, 5, "default"));
		assertEquals(List.of("w"), values(udp));

		// Once the value is removed the list is empty, and only then does the default show up as
		// the value.
		ds.executeStatement(new RemoveContentAttribute(CONTENT, OBJECT, 14, 5));
		assertEquals(List.of(), values(udp));
		ds.executeStatement(new SetContentAttributeDefault(CONTENT, OBJECT, 14, 5, "default"));
		assertEquals(List.of("default"), values(udp));
	}

	@Test
	void contentRelationshipIsListedUpdatedAndDeletedByItsOwnHash() throws Exception
	{
		HashId relationship = new HashId(HashId.HashType.NATIVE_ID, new byte[] {3});
		ObjectIdentifier target = new ObjectIdentifier(Repository.ROOT.getModelId(), 11);
		// Creates the relationship under OBJECT with its own hash, type 5, target 11 and value
		// "v"; the update and delete find it by that hash and type alone.
		ds.executeStatement(new CreateContentRelationship(CONTENT, OBJECT, relationship, 5, target, OTHER, "v"));
		ds.executeStatement(new UpdateContentRelationship(CONTENT, relationship, 5, "w"));

		ListContentRelationships list = new ListContentRelationships(CONTENT, OBJECT, 5);
		ds.executeStatement(list);
		ContentRelationship found = list.getResults().iterator().next();
		assertEquals(List.of(target, "w"), List.of(found.getDstContentId(), found.getValue()));

		ds.executeStatement(new DeleteContentRelationship(CONTENT, relationship, 5));
		// Reruns the same list statement; its results reflect the latest execution.
		ds.executeStatement(list);
		assertEquals(0, list.getResults().size());
	}
}
