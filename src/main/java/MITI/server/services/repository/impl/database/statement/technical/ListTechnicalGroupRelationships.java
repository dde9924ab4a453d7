package MITI.server.services.repository.impl.database.statement.technical;

import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListRelationships;

import java.sql.SQLException;

/**
 * Lists the entities in a technical group relationship.
 */
public class ListTechnicalGroupRelationships extends ListRelationships
{
	/**
	 * The type of group.
	 */
	private int groupType;

	/**
	 * @param entityId
	 *            The ID of the group entity for which the "child" entities are being requested.
	 * @param groupType
	 *            The group relationship type.
	 * @param types
	 *            If specified, custom attributes relative to the entity and administrative entities.
	 */
	public ListTechnicalGroupRelationships(ObjectIdentifier entityId, int groupType, AttributeType[] types)
	{
		super(entityId, types);
		this.groupType = groupType;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void buildSql() throws SQLException
	{
		// The constant 0 in the group column keeps the column layout of ListRelationships.
		String sql = "SELECT e.model_id, e.object_id, e.entity_type, e.system_type, e.object_name, 0, "
				+ "r.relationship_type, r.system_type, r.position" + addEntityTechnicalAttributes("e")
				+ "  FROM relationship r "
				+ "    INNER JOIN entity e ON (e.model_id=r.dst_model_id AND e.object_id=r.dst_object_id AND e.entity_type IS NOT NULL) "
				+ " WHERE r.src_model_id=? and r.src_object_id=? AND r.group_type=? AND r.relationship_type IS NOT NULL";
		// Bound in the order of the placeholders: source model id, source object id, group type.
		setInt(entityId.getModelId());
		setInt(entityId.getObjectId());
		setInt(groupType);

		setSql(sql);
	}
}
