package MITI.server.services.repository.impl.database.statement.editable;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.Update;

import java.sql.SQLException;

/**
 * This class gives a model object a system attribute (of a system type and a technical type, 0 for
 * none) with a default value: the attribute is created only when the object has none, an existing
 * value is kept. Without technical type it is stored, and looked for, as SetAttribute stores a
 * system attribute: with a NULL technical type.
 */
public class SetSystemAttributeDefault extends Update {
    private ObjectIdentifier objId = null;
    private int systemType;
    private int technicalType;
    private String value = null;

    /**
     * Constructor
     * @param objId -
     *          Identifier of the model object.
     * @param systemType -
     *          The system type of the attribute.
     * @param technicalType -
     *          The technical type of the attribute.
     * @param value -
     *          The default value.
     */
    public SetSystemAttributeDefault(ObjectIdentifier objId, int systemType, int technicalType, String value) {
        this.objId = objId;
        this.systemType = systemType;
        this.technicalType = technicalType;
        this.value = value;
    }

    @Override
    public void buildSql() throws SQLException {
        // NULLIF stores technical type 0 as NULL and IS NOT DISTINCT FROM matches that NULL, so an
        // existing attribute without technical type is found and kept. Business type NULL and
        // position 0 are what SetSystemAttribute inserts too.
        setSql("INSERT INTO attribute(model_id, object_id, system_type, attribute_type, business_type, position, val)"
                + " SELECT ?, ?, ?, NULLIF(?, 0), NULL, 0, ?" + getFromDual()
                + " WHERE NOT EXISTS (SELECT * FROM attribute WHERE model_id=? AND object_id=? AND system_type=? AND attribute_type IS NOT DISTINCT FROM NULLIF(?, 0))");
        // The first five parameters fill the insert; the last four repeat the key for the
        // existence check.
        setInt(objId.getModelId());
        setInt(objId.getObjectId());
        setInt(systemType);
        setInt(technicalType);
        setString(value);
        setInt(objId.getModelId());
        setInt(objId.getObjectId());
        setInt(systemType);
        setInt(technicalType);
    }
}
