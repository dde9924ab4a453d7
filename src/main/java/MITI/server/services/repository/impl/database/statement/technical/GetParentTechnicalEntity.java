package MITI.server.services.repository.impl.database.statement.technical;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListEntities;

import java.sql.SQLException;

/**
 * Returns the parent object of an entity, if any.
 */
public class GetParentTechnicalEntity extends ListEntities
{
	/**
	 * The desired entity.
	 */
	private ObjectIdentifier entityId = null;

	/**
	 * @param entityId
	 *            The ID of the entity whose parent is being requested.
	 */
	public GetParentTechnicalEntity(ObjectIdentifier entityId)
	{
		// No custom attribute types are requested, so only the base entity columns are selected.
		super(null);
		this.entityId = entityId;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void buildSql() throws SQLException
	{
		// The parent is the source side of a relationship whose destination is the given entity,
		// limited to system_type 1. Several parents come back ordered by relationship_type.
		setSql("SELECT e.model_id, e.object_id, e.entity_type, e.system_type, e.object_name "
				+ " FROM relationship r "
				+ "   INNER JOIN entity e ON (e.model_id=r.src_model_id AND e.object_id=r.src_object_id) "
				+ " WHERE r.dst_model_id=? AND r.dst_object_id=? AND r.system_type="
				+ 1 + "  ORDER BY r.relationship_type");
		// Model id and object id are bound in the order of the dst_* placeholders.
		setInt(entityId.getModelId());
		setInt(entityId.getObjectId());
	}
}
