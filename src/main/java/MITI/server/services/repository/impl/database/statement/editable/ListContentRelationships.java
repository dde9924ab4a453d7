package MITI.server.services.repository.impl.database.statement.editable;

import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.ContentRelationship;
import MITI.server.services.repository.Repository;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.Collection;

/**
 * This class lists the content relationships of a type that an object of a content holds.
 */
public class ListContentRelationships extends Query<ContentRelationship> {
    private ObjectIdentifier contentId = null;
    private HashId hashId = null;
    private int type;

    /**
     * Constructor
     * @param contentId -
     *          Content of the object.
     * @param hashId -
     *          Hash of the object holding the relationships (the parent of CreateContentRelationship).
     * @param type -
     *          Type of the relationships.
     */
    public ListContentRelationships(ObjectIdentifier contentId, HashId hashId, int type) {
        this.contentId = contentId;
        this.hashId = hashId;
        this.type = type;
    }

    public Collection<ContentRelationship> getResults() {
        return results;
    }

    /**
     * The columns follow the SELECT order: relationship hash, destination content, destination
     * hash, value.
     */
    private static final RowDef ROW = new RowDef(ColumnDef.BYTES, ColumnDef.INT, ColumnDef.BYTES, ColumnDef.STRING);

    @Override
    protected RowDef getRowDefinition() {
        return ROW;
    }

    /**
     * The stored hashes get the type of the given one; the target content is an object of the
     * root model.
     */
    @Override
    protected ContentRelationship processRow(Row row) throws SQLException {
        // The relationship type comes from the constructor, not from the row.
        return new ContentRelationship(contentId, hashId, new HashId(hashId.getType(), row.getBytes(0)), type,
                new ObjectIdentifier(Repository.ROOT.getModelId(), row.getInt(1)), new HashId(hashId.getType(), row.getBytes(2)),
                row.getString(3));
    }

    @Override
    public void buildSql() throws SQLException {
        // Only relationships held by the object are listed, not those pointing to it. The model id
        // of contentId is not compared.
        setSql("SELECT hash_id, dst_content_id, dst_hash_id, val FROM content_relationship WHERE src_content_id=? AND src_hash_id=? AND system_type=?");
        setInt(contentId.getObjectId());
        setBytes(hashId.getHash());
        setInt(type);
    }
}
