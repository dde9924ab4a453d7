/*
 * Tests the statements for custom attributes and for objects of the root model, against one test
 * database created once for the class. The first test defines a custom attribute and sets its
 * values on root-model objects and on entity attributes of model 20. It then deletes values by
 * model and object type, and finally removes the attribute itself, checking each step through Get
 * and row counts. The second test builds a folder tree under Repository.ROOT. It checks that a
 * typed name path resolves to one object, and that the path given back for that object resolves to
 * it again.
 */
package MITI.server.services.repository.impl.database.statement.mir;

import static MITI.server.services.repository.impl.database.TestDatabase.count;
import static org.junit.jupiter.api.Assertions.assertEquals;

import MITI.sdk.MIRAssociationType;
import MITI.sdk.MIRElementType;
import MITI.sdk.MIRMetaLink;
import MITI.server.services.common.external.CustomAttribute;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.external.EntityType;
import MITI.server.services.common.mir.AttributeValue;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.Repository;
import MITI.server.services.repository.database.DbAttribute;
import MITI.server.services.repository.database.DbEntity;
import MITI.server.services.repository.database.DbType;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.TestDatabase;
import MITI.server.services.repository.impl.database.statement.editable.CreateAttribute;
import MITI.server.services.repository.impl.database.statement.editable.CreateEntity;
import MITI.util.database.MIRDataSource;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MirStatementsTest
{
	private static MIRDataSource db;
	private static RepositoryDataSource ds;

	@BeforeAll
	static void setUp() throws Exception
	{
		db = TestDatabase.create();
		ds = new RepositoryDataSource(db);
	}

	/**
	 * Runs Get on a single id and lists name=value for its custom attributes. When there is no
	 * result or the attributes are null, it returns an empty list, and the filter keeps only
	 * values flagged as custom.
	 */
	private static List<String> udpValues(ObjectIdentifier id) throws Exception
	{
		Get get = new Get(new ObjectIdentifier[] {id}, new short[0], true);
		ds.executeStatement(get);
		if (get.getResults().length == 0 || get.getResults()[0].getAttributes() == null)
			return List.of();
		return Arrays.stream(get.getResults()[0].getAttributes()).filter(AttributeValue::_isUdp).map(a -> a.getName() + "=" + a.getValue()).toList();
	}

	/** A custom attribute saved on a repository object (type 31 or 158) and on model objects (types 31 and 158) of model 20. */
	@Test
	void customAttributeIsSavedReadBackAndItsValuesDeletedByScopeThenAll() throws Exception
	{
		// Defines "owner" with the first constant of the data type enum; the statement's result
		// gives the id used from here on.
		CustomAttribute udp = new CustomAttribute(0);
		udp.setName("owner");
		udp.setDataType(CustomAttribute.DataType.values()[0]);
		CreateCustomAttribute create = new CreateCustomAttribute(udp);
		ds.executeStatement(create);
		int id = create.getResult();
		ListCustomAttributes list = new ListCustomAttributes();
		ds.executeStatement(list);
		// The check assumes the new attribute is first in the list.
		assertEquals("owner", list.getResults()[0].getName());

		int root = Repository.ROOT.getModelId();
		ObjectIdentifier a = new ObjectIdentifier(root, 10), b = new ObjectIdentifier(root, 11);
		ds.executeStatement(new CreateMirObject(a, 31, "a"));
		ds.executeStatement(new CreateMirObject(b, 158, "b"));
		// Setting a twice leaves only the later value "y".
		ds.executeStatement(new SetMirCustomAttribute(a, 31, id, "x"));
		ds.executeStatement(new SetMirCustomAttribute(a, 31, id, "y"));
		ds.executeStatement(new SetMirCustomAttribute(b, 158, id, "z"));
		assertEquals(List.of("owner=y"), udpValues(a));
		// Model 20 gets entity 1 of type 31 and entity 2 of type 158, each holding a value of the
		// new attribute stored as type (id, 14).
		for (int i = 1; i <= 2; i++)
		{
			DbType type = new DbType(i == 1 ? 31 : 158, 1);
			ds.executeStatement(new CreateEntity(new ObjectIdentifier(20, i), new DbEntity("e", type)));
			ds.executeStatement(new CreateAttribute(new ObjectIdentifier(20, i), new DbAttribute(new DbType(id, 14), 0, "v")));
		}

		// Deletes values in the root model and in model 20, only for objects of type 31. As a
		// result, a loses "y" and entity 1 loses its row, while b keeps "z" and entity 2 keeps its
		// row.
		ds.executeStatement(new DeleteCustomAttributeValues(id, List.of(root, 20), List.of(31)));
		assertEquals(List.of(), udpValues(a));
		assertEquals(List.of("owner=z"), udpValues(b));
		assertEquals(1, count(db, "attribute", "model_id=20 AND object_id=2"));
		assertEquals(0, count(db, "attribute", "model_id=20 AND object_id=1"));

		// Removing the definition clears what is left: the list is empty, b has no value, and
		// model 20 has no attribute rows.
		ds.executeStatement(new DeleteCustomAttribute(id, List.of(20)));
		ds.executeStatement(list);
		assertEquals(0, list.getResults().length);
		assertEquals(List.of(), udpValues(b));
		assertEquals(0, count(db, "attribute", "model_id=20"));
	}

	/**
	 * Builds an unsaved path step from a name and a type, with system type 0.
	 */
	private static Entity entity(String name, int type)
	{
		Entity e = new Entity();
		e.setName(name);
		e.setEntityType(new EntityType(type, 0));
		return e;
	}

	/**
	 * Folder F of the root holds content C and a version C; the root holds another content C. The
	 * path Repository/F/C with types finds the content two levels down from the root (seeded as
	 * "Repository" of type 3), and the path given back finds it again.
	 */
	@Test
	void pathFromTheRootFindsTheObjectAndIsGivenBack() throws Exception
	{
		int root = Repository.ROOT.getModelId();
		ObjectIdentifier folder = new ObjectIdentifier(root, 30), content = new ObjectIdentifier(root, 31), version = new ObjectIdentifier(root, 32),
			other = new ObjectIdentifier(root, 33);
		// Version 32 shares the name C with the content but has another type, and content 33 named
		// C is held by the root directly; the path must select neither of them.
		ds.executeStatement(new CreateMirObject(folder, MIRElementType.FOLDER, "F"));
		ds.executeStatement(new CreateMirObject(content, MIRElementType.CONTENT, "C"));
		ds.executeStatement(new CreateMirObject(version, MIRElementType.VERSION, "C"));
		ds.executeStatement(new CreateMirObject(other, MIRElementType.CONTENT, "C"));
		// One folder-objects metalink links the root to F, F to C and to its version, and the root
		// to the other C.
		MIRMetaLink holds = MIRMetaLink.getByAssociationType(MIRAssociationType.FOLDER_OBJECTS);
		ds.executeStatement(new CreateMirRelationship(Repository.ROOT, holds, folder));
		ds.executeStatement(new CreateMirRelationship(folder, holds, content));
		ds.executeStatement(new CreateMirRelationship(folder, holds, version));
		ds.executeStatement(new CreateMirRelationship(Repository.ROOT, holds, other));

		// The steps begin with the root itself named "Repository"; matching on both name and type
		// picks object 31 alone.
		GetMirEntityByPath byPath = new GetMirEntityByPath(Repository.ROOT,
			new Entity[] {entity("Repository", MIRElementType.REPOSITORY), entity("F", MIRElementType.FOLDER), entity("C", MIRElementType.CONTENT)}, false);
		ds.executeStatement(byPath);
		assertEquals(List.of(content), byPath.getResults().stream().map(Entity::getId).toList());

		// The path given back has three steps, running from the root down through the folder to
		// the content.
		GetMirEntityPath back = new GetMirEntityPath(content, true);
		ds.executeStatement(back);
		Entity[] given = back.getResults().toArray(new Entity[0]);
		assertEquals(List.of(Repository.ROOT, folder, content), Arrays.stream(given).map(Entity::getId).toList());
		// Feeds the returned path unchanged into the lookup; getResult gives the single match.
		GetMirEntityByPath again = new GetMirEntityByPath(Repository.ROOT, given, false);
		ds.executeStatement(again);
		assertEquals(content, again.getResult().getId());
	}
}
