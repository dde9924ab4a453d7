package MITI.server.services.repository.impl.database.statement.editable;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.Upsert;

import java.sql.SQLException;
import java.sql.Types;

/**
 * This class sets a system attribute (of a system type and an optional technical type) of a model
 * object: the value of an existing attribute is updated, otherwise the attribute is created.
 */
public class SetSystemAttribute extends Upsert {
    private ObjectIdentifier objId = null;
    private int systemType;
    private Integer technicalType = null;
    private String value = null;

    /**
     * Constructor
     * @param objId -
     *          Identifier of the model object.
     * @param systemType -
     *          The system type of the attribute.
     * @param technicalType -
     *          The technical type of the attribute. Can be null.
     * @param value -
     *          The value to set.
     */
    public SetSystemAttribute(ObjectIdentifier objId, int systemType, Integer technicalType, String value) {
        this.objId = objId;
        this.systemType = systemType;
        this.technicalType = technicalType;
        this.value = value;
    }

    @Override
    public void buildUpdateSql() throws SQLException {
        // Parameters are bound in placeholder order. The SQL text is set last because its tail
        // depends on whether a technical type is given.
        setString(value);
        setInt(objId.getModelId());
        setInt(objId.getObjectId());
        setInt(systemType);
        String sql = "UPDATE attribute SET val=? WHERE model_id=? AND object_id=? AND system_type=? AND ";
        // A null technical type needs IS NULL, since attribute_type=NULL matches no row. In that
        // case no fifth parameter is bound.
        if (technicalType == null)
            sql += "attribute_type IS NULL";
        else {
            sql += "attribute_type=?";
            setInt(technicalType);
        }
        setSql(sql);
    }

    @Override
    public void buildInsertSql() throws SQLException {
        setSql("INSERT INTO attribute(model_id, object_id, system_type, attribute_type, business_type, position, val) VALUES(?,?,?,?,NULL,0,?)");
        setInt(objId.getModelId());
        setInt(objId.getObjectId());
        setInt(systemType);
        // A null technical type is stored as SQL NULL, the form the update looks for.
        if (technicalType == null)
            setNullValue(Types.INTEGER);
        else
            setInt(technicalType);
        setString(value);
    }
}
