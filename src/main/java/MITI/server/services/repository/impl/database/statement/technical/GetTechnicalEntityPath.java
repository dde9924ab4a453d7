package MITI.server.services.repository.impl.database.statement.technical;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListEntities;

import java.sql.SQLException;

/**
 * Returns the path from an entity to the nearest entity of a specified relationship model or business entity.
 */
public class GetTechnicalEntityPath extends ListEntities
{
	/**
	 * Either the ID of the relationship model, or a BE with a parent.
	 */
	private ObjectIdentifier rootId;

	/**
	 * The desired entity.
	 */
	private ObjectIdentifier entityId;

	/**
	 * @param rootId
	 *            The ID of the root node.
	 * @param entityId
	 *            The ID of the entity for which the path is being computed.
	 */
	public GetTechnicalEntityPath(ObjectIdentifier rootId, ObjectIdentifier entityId)
	{
		super(null);
		this.rootId = rootId;
		this.entityId = entityId;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void buildSql() throws SQLException
	{
		// The recursion is seeded with the entity itself at rank 0, with group_type 0.
		String sql = "WITH " + getRecursiveKeyword() + " t(model_id, object_id, group_type, rnk) AS ("
				+ "\tSELECT ?, ?, 0, 0 " + getFromDual() + " UNION ALL ";

		// Databases that allow an outer join inside a recursive CTE use a single recursive branch.
		// The others use two UNION ALL branches that give the same rows.
		if (supportsCteOuterJoin())
		{
			// A row reached through a group (group_type!=0) is carried forward once with
			// group_type 0, so the walk continues from that entity. Otherwise the walk goes to the
			// source of a same-model relationship with system_type 1, or of a system_type 2
			// relationship whose source is in the root model.
			sql += "\tSELECT COALESCE(r.src_model_id, t.model_id), COALESCE(r.src_object_id, t.object_id), "
					+ "COALESCE(r.group_type, 0), t.rnk+1" + "\t\tFROM t"
					+ "\t\t\tLEFT OUTER JOIN relationship r ON (t.group_type=0 AND r.dst_model_id=t.model_id "
					+ "AND r.dst_object_id=t.object_id)" + "\t\tWHERE t.group_type!=0 OR (r.group_type IS NOT NULL "
					+ "AND ((r.system_type=" + 1 + " AND r.src_model_id=r.dst_model_id "
					+ "AND r.relationship_type IS NOT NULL) OR (r.system_type=" + 2
					+ " AND r.src_model_id=?)))";
		}
		else
		{
			sql += "\tSELECT t.model_id, t.object_id, 0, t.rnk+1" + "\t\tFROM t" + "\t\tWHERE t.group_type!=0 UNION ALL "
					+ "\tSELECT r.src_model_id, r.src_object_id, r.group_type, t.rnk+1" + "\t\tFROM t"
					+ "\t\t\tINNER JOIN relationship r ON (r.dst_model_id=t.model_id AND r.dst_object_id=t.object_id)"
					+ "\t\tWHERE t.group_type=0 AND ((r.system_type=" + 1
					+ " AND r.src_model_id=r.dst_model_id " + "AND r.relationship_type IS NOT NULL) OR (r.system_type="
					+ 2 + " AND r.src_model_id=?))";
		}
		// For group rows, entity_type is replaced by the group type and system_type by -1. Sorting
		// by descending rank lists the path from the top down to the entity.
		sql += ")" + "SELECT e.model_id, e.object_id, CASE WHEN t.group_type = 0 THEN e.entity_type ELSE t.group_type END, "
				+ "CASE WHEN t.group_type = 0 THEN e.system_type ELSE -1 END, e.object_name" + "\tFROM t"
				+ "\t\tINNER JOIN entity e ON (e.model_id=t.model_id AND e.object_id=t.object_id)" + "\tORDER BY t.rnk DESC";

		// Placeholders are bound in order: the seed entity's model id and object id, then the root
		// model id used for the system_type 2 step.
		setInt(entityId.getModelId());
		setInt(entityId.getObjectId());
		setInt(rootId.getModelId());
		setSql(sql);
	}
}
