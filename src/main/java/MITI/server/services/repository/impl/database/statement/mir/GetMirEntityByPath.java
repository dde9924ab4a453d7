package MITI.server.services.repository.impl.database.statement.mir;

import MITI.server.services.common.external.Entity;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListEntities;
import MITI.util.database.MIRDataSource;

import java.sql.SQLException;

/**
 * <pre>
 * Query to find all objects with a given hierarchy.
 * 
 * Allows for a relaxed search, where we only check entity names and ignore types.
 * </pre>
 */
public class GetMirEntityByPath extends ListEntities {

	/** Association definition id's to ignore in a relaxed search. */
	private static final short[] EXCLUDED_LINKS = { 103, 175, 483, 431, 451, 429 };

	/** Tree root. */
	private ObjectIdentifier rootId;
	/** Entity names/types to search for. */
	private Entity[] entities;
	/** Whether or not types should be checked. */
	private boolean namesOnly = false;

	/**
	 * Object constructor.
	 * 
	 * @param rootId Top-level object the path starts at.
	 * @param entities Entity names/types to search for.
	 * @param namesOnly Whether or not to only match the entity names and ignore types.
	 */
	public GetMirEntityByPath(ObjectIdentifier rootId, Entity[] entities, boolean namesOnly) {
		super(null); // no attributes
		this.rootId = rootId;
		this.entities = entities;
		this.namesOnly = namesOnly;
	}

	@Override
	protected void buildSql() throws SQLException {

		// need to compare a CLOB to a varchar on Oracle
		boolean toClob = db.getMIRDataSource().getDatabaseType() == MIRDataSource.DatabaseType.ORACLE;
		// One row per path step, numbered from 1, so the recursive part can match step lvl+1
		// against one level deeper in the hierarchy.
		String sql = "WITH " + getRecursiveKeyword() + "p(lvl, entity_type, object_name) AS (";
		for (int i = 0; i < entities.length; ++i) {
			if (i != 0) {
				sql += " UNION ALL ";
			}
			// Oracle cannot select a bare value without DUAL, and the name is cast to CLOB so
			// util.compare sees the same type as object_name.
			sql += "SELECT ?, ?, " + (toClob ? "TO_CLOB(?) FROM DUAL" : "?");
			// Parameters are bound in the order the placeholders appear, so each setInt/setString
			// call must follow its SQL fragment.
			setInt(1 + i);
			setInt(entities[i].getEntityType().getId());
			setString(entities[i].getName());
		}

		// recursively join the path p with mir_meta_class/mir_meta_association
		sql += "), t(model_id, object_id, entity_type, system_type, object_name, src_object_id, lvl) AS (" //
			   + "SELECT c.model_id, c.class_id, c.class_definition_id, 0, c.object_name, 0 AS src_object_id, 1 AS lvl" //
			   + "	FROM mir_meta_class c" //
			   + "		INNER JOIN p ON (p.lvl=1)" //
			   + "	WHERE c.model_id=? AND c.class_id=? AND util.compare(c.object_name, p.object_name)=0"; // compare by object name
		// The anchor binds after all path rows, matching placeholder order; the root must also
		// match the first path step by name.
		setInt(rootId.getModelId());
		setInt(rootId.getObjectId());

		if (!namesOnly) {
			sql += " AND c.class_definition_id=p.entity_type"; // compare by object type
		}

		sql += " UNION ALL " //
			   + "SELECT c.model_id, c.class_id, c.class_definition_id, 0, c.object_name, l.from_class_id, t.lvl+1" // one level deeper
			   + "	FROM t" //
			   + "		INNER JOIN mir_meta_association l ON (l.from_model_id=t.model_id AND l.from_class_id=t.object_id)" //
			   + "		INNER JOIN mir_meta_class c ON (c.model_id=l.to_model_id AND c.class_id=l.to_class_id)" //
			   + "		INNER JOIN p ON (p.lvl=t.lvl+1)" //
			   + "	WHERE l.is_aggregation=1" // traverse hierarchy only
			   + "		AND util.compare(c.object_name, p.object_name)=0"; // compare by object name
		// In a relaxed search, the listed association definitions are skipped so types are not
		// needed to keep the walk on the intended hierarchy.
		if (!namesOnly) {
			sql += " AND c.class_definition_id=p.entity_type"; // compare by object type
		} else {
			// ignore some hierarchy to support a relaxed search
			sql += " AND l.association_definition_id NOT IN (" + toList(EXCLUDED_LINKS) + ")";
		}

		// return only the objects matching the full path
		sql += ")" //
			   + "SELECT t.model_id, t.object_id, t.entity_type, t.system_type, t.object_name" //
			   + "	FROM t" //
			   + "	WHERE t.lvl=?";
		// Only rows that reached the last step match the whole path; an empty entities array
		// builds an empty WITH clause.
		setInt(entities.length);

		setSql(sql);
	}

}
