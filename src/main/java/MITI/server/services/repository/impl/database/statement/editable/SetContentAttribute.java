package MITI.server.services.repository.impl.database.statement.editable;

import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.Upsert;

import java.sql.SQLException;
import java.sql.Types;

/**
 * This class sets an attribute (of a system type and an optional technical type) of an object of a
 * content, the object named by its hash: the value of an existing attribute is updated, otherwise
 * the attribute is created.
 */
public class SetContentAttribute extends Upsert {
    private ObjectIdentifier contentId = null;
    private HashId hashId = null;
    private int systemType;
    private Integer technicalType = null;
    private String value = null;

    /**
     * Constructor
     * @param contentId -
     *          Identifier of the content.
     * @param hashId -
     *          Hash of the object in the content.
     * @param systemType -
     *          The system type of the attribute.
     * @param technicalType -
     *          The technical type of the attribute. Can be null.
     * @param value -
     *          The value to set.
     */
    public SetContentAttribute(ObjectIdentifier contentId, HashId hashId, int systemType, Integer technicalType, String value) {
        this.contentId = contentId;
        this.hashId = hashId;
        this.systemType = systemType;
        this.technicalType = technicalType;
        this.value = value;
    }

    @Override
    public void buildUpdateSql() throws SQLException {
        // Parameters are bound in ? order: the value for SET first, then the keys, then the
        // technical type last and only when it is compared.
        setString(value);
        setInt(contentId.getObjectId());
        setBytes(hashId.getHash());
        setInt(systemType);
        String sql = "UPDATE content_attribute SET val=? WHERE content_id=? AND hash_id=? AND system_type=? AND ";
        // Null matches only the row without a technical type, the row the insert creates with a
        // NULL attribute_type.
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
        // The row written here matches the update's WHERE for the same arguments, so setting the
        // value again updates it rather than adding a second row.
        setSql("INSERT INTO content_attribute(content_id, hash_id, system_type, attribute_type, val) VALUES(?,?,?,?,?)");
        setInt(contentId.getObjectId());
        setBytes(hashId.getHash());
        setInt(systemType);
        if (technicalType == null)
            setNullValue(Types.INTEGER);
        else
            setInt(technicalType);
        setString(value);
    }
}
