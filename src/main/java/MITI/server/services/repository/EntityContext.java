package MITI.server.services.repository;

import MITI.server.services.common.external.Entity;

import java.util.ArrayList;

/**
 * One path of entities that hold an entity, and whether every link on it is an aggregation.
 */
public class EntityContext
{
	private ArrayList<Entity> entities = new ArrayList<Entity>();
	/**
	 * Defaults to false until setAggregation is called.
	 */
	private boolean aggregation;

	public Entity[] getEntities()
	{
		// Returns a new array on each call, in the order the entities were added, so changing it
		// leaves the path unchanged.
		return entities.toArray(new Entity[entities.size()]);
	}

	public void addEntity(Entity entity)
	{
		entities.add(entity);
	}

	public boolean isAggregation()
	{
		return aggregation;
	}

	public void setAggregation(boolean aggregation)
	{
		this.aggregation = aggregation;
	}
}
