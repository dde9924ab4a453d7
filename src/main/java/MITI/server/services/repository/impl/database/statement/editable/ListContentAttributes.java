package MITI.server.services.repository.impl.database.statement.editable;

import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.ContentAttribute;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.Collection;

/**
 * This class lists the attributes of an object of a content, the object named by its hash.
 */
public class ListContentAttributes extends Query<ContentAttribute> {
    private ObjectIdentifier contentId = null;
    private HashId hashId = null;
    private AttributeType attributeType = null;

    /**
     * Constructor
     * @param contentId -
     *          Identifier of the content.
     * @param hashId -
     *          Hash of the object in the content.
     * @param attributeType -
     *          The attributes to list: those of its system type (and, for a custom attribute, of
     *          its id). Can be null for all.
     */
    public ListContentAttributes(ObjectIdentifier contentId, HashId hashId, AttributeType attributeType) {
        this.contentId = contentId;
        this.hashId = hashId;
        this.attributeType = attributeType;
    }

    public Collection<ContentAttribute> getResults() {
        return results;
    }

    /**
     * The column order must follow the SELECT: system type, attribute type, value.
     */
    private static final RowDef ROW = new RowDef(ColumnDef.INT, ColumnDef.INT, ColumnDef.STRING);

    @Override
    protected RowDef getRowDefinition() {
        return ROW;
    }

    @Override
    protected ContentAttribute processRow(Row row) throws SQLException {
        // Null type columns are returned as null rather than read as 0.
        return new ContentAttribute(contentId, hashId, row.isNullValue(0) ? null : row.getInt(0),
                row.isNullValue(1) ? null : row.getInt(1), row.getString(2));
    }

    @Override
    protected void buildSql() throws SQLException {
        // contentId and hashId must not be null. Only the object id of the content is compared.
        String sql = "SELECT system_type, attribute_type, val FROM content_attribute WHERE content_id=? AND hash_id=?";
        setInt(contentId.getObjectId());
        setBytes(hashId.getHash());
        if (attributeType != null) {
            sql += " AND system_type=?";
            setInt(attributeType.getSystemType());
            // The attribute type is compared only for system type 14. For any other system type,
            // every attribute of that system type is listed.
            if (attributeType.getSystemType() == 14) {
                sql += " AND attribute_type=?";
                setInt(attributeType.getId());
            }
        }
        setSql(sql);
    }
}
