package MITI.server.services.repository.impl.database.statement.technical;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListEntities;

import java.sql.SQLException;

/**
 * Returns all technical entities related to an specified entity.
 */
public class ListRelatedTechnicalEntities extends ListEntities
{
	/**
	 * The entity whose related entities are listed.
	 */
	private ObjectIdentifier entityId = null;

	/**
	 * Entity types to be considered. If null, then consider all types of entities.
	 */
	private int[] entityTypes = null;

	/**
	 * @param entityId
	 *            The ID of the entity whose related entities are listed.
	 * @param entityTypes
	 *            Entity types to be considered.
	 */
	public ListRelatedTechnicalEntities(ObjectIdentifier entityId, int[] entityTypes)
	{
		super(null);
		this.entityId = entityId;
		this.entityTypes = entityTypes;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void buildSql() throws SQLException
	{
		// UNION removes duplicates, so an entity related in both directions appears only once.
		String sql = "SELECT e.model_id, e.object_id, e.entity_type, e.system_type, e.object_name"
				+ addEntityTechnicalAttributes("e") + "\tFROM (" + "\t\tSELECT dst_model_id AS model_id, "
				+ "dst_object_id AS object_id FROM relationship WHERE src_model_id=? and src_object_id=?"
				+ "\t\tUNION " + "\t\tSELECT src_model_id AS model_id, src_object_id AS object_id FROM relationship "
				+ "WHERE dst_model_id=? and dst_object_id=?" + "\t) t INNER JOIN entity e ON (e.model_id=t.model_id "
				+ "AND e.object_id=t.object_id AND e.entity_type IS NOT NULL)";
		// The entity id is bound twice, once for each side of the union.
		setInt(entityId.getModelId());
		setInt(entityId.getObjectId());
		setInt(entityId.getModelId());
		setInt(entityId.getObjectId());
		// A null entityTypes adds no filter.
		if (entityTypes != null)
			sql += " WHERE " + inList("e.entity_type", entityTypes);

		setSql(sql);
	}
}
