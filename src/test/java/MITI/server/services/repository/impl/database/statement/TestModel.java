/*
 * Shared setup and helpers for statement tests that work in model 30. Subclasses get one data
 * source, opened once per class in a static @BeforeAll. They build object ids in that model, save
 * entities by running CreateEntity statements, build unsaved Entity values to match against, and
 * reduce query results to lists of ids. setUp must run before any create call, because create uses
 * the static ds.
 */
package MITI.server.services.repository.impl.database.statement;

import MITI.server.services.common.external.Entity;
import MITI.server.services.common.external.EntityType;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.database.DbEntity;
import MITI.server.services.repository.database.DbType;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.TestDatabase;
import MITI.server.services.repository.impl.database.statement.editable.CreateEntity;

import java.util.List;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.BeforeAll;

/** The statement tests on the entities of one model, in the emptied test database: its objects' ids, entities created in it and entities to look for. */
public abstract class TestModel
{
	protected static RepositoryDataSource ds;

	/**
	 * Every id built by id() falls in this model, and ROOT is its object 1.
	 */
	protected static final int MODEL = 30;
	protected static final ObjectIdentifier ROOT = id(1);

	@BeforeAll
	protected static void setUp() throws Exception
	{
		ds = new RepositoryDataSource(TestDatabase.create());
	}

	protected static ObjectIdentifier id(int objectId)
	{
		return new ObjectIdentifier(MODEL, objectId);
	}

	/**
	 * Saves the entity by running a CreateEntity statement through ds.
	 */
	protected static void create(int objectId, String name, DbType type) throws Exception
	{
		ds.executeStatement(new CreateEntity(id(objectId), new DbEntity(name, type)));
	}

	protected static void create(int objectId, String name, int type, int systemType) throws Exception
	{
		create(objectId, name, new DbType(type, systemType));
	}

	protected static Entity entity(String name, int type, int systemType)
	{
		Entity e = new Entity();
		e.setName(name);
		e.setEntityType(new EntityType(type, systemType));
		return e;
	}

	/**
	 * Passes 0 as the system type.
	 */
	protected static Entity entity(String name, int type)
	{
		return entity(name, type, 0);
	}

	protected static List<ObjectIdentifier> ids(Iterable<Entity> entities)
	{
		// Keeps the iteration order of the results, so assertions compare ordered lists; toList
		// gives an unmodifiable list.
		return StreamSupport.stream(entities.spliterator(), false).map(Entity::getId).toList();
	}
}
