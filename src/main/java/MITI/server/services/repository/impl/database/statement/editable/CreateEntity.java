/*
 * Inserts one entity row for an editable model object, taking the model and object ids from objId
 * and the other columns from entity. System and business types may be null and are then written as
 * SQL NULL.
 */
package MITI.server.services.repository.impl.database.statement.editable;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.database.DbEntity;
import MITI.util.database.Update;

import java.sql.SQLException;
import java.sql.Types;

/**
 * This class creates entity for editable model objects.
 */
public class CreateEntity extends Update {
    private ObjectIdentifier objId = null;
    private DbEntity entity = null;

    /**
     * Constructor
     * @param objId -
     *          Identifier of the model object to create.
     * @param entity -
     *          The entity to create.
     */
    public CreateEntity(ObjectIdentifier objId, DbEntity entity) {
        this.objId = objId;
        this.entity = entity;
    }

    @Override
    public void buildSql() throws SQLException {
        // The six setters below must run in column order, since each binds the next placeholder.
        setSql("INSERT INTO entity(model_id, object_id, system_type, entity_type, business_type, object_name) VALUES (?, ?, ?, ?, ?, ?)");
        setInt(objId.getModelId());
        setInt(objId.getObjectId());
        if (entity.getSystemType() == null)
            setNullValue(Types.INTEGER);
        else
            setInt(entity.getSystemType());
        // The technical type is stored in entity_type and, unlike the other two types, is bound
        // with no null check.
        setInt(entity.getTechnicalType());
        if (entity.getBusinessType() == null)
            setNullValue(Types.INTEGER);
        else
            setInt(entity.getBusinessType());
        // The entity name goes into object_name.
        setString(entity.getName());
    }
}
