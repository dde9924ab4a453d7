package MITI.server.services.repository.impl.database.statement.technical;

import MITI.server.services.common.external.Entity;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListEntities;
import MITI.util.database.MIRDataSource;

import java.sql.SQLException;

/**
 * Returns collections of entities starting from a specified model and entity.
 */
public class GetTechnicalEntityByPath extends ListEntities
{
	/**
	 * The model and entity IDs.
	 */
	private ObjectIdentifier rootId;

	/**
	 * The requested entities.
	 */
	private Entity[] entities;

	/**
	 * Whether the search should be by name only.
	 */
	private boolean namesOnly = false;

	/**
	 * @param rootId
	 *            The model (not necessarily the root model) and object ID of the entities.
	 * @param entities
	 *            The requested entities.
	 * @param namesOnly
	 *            Whether the search should be by name only.
	 */
	public GetTechnicalEntityByPath(ObjectIdentifier rootId, Entity[] entities, boolean namesOnly)
	{
		super(null);
		this.rootId = rootId;
		this.entities = entities;
		this.namesOnly = namesOnly;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void buildSql() throws SQLException
	{
		// If we are using Oracle, we explicitly cast the object names to CLOBs.
		boolean oracle = db.getMIRDataSource().getDatabaseType() == MIRDataSource.DatabaseType.ORACLE;

		// The first CTE p holds one row per path step, numbered from 1. For example, three
		// entities produce levels 1, 2 and 3.
		String sql = "WITH " + getRecursiveKeyword() + " p(lvl, entity_type, object_name) AS (";
		for (int lvl = 0; lvl < entities.length; lvl++)
		{
			// UNION ALL joins each step after the first to the rows before it.
			if (lvl != 0)
				sql += " UNION ALL ";

			// On Oracle a SELECT needs FROM DUAL, and the name is cast with TO_CLOB.
			sql += "SELECT ?, ?, " + (oracle ? "TO_CLOB(?) FROM DUAL" : "?");
			// Each step binds level, type and name in this order, matching the three placeholders.
			setInt(1 + lvl);
			setInt(entities[lvl].getEntityType().getId());
			setString(entities[lvl].getName());
		}

		// The recursion starts at the root entity matched against level 1. Each further step
		// follows a system_type 1 relationship to a child that matches the next level. Without
		// namesOnly, the entity type must match as well.
		sql += "), t(model_id, object_id, entity_type, system_type, object_name, src_object_id, lvl) AS ("
				+ "SELECT e.model_id, e.object_id, e.entity_type, e.system_type, e.object_name, 0 AS src_object_id, 1 AS lvl"
				+ "\tFROM entity e"
				+ "\t\tINNER JOIN p ON (p.lvl=1)"
				+ "\tWHERE e.model_id=? AND e.object_id=? "
				+ (namesOnly ? "" : "AND e.entity_type=p.entity_type")
				+ " AND util.compare(e.object_name, p.object_name)=0"
				+ " UNION ALL "
				+ "SELECT e.model_id, e.object_id, e.entity_type, e.system_type, e.object_name, r.src_object_id, t.lvl+1"
				+ "\tFROM t"
				+ "\t\tINNER JOIN relationship r ON (r.src_model_id=t.model_id AND r.src_object_id=t.object_id)"
				+ "\t\tINNER JOIN entity e ON (e.model_id=r.dst_model_id AND e.object_id=r.dst_object_id)"
				+ "\t\tINNER JOIN p ON (p.lvl=t.lvl+1)"
				+ "\tWHERE r.relationship_type IS NOT NULL AND r.system_type="
				+ 1
				+ "\t\t"
				+ (namesOnly ? "" : "AND e.entity_type=p.entity_type")
				+ "\t\tAND util.compare(e.object_name, p.object_name)=0"
				+ ") "
				+ "SELECT t.model_id, t.object_id, t.entity_type, t.system_type, t.object_name"
				+ "\tFROM t"
				+ "\tWHERE t.lvl=?";
		// These three placeholders come after all the p placeholders: root model id, root object
		// id, then the final level.
		setInt(rootId.getModelId());
		setInt(rootId.getObjectId());
		// Only entities that matched every step, at level entities.length, are returned. An empty
		// array would build a p CTE with no rows.
		setInt(entities.length);

		setSql(sql);
	}
}
