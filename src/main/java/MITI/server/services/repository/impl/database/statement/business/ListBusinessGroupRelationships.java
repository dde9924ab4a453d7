package MITI.server.services.repository.impl.database.statement.business;

import MITI.server.services.common.external.EntityType;
import MITI.server.services.common.external.Relationship;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListRelationships;

import java.sql.SQLException;
import java.util.Collection;

/**
 * This class lists relationships in groups for business objects
 */
public class ListBusinessGroupRelationships extends ListRelationships {
    private EntityType groupType;
    private boolean ascOnPosition;

    /**
     * Constructor
     * @param identifier -
     * 			Identifier of the entity to list relationships of.
     * @param groupType -
     * 			Type descriptor of the group to list relationships for.
     * @param ascOnPosition -
     *			If this is <b>TRUE</b> then order on <i>position</i> in ascending order, else in descending order.
     */
    public ListBusinessGroupRelationships(ObjectIdentifier identifier, EntityType groupType, boolean ascOnPosition) {
        // No second filter is passed to the parent, so the rows are restricted only by the SQL
        // built here.
        super(identifier, null);
        this.groupType = groupType;
        this.ascOnPosition = ascOnPosition;
    }

    @Override
    public Collection<Relationship> getResults() {
        return results;
    }

    @Override
    protected void buildSql() throws SQLException {
        String sql = "SELECT e.model_id, e.object_id, e.business_type, e.system_type, e.object_name, 0, r.business_type, r.system_type, r.position" + 
            "	FROM relationship r   " +
            "	INNER JOIN entity e ON (e.model_id=r.dst_model_id AND e.object_id=r.dst_object_id AND e.business_type IS NOT NULL)" +
            "	WHERE r.src_model_id=? and r.src_object_id=? AND r.group_type=? AND r.business_type IS NOT NULL";
        setInt(entityId.getModelId());
        setInt(entityId.getObjectId());
        // Business group types are matched on the business type with no group type
        if (groupType.getSystemType() == -2) {
            setInt(0);
            sql += " AND r.business_type=?";
        }
        setInt(groupType.getId());
        // Position is the only ordering key, so rows that share a position have no defined order
        // between them.
        sql += " ORDER BY r.position " + (ascOnPosition ? "ASC" : "DESC");
        setSql(sql);
    }
}
