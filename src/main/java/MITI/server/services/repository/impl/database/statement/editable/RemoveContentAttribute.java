package MITI.server.services.repository.impl.database.statement.editable;

import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.Update;

import java.sql.SQLException;

/**
 * This class removes an attribute (of a system type and an optional technical type) of an object of
 * a content, the object named by its hash.
 */
public class RemoveContentAttribute extends Update {
    private ObjectIdentifier contentId = null;
    private HashId hashId = null;
    private int systemType;
    private Integer technicalType = null;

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
     */
    public RemoveContentAttribute(ObjectIdentifier contentId, HashId hashId, int systemType, Integer technicalType) {
        this.contentId = contentId;
        this.hashId = hashId;
        this.systemType = systemType;
        this.technicalType = technicalType;
    }

    @Override
    public void buildSql() throws SQLException {
        // These three are bound before the SQL is set, which works because their ? come first. The
        // optional attribute type is bound last, matching its place at the end.
        setInt(contentId.getObjectId());
        setBytes(hashId.getHash());
        setInt(systemType);
        String sql = "DELETE FROM content_attribute WHERE content_id=? AND hash_id=? AND system_type=? AND ";
        // A null technical type deletes only the row whose attribute type is NULL, not every row
        // of the system type.
        if (technicalType == null)
            sql += "attribute_type IS NULL";
        else {
            sql += "attribute_type=?";
            setInt(technicalType);
        }
        setSql(sql);
    }
}
