package MITI.server.services.repository.impl.database.statement.editable;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.Update;

import java.sql.SQLException;

/**
 * This class removes a system attribute (of a system type and an optional technical type) of a
 * model object.
 */
public class RemoveSystemAttribute extends Update {
    private ObjectIdentifier objId = null;
    private int systemType;
    private Integer technicalType = null;

    /**
     * Constructor
     * @param objId -
     *          Identifier of the model object.
     * @param systemType -
     *          The system type of the attribute.
     * @param technicalType -
     *          The technical type of the attribute. Can be null.
     */
    public RemoveSystemAttribute(ObjectIdentifier objId, int systemType, Integer technicalType) {
        this.objId = objId;
        this.systemType = systemType;
        this.technicalType = technicalType;
    }

    @Override
    public void buildSql() throws SQLException {
        // These are bound in ? order, and the optional attribute type is bound last, at the end of
        // the string.
        setInt(objId.getModelId());
        setInt(objId.getObjectId());
        setInt(systemType);
        String sql = "DELETE FROM attribute WHERE model_id=? AND object_id=? AND system_type=? AND ";
        // Null removes only the attribute that has no technical type, not every attribute of the
        // system type.
        if (technicalType == null)
            sql += "attribute_type IS NULL";
        else {
            sql += "attribute_type=?";
            setInt(technicalType);
        }
        setSql(sql);
    }
}
