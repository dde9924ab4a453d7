package MITI.server.services.repository.impl.database.statement.technical;

import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListRelationships;

import java.sql.SQLException;

/**
 * Returns a map of technical relationships from a specified entity.
 */
public class ListTechnicalRelationships extends ListRelationships
{
	/** Whether the relationships from groups (ie, source model = repository) should be omitted. */
	private boolean skipGroups = false;

	/**
	 * @param fromEnt
	 *            The entity for which the relationships are being requested.
	 * @param types
	 *            If specified, the custom attributes for the relationship and related entities.
	 * @param skipGroups
	 *            Whether the relationships from groups (ie, source model = repository) should be omitted.
	 */
	public ListTechnicalRelationships(ObjectIdentifier fromEnt, AttributeType[] types, boolean skipGroups)
	{
		super(fromEnt, types);
		this.skipGroups = skipGroups;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void buildSql() throws SQLException
	{
		// When groups are kept, ROW_NUMBER counts rows within each group_type, and cnt<2 keeps
		// only the lowest-position relationship of each group. Relationships with group_type 0 are
		// always kept.
		String sql = "SELECT e.model_id, e.object_id, e.entity_type, e.system_type, e.object_name, "
				+ (skipGroups ? "0" : "r.group_type") + ", " + "r.relationship_type, r.system_type, r.position"
				+ addEntityTechnicalAttributes("e") + "  FROM (" + "    SELECT dst_model_id, dst_object_id, "
				+ "relationship_type, system_type, group_type, business_type, position, cnt" + "      FROM ("
				+ "\t    SELECT src_model_id, src_object_id, dst_model_id, dst_object_id, "
				+ "relationship_type, system_type, group_type, business_type, position, "
				+ (skipGroups ? "0" : "ROW_NUMBER() OVER (PARTITION BY group_type ORDER BY position)") + " AS cnt"
				+ "\t      FROM relationship"
				+ "\t      WHERE src_model_id=? AND src_object_id=? AND relationship_type IS NOT NULL"
				+ "       ) t" + "      WHERE t.group_type=0 OR t.cnt<2" + "    ) r INNER JOIN entity e "
				+ "ON (e.model_id=r.dst_model_id AND e.object_id=r.dst_object_id "
				+ "AND e.entity_type IS NOT NULL)";
		// The entity id comes from the ListRelationships superclass and fills the only two
		// placeholders.
		setInt(entityId.getModelId());
		setInt(entityId.getObjectId());

		setSql(sql);
	}
}
