package MITI.server.services.repository.impl.database.statement.packaging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import MITI.server.services.common.external.AttributeSystemType;
import MITI.server.services.common.external.Entity;
import MITI.server.services.repository.database.DbAttribute;
import MITI.server.services.repository.database.DbType;
import MITI.server.services.repository.impl.database.statement.TestModel;
import MITI.server.services.repository.impl.database.statement.editable.CreateAttribute;
import MITI.server.services.repository.impl.database.statement.editable.CreateLineageLink;

import java.util.List;

import org.junit.jupiter.api.Test;

class PackagingStatementsTest extends TestModel
{
	/**
	 * Model M packages table T (link type 7), which packages column C and a C of another system
	 * type. The profiled path M/T/C of system types finds the column two levels down (as data
	 * profiling stores its results), and its path is given back with its physical name.
	 */
	@Test
	void packagingPathFindsTheEntityAndIsGivenBack() throws Exception
	{
		create(1, "M", 218, 9);
		create(2, "T", 10, 1);
		create(3, "C", 12, 2);
		// A second C under T with other types than the first; only the types in the path tell the
		// two apart.
		create(4, "C", 10, 1);
		// Gives C the physical name that the last entity of the path given back must carry.
		ds.executeStatement(new CreateAttribute(id(3), new DbAttribute(new DbType(null, 2), 0, "COL_C")));
		// The links start at ROOT, and the path given back begins with it, standing for M of the
		// searched path.
		ds.executeStatement(new CreateLineageLink(ROOT, id(2), (byte) 7, 0));
		ds.executeStatement(new CreateLineageLink(id(2), id(3), (byte) 7, 0));
		ds.executeStatement(new CreateLineageLink(id(2), id(4), (byte) 7, 0));

		GetDataPackagingEntityByPath byPath = new GetDataPackagingEntityByPath(ROOT, new Entity[] {entity("M", 218, 9), entity("T", 10, 1), entity("C", 12, 2)});
		ds.executeStatement(byPath);
		assertEquals(List.of(id(3)), ids(byPath.getResults()));

		GetDataPackagingEntityPath back = new GetDataPackagingEntityPath(id(3));
		ds.executeStatement(back);
		assertEquals(List.of(ROOT, id(2), id(3)), ids(back.getResults()));
		// reduce keeps the last element, the column itself.
		assertEquals("COL_C", back.getResults().stream().reduce((a, b) -> b).get().getStringValue(AttributeSystemType.PHYSICAL_NAME));
	}
}
