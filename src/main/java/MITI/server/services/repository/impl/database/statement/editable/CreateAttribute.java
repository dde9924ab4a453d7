package MITI.server.services.repository.impl.database.statement.editable;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.database.DbAttribute;
import MITI.util.database.Update;

import java.sql.SQLException;
import java.sql.Types;

/**
 * This class create attributes for editable model objects.
 */
public class CreateAttribute extends Update {
    private ObjectIdentifier objId = null;
    private DbAttribute attribute;

    /**
     * Constructor
     * @param objId -
     *          Identifier of the object to apply the attribute upon.
     * @param attribute -
     *          The attribute to create.
     */
    public CreateAttribute(ObjectIdentifier objId, DbAttribute attribute) {
        this.objId = objId;
        this.attribute = attribute;
    }

    /**
     * Build the SQL statement for adding extended attribute.
     * @throws SQLException - if database error occurs
     */
    @Override
    public void buildSql() throws SQLException {
        setSql("INSERT INTO attribute(model_id, object_id, system_type, attribute_type, business_type, position, val) VALUES(?,?,?,?,?,?,?)");
        setInt(objId.getModelId());
        setInt(objId.getObjectId());
        // The system, technical and business types can each be null and are then stored as SQL
        // NULL. Position and value are always bound as given.
        if (attribute.getSystemType() == null)
            setNullValue(Types.INTEGER);
        else
            setInt(attribute.getSystemType());
        if (attribute.getTechnicalType() == null)
            setNullValue(Types.INTEGER);
        else
            setInt(attribute.getTechnicalType());
        if (attribute.getBusinessType() == null)
            setNullValue(Types.INTEGER);
        else
            setInt(attribute.getBusinessType());
        setInt(attribute.getPosition());
        setString(attribute.getValue());
    }
}
