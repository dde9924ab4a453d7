package MITI.server.services.repository.impl.database.statement.editable;

import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.Update;

import java.sql.SQLException;

/**
 * This class deletes content relationships
 */
public class DeleteContentRelationship extends Update {
    private ObjectIdentifier contentId;
    private HashId hashId;
    private int type;

    /**
     * Deletes a relationship
     * @param contentId -
     *          Content to delete of.
     * @param hashId -
     *          Hash to delete.
     * @param type -
     *          Type of relationship to delete.
     */
    public DeleteContentRelationship(ObjectIdentifier contentId, HashId hashId, int type) {
        this.contentId = contentId;
        this.hashId = hashId;
        this.type = type;
    }

    @Override
    public void buildSql() throws SQLException {
        // Rows are matched by source content, artifact hash and type, and every matching row is
        // deleted.
        setSql("DELETE FROM content_relationship WHERE src_content_id=? AND hash_id=? AND system_type=?");
        setInt(contentId.getObjectId());
        setBytes(hashId.getHash());
        setInt(type);
    }
}
