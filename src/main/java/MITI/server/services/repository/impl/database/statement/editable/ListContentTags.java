package MITI.server.services.repository.impl.database.statement.editable;

import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.TagStatus;
import MITI.server.services.repository.ContentTag;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.Collection;

/**
 * This class lists the tags of the objects of a content.
 */
public class ListContentTags extends Query<ContentTag> {
    private ObjectIdentifier contentId = null;
    private HashId hashId = null;

    /**
     * Constructor
     * @param contentId -
     *          Identifier of the content.
     * @param hashId -
     *          Hash of one object of the content. Can be null for all its objects.
     */
    public ListContentTags(ObjectIdentifier contentId, HashId hashId) {
        this.contentId = contentId;
        this.hashId = hashId;
    }

    public Collection<ContentTag> getResults() {
        return results;
    }

    /**
     * The columns follow the SELECT order: hash, tag id, tag type, status.
     */
    private static final RowDef ROW = new RowDef(ColumnDef.BYTES, ColumnDef.INT, ColumnDef.INT, ColumnDef.INT);

    @Override
    protected RowDef getRowDefinition() {
        return ROW;
    }

    /**
     * The hashes become NATIVE_ID hashes, as in ListTaggedContentObjects.
     */
    @Override
    protected ContentTag processRow(Row row) throws SQLException {
        // The status column is read as a TagStatus ordinal. A stored value outside the enum's
        // range throws ArrayIndexOutOfBoundsException, so stored statuses depend on the enum's
        // order.
        return new ContentTag(contentId, new HashId(HashId.HashType.NATIVE_ID, row.getBytes(0)), row.getInt(1), row.getInt(2),
                TagStatus.values()[row.getInt(3)]);
    }

    @Override
    protected void buildSql() throws SQLException {
        String sql = "SELECT hash_id, tag_id, tag_type, status FROM tag_content_object WHERE content_id=?";
        setInt(contentId.getObjectId());
        // Only the hash bytes are compared, whatever the hash type of hashId.
        if (hashId != null) {
            sql += " AND hash_id=?";
            setBytes(hashId.getHash());
        }
        setSql(sql);
    }
}
