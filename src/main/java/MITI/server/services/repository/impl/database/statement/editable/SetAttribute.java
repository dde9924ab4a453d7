package MITI.server.services.repository.impl.database.statement.editable;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.Upsert;

import java.sql.SQLException;
import java.sql.Types;

/**
 * This class sets an attribute of an editable model object, by its technical type or, for a
 * system attribute without technical type, by its system type: the value of an existing attribute
 * is updated, otherwise the attribute is created.
 */
public class SetAttribute extends Upsert {
    private ObjectIdentifier objId = null;
    private int type;
    private String value = null;
    private boolean system;

    /**
     * Constructor
     * @param objId -
     *          Identifier of the model object.
     * @param type -
     *          The technical type of the attribute, or its system type if system is true.
     * @param value -
     *          The value to set.
     * @param system -
     *          True if type is a system type.
     */
    public SetAttribute(ObjectIdentifier objId, int type, String value, boolean system) {
        this.objId = objId;
        this.type = type;
        this.value = value;
        this.system = system;
    }

    @Override
    public void buildUpdateSql() throws SQLException {
        // A system attribute is matched on its system type with a NULL technical type. Otherwise
        // only the technical type is compared, whatever the system type.
        setSql("UPDATE attribute SET val=? WHERE model_id=? AND object_id=? AND "
                + (system ? "system_type=? AND attribute_type IS NULL" : "attribute_type=?"));
        setString(value);
        setInt(objId.getModelId());
        setInt(objId.getObjectId());
        setInt(type);
    }

    @Override
    public void buildInsertSql() throws SQLException {
        // A new attribute gets no business type and position 0.
        setSql("INSERT INTO attribute(model_id, object_id, system_type, attribute_type, business_type, position, val) VALUES(?,?,?,?,NULL,0,?)");
        setInt(objId.getModelId());
        setInt(objId.getObjectId());
        // Exactly one of system_type and attribute_type receives type and the other is NULL. That
        // is the row the update's WHERE matches on the next set.
        if (system) {
            setInt(type);
            setNullValue(Types.INTEGER);
        } else {
            setNullValue(Types.INTEGER);
            setInt(type);
        }
        setString(value);
    }
}
