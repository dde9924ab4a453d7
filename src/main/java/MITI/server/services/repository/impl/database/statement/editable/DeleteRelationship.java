package MITI.server.services.repository.impl.database.statement.editable;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.database.DbRelationship;
import MITI.util.database.Update;

import java.sql.SQLException;

/**
 * This class deletes relationships between editable model objects.
 */
public class DeleteRelationship extends Update {
    private ObjectIdentifier parentId = null;
    private DbRelationship relationship = null;
    private ObjectIdentifier childId = null;

    /**
     * Constructor
     * @param parentId -
     *          Identifier of the object from which the relationships emanate. Can be null.
     * @param relationship -
     *          The kind of relationship to delete, matched on the types that CreateRelationship writes.
     * @param childId -
     *          Identifier of the object to which the relationships point. Can be null.
     */
    public DeleteRelationship(ObjectIdentifier parentId, DbRelationship relationship, ObjectIdentifier childId) {
        this.parentId = parentId;
        this.relationship = relationship;
        this.childId = childId;
    }

    /**
     * Build the SQL statement for relationship deletion: every relationship of the kind from the
     * parent, to the child, or between both.
     * @throws SQLException - if database error occurs
     */
    @Override
    public void buildSql() throws SQLException {
        // Parameters are bound in the order their ? appear, so clauses must be appended in the
        // same order as their setInt calls.
        String sql = "DELETE FROM relationship WHERE group_type=?";
        setInt(relationship.getGroupType());
        // A null type matches only rows where that column is NULL, not every row.
        sql += " AND " + match("system_type", relationship.getSystemType());
        sql += " AND " + match("relationship_type", relationship.getTechnicalType());
        sql += " AND " + match("business_type", relationship.getBusinessType());
        // When both parentId and childId are null, every relationship of the kind is deleted.
        if (parentId != null) {
            sql += " AND src_model_id=? AND src_object_id=?";
            setInt(parentId.getModelId());
            setInt(parentId.getObjectId());
        }
        if (childId != null) {
            sql += " AND dst_model_id=? AND dst_object_id=?";
            setInt(childId.getModelId());
            setInt(childId.getObjectId());
        }
        setSql(sql);
    }

    /**
     * The value is bound only when a ? is added, which keeps bindings in step with placeholders.
     */
    private String match(String column, Integer value) {
        if (value == null)
            return column + " IS NULL";
        setInt(value);
        return column + "=?";
    }
}
