/* Stand-in for the hosting server's common type of the same name: a typed link to the entity at its other end. */
package MITI.server.services.common.external;

import java.util.Comparator;

public class Relationship
{
	/**
	 * Orders relationships by position.
	 */
	public static final Comparator<Relationship> ByPosition = Comparator.comparingInt(Relationship::getPosition);

	private RelationshipType relationshipType;
	private Entity entity;
	private int position;

	public RelationshipType getRelationshipType()
	{
		return relationshipType;
	}

	public void setRelationshipType(RelationshipType relationshipType)
	{
		this.relationshipType = relationshipType;
	}

	/**
	 * The entity at the other end.
	 */
	public Entity getEntity()
	{
		return entity;
	}

	public void setEntity(Entity entity)
	{
		this.entity = entity;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}
}
