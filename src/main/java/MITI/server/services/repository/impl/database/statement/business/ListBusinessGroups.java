/*
 * Lists the distinct business groups of an entity's outgoing relationships, ordered by their
 * lowest position. A group is a group_type, except that group_type 0 is split by business_type;
 * other group types report 0 there. Example: rows (0,4), (0,6), (2,4) as (group_type,
 * business_type) give groups (0,4), (0,6), (2,0).
 */
package MITI.server.services.repository.impl.database.statement.business;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListGroups;

import java.sql.SQLException;

/**
 * This class lists business group
 */
public class ListBusinessGroups extends ListGroups {
    private static final String SQL = "SELECT group_type, (CASE WHEN group_type=0 THEN business_type ELSE 0 END)" + 
            "	FROM relationship" +
            "	WHERE src_model_id=? and src_object_id=? AND business_type IS NOT NULL" +
            "	GROUP BY group_type, (CASE WHEN group_type=0 THEN business_type ELSE 0 END)" +
            "	ORDER BY MIN(position) ASC";

    /**
     * Constructor
     * @param identifier -
     * 			Identifier of the entity to list groups of.
     */
    public ListBusinessGroups(ObjectIdentifier identifier) {
        super(identifier);
    }

    @Override
    protected void buildSql() throws SQLException {
        // The two ids fill the source placeholders; binding is by order, so calling setSql first
        // is fine.
        setSql(SQL);
        setInt(entityId.getModelId());
        setInt(entityId.getObjectId());
    }
}
