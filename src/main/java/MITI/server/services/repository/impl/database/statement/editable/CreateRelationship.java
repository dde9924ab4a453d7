package MITI.server.services.repository.impl.database.statement.editable;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.database.DbRelationship;
import MITI.util.database.Update;

import java.sql.SQLException;
import java.sql.Types;

/**
 * This class create a relationship
 */
public class CreateRelationship extends Update {
    private ObjectIdentifier parentId = null;
    private DbRelationship relationship = null;
    private ObjectIdentifier childId = null;

    /**
     * Constructor
     * @param parentId -
     *          Identifier of the parent object from which the relationship emanates. Can not be null.
     * @param relationship -
     *          The relationship to create.
     * @param childId -
     *          Identifier of the target object to which this relationship points to. Can not be null.
     */
    public CreateRelationship(ObjectIdentifier parentId, DbRelationship relationship, ObjectIdentifier childId) {
        this.parentId = parentId;
        this.relationship = relationship;
        this.childId = childId;
    }

    /**
     * Build the SQL statement for relationship creation.
     * @throws SQLException - if database error occurs
     */
    @Override
    public void buildSql() throws SQLException {
        setSql("INSERT INTO relationship(src_model_id, src_object_id, dst_model_id, dst_object_id, system_type, group_type, relationship_type, business_type, position) VALUES(?,?,?,?,?,?,?,?,?)");
        setInt(parentId.getModelId());
        setInt(parentId.getObjectId());
        setInt(childId.getModelId());
        setInt(childId.getObjectId());
        if (relationship.getSystemType() == null)
            setNullValue(Types.INTEGER);
        else
            setInt(relationship.getSystemType());
        // The group type and position are always bound directly. The other three types become SQL
        // NULL when absent.
        setInt(relationship.getGroupType());
        if (relationship.getTechnicalType() == null)
            setNullValue(Types.INTEGER);
        else
            setInt(relationship.getTechnicalType());
        if (relationship.getBusinessType() == null)
            setNullValue(Types.INTEGER);
        else
            setInt(relationship.getBusinessType());
        setInt(relationship.getPosition());
    }
}
