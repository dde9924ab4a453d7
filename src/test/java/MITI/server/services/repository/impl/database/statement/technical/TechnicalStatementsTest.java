package MITI.server.services.repository.impl.database.statement.technical;

import static org.junit.jupiter.api.Assertions.assertEquals;

import MITI.sdk.util.HashUtil;
import MITI.sdk.util.PathUtil;
import MITI.server.services.common.external.AttributeSystemType;
import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.tag.TagStatus;
import MITI.server.services.common.tag.global.SemanticType;
import MITI.server.services.repository.database.DbAttribute;
import MITI.server.services.repository.database.DbRelationship;
import MITI.server.services.repository.database.DbType;
import MITI.server.services.repository.impl.database.statement.TestModel;
import MITI.server.services.repository.impl.database.statement.editable.CreateAttribute;
import MITI.server.services.repository.impl.database.statement.editable.CreateRelationship;
import MITI.server.services.repository.impl.database.statement.ids.AddObjectIdHash;
import MITI.server.services.repository.impl.database.statement.ids.GetEntityByHash;
import MITI.server.services.repository.impl.database.statement.tag.TagModelObject;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TechnicalStatementsTest extends TestModel
{
	/** A link of the given system type (1: containment) and technical type. */
	private static void link(int from, int systemType, int type, int to) throws Exception
	{
		ds.executeStatement(new CreateRelationship(id(from), new DbRelationship(new DbType(type, systemType), 0, null), id(to)));
	}

	/**
	 * Model M holds table T, which holds column C (type 12) and a feature C (type 11); M also holds
	 * a column C and refers (system type 0) to the first C. The path M/T/C with types finds the
	 * column two levels down; its path, given back, is the caller's path, so the hash of its text
	 * (stored as computeObjectHash does) finds it by the caller's path (as getTechnicalEntityByPath
	 * looks first).
	 */
	@Test
	void pathFindsTheEntityAndIsGivenBackWithTheSameHash() throws Exception
	{
		create(1, "M", 218, 9);
		create(2, "T", 10, 1);
		create(3, "C", 12, 2);
		// Same name as C at 3 but type 11, so the typed path must skip it.
		create(4, "C", 11, 2);
		// Same name and type as 3 but directly under M, so only its depth keeps it out of the
		// result.
		create(5, "C", 12, 2);
		link(1, 1, 1031, 2);
		link(2, 1, 1033, 3);
		link(2, 1, 1033, 4);
		link(1, 1, 1031, 5);
		// A reference of system type 0 into 3: the path given back must still run through T, not
		// through 5.
		link(5, 0, 1040, 3);
		Entity[] path = {entity("M", 218), entity("T", 10), entity("C", 12)};

		GetTechnicalEntityByPath byPath = new GetTechnicalEntityByPath(ROOT, path, false);
		ds.executeStatement(byPath);
		assertEquals(List.of(id(3)), ids(byPath.getResults()));

		GetTechnicalEntityPath back = new GetTechnicalEntityPath(ROOT, id(3));
		ds.executeStatement(back);
		// An array, as serializeEntityPathToString takes one.
		Entity[] given = back.getResults().toArray(new Entity[0]);
		assertEquals(List.of(ROOT, id(2), id(3)), ids(Arrays.asList(given)));

		// Stores the hash of the given-back path and looks it up by the hash of the caller's path,
		// which passes only when both paths serialize to the same text.
		ds.executeStatement(new AddObjectIdHash(id(3), new HashId(HashId.HashType.TECHNICAL_PATH, HashUtil.hash(PathUtil.serializeEntityPathToString(given, true)))));
		GetEntityByHash byHash = new GetEntityByHash(ROOT, new HashId(HashId.HashType.TECHNICAL_PATH, HashUtil.hash(PathUtil.serializeEntityPathToString(path, true))));
		ds.executeStatement(byHash);
		assertEquals(id(3), byHash.getResult().getId());
	}

	/** The attribute columns of a listing: a custom attribute's value, and the semantic types that are not rejected, as a list. */
	@Test
	void listingCarriesCustomAttributeAndSemanticTypesNotRejected() throws Exception
	{
		create(10, "D", 10, 1);
		// Same type pair (5, 14) as udp below, by which the value is read back.
		ds.executeStatement(new CreateAttribute(id(10), new DbAttribute(new DbType(5, 14), 0, "owner")));
		ds.executeStatement(new TagModelObject(new SemanticType(7, "email"), id(10), TagStatus.APPROVED));
		ds.executeStatement(new TagModelObject(new SemanticType(8, "phone"), id(10), TagStatus.PROPOSED));
		// Rejected, so it must not appear among the listed semantic types.
		ds.executeStatement(new TagModelObject(new SemanticType(9, "name"), id(10), TagStatus.REJECTED));

		AttributeType udp = new AttributeType(5, 14);
		ListTechnicalEntities list = new ListTechnicalEntities(ROOT, new int[] {10}, new AttributeType[] {udp, AttributeSystemType.SEMANTIC_TYPE});
		ds.executeStatement(list);
		Entity found = list.getResult();
		assertEquals("owner", found.getStringValue(udp));
		// The types come as one comma-separated string of ids, compared as a set, so their order
		// is not checked: 7 and 8, without the rejected 9.
		assertEquals(Set.of("7", "8"), Set.of(found.getStringValue(AttributeSystemType.SEMANTIC_TYPE).split(",")));
	}
}
