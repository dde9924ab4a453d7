/*
 * Lists an entity's business relationships joined to their business destination entities.
 * Relationships of group_type 0 all come back; for any other group type only the one with the
 * lowest position is kept, through ROW_NUMBER partitioned by group_type. Example: a group 3 with
 * positions 1, 2 and 5 yields only the position 1 row.
 */
package MITI.server.services.repository.impl.database.statement.business;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListRelationships;

import java.sql.SQLException;

/**
 * This class lists business relationships.
 */
public class ListBusinessRelationships extends ListRelationships {

    /**
     * Constructor
     * @param identifier -
     * 			Identifier of the entity to list relationships of.
     */
    public ListBusinessRelationships(ObjectIdentifier identifier) {
        super(identifier, null);
    }

    @Override
    protected void buildSql() throws SQLException {
        // The group_type column is returned per row, unlike grouped listings that report 0; the
        // inner filter already limits rows to one source, so partitioning on group_type alone
        // suffices.
        String sql = "SELECT e.model_id, e.object_id, e.business_type, e.system_type, e.object_name, r.group_type, r.business_type, r.system_type, r.position " + 
            " FROM (" +
            "    SELECT dst_model_id, dst_object_id, relationship_type, system_type, group_type, business_type, position, cnt" + 
            "      FROM (" +
            "	    SELECT r.src_model_id, r.src_object_id, r.dst_model_id, r.dst_object_id, r.relationship_type, r.system_type, r.group_type, r.business_type, r.position, ROW_NUMBER() OVER (PARTITION BY r.group_type ORDER BY r.position) AS cnt" +
            "	      FROM relationship r" +
            "	      WHERE r.src_model_id=? AND r.src_object_id=? AND r.business_type IS NOT NULL " +
            "      ) t " +
            "     WHERE t.group_type=0 OR t.cnt<2" +
            "    ) r" +
            " INNER JOIN entity e ON (e.model_id=r.dst_model_id AND e.object_id=r.dst_object_id AND e.business_type IS NOT NULL)";
        // Source model and object ids fill the only two placeholders, in that order.
        setInt(entityId.getModelId());
        setInt(entityId.getObjectId());
        setSql(sql);
    }
}
