package MITI.server.services.repository.impl.database.statement.editable;

import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.Update;

import java.sql.SQLException;

/**
 * This class gives an object of a content, named by its hash, an attribute (of a system type and a
 * technical type, 0 for none) with a default value: the attribute is created only when the object
 * has none, an existing value is kept. Without technical type it is stored, and looked for, as
 * SetContentAttribute stores a system attribute: with a NULL technical type.
 */
public class SetContentAttributeDefault extends Update {
    private ObjectIdentifier contentId = null;
    private HashId hashId = null;
    private int systemType;
    private int technicalType;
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
     *          The technical type of the attribute.
     * @param value -
     *          The default value.
     */
    public SetContentAttributeDefault(ObjectIdentifier contentId, HashId hashId, int systemType, int technicalType, String value) {
        this.contentId = contentId;
        this.hashId = hashId;
        this.systemType = systemType;
        this.technicalType = technicalType;
        this.value = value;
    }

    @Override
    public void buildSql() throws SQLException {
        // NULLIF stores technical type 0 as NULL. IS NOT DISTINCT FROM lets that NULL match a
        // stored NULL, which = never does. So 0 finds and creates the same row as a missing type.
        setSql("INSERT INTO content_attribute(content_id, hash_id, system_type, attribute_type, val)"
                + " SELECT ?, ?, ?, NULLIF(?, 0), ?" + getFromDual()
                + " WHERE NOT EXISTS (SELECT * FROM content_attribute WHERE content_id=? AND hash_id=? AND system_type=? AND attribute_type IS NOT DISTINCT FROM NULLIF(?, 0))");
        // There are nine parameters in placeholder order: the five inserted values, then the four
        // of the existence check, which repeat content, hash, system type and technical type.
        setInt(contentId.getObjectId());
        setBytes(hashId.getHash());
        setInt(systemType);
        setInt(technicalType);
        setString(value);
        setInt(contentId.getObjectId());
        setBytes(hashId.getHash());
        setInt(systemType);
        setInt(technicalType);
    }
}
