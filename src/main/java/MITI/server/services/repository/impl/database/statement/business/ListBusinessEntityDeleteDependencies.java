/*
 * Lists the relationships a delete of a business entity must deal with, as one DeleteDependency
 * per row. buildSql builds a recursive query: CTE o starts at the entity and follows same-model
 * relationships of system type 1 from source to destination, and CTE d adds same-model sources
 * pointing at o through system type 0 whose entity type is in dependentTypes. The outer select
 * returns business relationships in the entity's model whose destination object is in o or d.
 * processRow maps the seven integer columns, in the order fixed by ROW.
 */
package MITI.server.services.repository.impl.database.statement.business;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.DeleteDependency;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.Collection;

/**
 * This class lists the dependencies to handle when deleting a business entity
 */
public class ListBusinessEntityDeleteDependencies extends Query<DeleteDependency> {
    /**
     * Entity the walk starts from; its model id is bound twice, once for the CTE seed and once for
     * the outer filter.
     */
    private ObjectIdentifier objId;
    /**
     * When null, CTE d contributes no real dependents.
     */
    private int[] dependentTypes;

    /**
     * Constructor
     * @param objId -
     * 			Identifier of the model object to list dependencies for.
     * @param dependentTypes -
     * 			List of object types of model objects that may be dependent upon. Can be null.
     */
    public ListBusinessEntityDeleteDependencies(ObjectIdentifier objId, int[] dependentTypes) {
        this.objId = objId;
        this.dependentTypes = dependentTypes;
    }

    public Collection<DeleteDependency> getResults() {
        return results;
    }

    /**
     * Seven integer columns, matching the outer select: source model and object, destination model
     * and object, system_type, group_type, business_type.
     */
    private static RowDef ROW = new RowDef(ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.INT);

    @Override
    protected RowDef getRowDefinition() {
        return ROW;
    }

    @Override
    protected DeleteDependency processRow(Row row) throws SQLException {
        DeleteDependency dependency = new DeleteDependency();
        dependency.setSrcId(new ObjectIdentifier(row.getInt(0), row.getInt(1)));
        dependency.setDstId(new ObjectIdentifier(row.getInt(2), row.getInt(3)));
        dependency.setSystemType(row.getInt(4));
        // Column 5 is relationship.group_type.
        dependency.setGroupId(row.getInt(5));
        // Column 6 is relationship.business_type.
        dependency.setRelationshipId(row.getInt(6));
        return dependency;
    }

    @Override
    protected void buildSql() throws SQLException {
        // Example: entity (5,10) with a system type 1 relationship to (5,11) gives o = {10, 11},
        // so the result holds business relationships in model 5 whose destination is 10 or 11.
        String sql = "WITH " + getRecursiveKeyword() + " o(model_id, object_id) AS (" +
            "	SELECT e.model_id, e.object_id FROM entity e WHERE e.model_id=? AND e.object_id=?" + 
            "	UNION ALL" +
            "	SELECT r.dst_model_id, r.dst_object_id" +
            "		FROM o" +
            "			INNER JOIN relationship r ON (r.src_model_id=o.model_id AND r.src_object_id=o.object_id)" +
            "		WHERE r.src_model_id=r.dst_model_id AND r.system_type=" + 1 + "), d(model_id, object_id) AS (";
        // Binds the two placeholders of the CTE seed; the outer model id is bound last because its
        // placeholder comes last in the text.
        setInt(objId.getModelId());
        setInt(objId.getObjectId());

        if (dependentTypes != null) {
            sql += "	SELECT r.src_model_id, r.src_object_id" +
                    "		FROM o" +
                    "			INNER JOIN relationship r ON (r.dst_model_id=o.model_id AND r.dst_object_id=o.object_id)" +
                    "			INNER JOIN entity e ON (e.model_id=r.src_model_id AND e.object_id=r.src_object_id)" +
                    "		WHERE r.src_model_id=r.dst_model_id AND r.system_type=0 AND " + inList("e.entity_type", dependentTypes);
        } else
            sql += "SELECT 0, 0" + getFromDual();

        // Only object ids are compared against o and d; the model is pinned by dst_model_id and by
        // the same-model condition.
        sql += ")SELECT r.src_model_id, r.src_object_id, r.dst_model_id, r.dst_object_id, r.system_type, r.group_type, r.business_type" + 
                "	FROM relationship r" +
                "	WHERE r.src_model_id=r.dst_model_id AND r.dst_model_id=?" +
                " AND r.business_type IS NOT NULL AND r.dst_object_id IN (SELECT object_id FROM o UNION ALL SELECT object_id FROM d)";
        setInt(objId.getModelId());
        setSql(sql);
    }
}
