package MITI.server.services.repository.impl.database.statement.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import MITI.sdk.util.HashUtil;
import MITI.sdk.util.PathUtil;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.ids.HashId;
import MITI.server.services.repository.database.DbRelationship;
import MITI.server.services.repository.database.DbType;
import MITI.server.services.repository.impl.database.statement.TestModel;
import MITI.server.services.repository.impl.database.statement.editable.CreateRelationship;
import MITI.server.services.repository.impl.database.statement.ids.AddObjectIdHash;
import MITI.server.services.repository.impl.database.statement.ids.GetEntityByHash;

import java.util.List;

import org.junit.jupiter.api.Test;

class BusinessStatementsTest extends TestModel
{
	private static void create(int objectId, String name, int type, int systemType, int businessType) throws Exception
	{
		DbType t = new DbType(type, systemType);
		t.setBusinessType(businessType);
		create(objectId, name, t);
	}

	/** A containment link (system type 1) of the business type, or of the technical type only when the business type is null. */
	private static void contain(int from, Integer businessType, int to) throws Exception
	{
		DbType t = new DbType(businessType == null ? 1033 : null, 1);
		t.setBusinessType(businessType);
		ds.executeStatement(new CreateRelationship(id(from), new DbRelationship(t, 0, null), id(to)));
	}

	/**
	 * Glossary G holds category K by a business link, which holds term E; K also holds an E of
	 * another business type, and an E of the same type by a technical link only. The path G/K/E
	 * of business types finds the term two levels down; its business path, given back, hashes as
	 * the caller's path does.
	 */
	@Test
	void businessPathFindsTheEntityAndIsGivenBackWithTheSameHash() throws Exception
	{
		// The last argument is the business type that the path entities match on. The technical
		// types differ from the path's on purpose.
		create(1, "G", 218, 9, 101);
		create(2, "K", 10, 1, 102);
		create(3, "E", 12, 2, 103);
		create(4, "E", 12, 2, 104);
		create(5, "E", 12, 2, 103);
		contain(1, 201, 2);
		contain(2, 202, 3);
		contain(2, 202, 4);
		// Object 5 matches by name and business type but hangs only by a technical link, and
		// object 4 differs only in business type, so only object 3 may be found.
		contain(2, null, 5);
		Entity[] path = {entity("G", 101), entity("K", 102), entity("E", 103)};

		GetBusinessEntityByPath byPath = new GetBusinessEntityByPath(ROOT, path, false);
		ds.executeStatement(byPath);
		assertEquals(List.of(id(3)), ids(byPath.getResults()));

		GetBusinessEntityPath back = new GetBusinessEntityPath(ROOT, id(3), true);
		ds.executeStatement(back);
		Entity[] given = back.getResults().toArray(new Entity[0]);
		// The path given back starts at ROOT, which is G as object 1, so three entries cover the
		// two levels down.
		assertEquals(List.of(ROOT, id(2), id(3)), ids(List.of(given)));

		ds.executeStatement(new AddObjectIdHash(id(3), new HashId(HashId.HashType.BUSINESS_PATH, HashUtil.hash(PathUtil.serializeEntityPathToString(given, true)))));
		GetEntityByHash byHash = new GetEntityByHash(ROOT, new HashId(HashId.HashType.BUSINESS_PATH, HashUtil.hash(PathUtil.serializeEntityPathToString(path, true))));
		ds.executeStatement(byHash);
		assertEquals(id(3), byHash.getResult().getId());
	}
}
