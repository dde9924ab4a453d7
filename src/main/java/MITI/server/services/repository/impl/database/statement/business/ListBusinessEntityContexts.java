package MITI.server.services.repository.impl.database.statement.business;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListEntityContexts;
import MITI.util.database.MIRDataSource;

import java.sql.SQLException;

/**
 * This class lists the entities that get a context from a given group id node
 */
public class ListBusinessEntityContexts extends ListEntityContexts {
    private ObjectIdentifier configId = null;

    /**
     * Constructor
     * @param configId -
     * 			Identifier of the root configuration folder to filter on.
     * @param groupId -
     * 			Model object from which identifier the group (or view) identifier is used to filter the search
     * @param includeEntity -
     * 			If set to <b>TRUE</b> then the entity identifier is added to results.
     */
    public ListBusinessEntityContexts(ObjectIdentifier configId, ObjectIdentifier groupId, boolean includeEntity) {
        super(groupId, includeEntity);
        this.configId = configId;
    }

    /**
     * Build the SQL statement for recursive listing of entities or group contexts walking configuration folders
     * @throws SQLException - if database error occurs
     */
    @Override
    protected void buildSql() throws SQLException {
        // The recursion starts at the group node and walks relationships upward to their sources.
        // Each level adds 1 to rnk, so a source found directly from the group has rnk 1 and its
        // parent has rnk 2.
        String sql = "WITH " + getRecursiveKeyword() + " t(src_model_id, src_object_id, dst_model_id, dst_object_id, system_type, rnk) AS (" +
            "(SELECT r.src_model_id, r.src_object_id, r.dst_model_id, r.dst_object_id, r.system_type, 1 AS rnk" +
            "	FROM relationship r" +
            "	WHERE r.dst_model_id=? AND r.dst_object_id=? AND r.system_type IN (" + 1 + "," + 3 + ") AND r.business_type IS NOT NULL AND (r.src_model_id=r.dst_model_id OR EXISTS (" +
            "			SELECT *" +
            "				FROM relationship c" +
            "				WHERE c.dst_model_id=r.src_model_id AND c.dst_object_id=1 AND c.system_type=" + 2 +
            " AND c.src_model_id=?" +
            "			)" +
            ")" +
            (db.getMIRDataSource().getDatabaseType() == MIRDataSource.DatabaseType.POSTGRESQL ? " LIMIT 100)" : ")") +
            " UNION ALL SELECT r.src_model_id, r.src_object_id, r.dst_model_id, r.dst_object_id, r.system_type, t.rnk+1" +
            "	FROM t" +
            "		INNER JOIN relationship r ON (r.dst_model_id=t.src_model_id AND r.dst_object_id=t.src_object_id AND r.system_type IN (" + 1 + "," + 3 + ") AND r.business_type IS NOT NULL)" +
            "	WHERE r.src_model_id=r.dst_model_id OR EXISTS (" +
            "		SELECT *" +
            "			FROM relationship c" +
            "			WHERE c.dst_model_id=r.src_model_id AND c.dst_object_id=1 AND c.system_type=" + 2 + " AND c.src_model_id=?" +
            "		)" +
            ")" +
            "SELECT o.dst_model_id, o.dst_object_id, o.system_type, e.model_id, e.object_id, e.business_type, e.system_type, e.object_name" + 
            "	FROM (" +
            "		SELECT t.src_model_id, t.src_object_id, t.dst_model_id, t.dst_object_id, MIN(t.system_type) AS system_type, MIN(t.rnk) AS rnk" +
            "			FROM t" +
            "			GROUP BY t.src_model_id, t.src_object_id, t.dst_model_id, t.dst_object_id";

        // The bind order must match the placeholder order: the group model and object, then the
        // configuration model id for the EXISTS in the anchor, then again for the EXISTS in the
        // recursive part.
        setInt(entityId.getModelId());
        setInt(entityId.getObjectId());
        setInt(configId.getModelId());
        // Both EXISTS clauses compare c.src_model_id with the configuration model, so the same
        // value is bound twice on purpose.
        setInt(configId.getModelId());

        // The entity itself is added as a synthetic row with rnk 0, so ORDER BY rnk places it
        // first.
        if (includeEntity) {
            sql += "		UNION ALL" +
                    "		SELECT ?, ?, 0, 0, 1, 0 " + getFromDual();
            setInt(entityId.getModelId());
            setInt(entityId.getObjectId());
        }
        // The grouped rows keep one row per source/destination pair, with the lowest system_type
        // and the lowest rnk. A pair reached by several paths therefore sorts by its shortest
        // path.
        sql += "	) o" +
                "		INNER JOIN entity e ON (e.model_id=o.src_model_id AND e.object_id=o.src_object_id AND e.business_type IS NOT NULL AND (e.entity_type=0 OR e.object_id>0))" +
                "	ORDER BY o.rnk ASC";
        setSql(sql);
    }
}
