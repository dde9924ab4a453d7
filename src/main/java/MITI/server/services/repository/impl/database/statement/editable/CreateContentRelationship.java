package MITI.server.services.repository.impl.database.statement.editable;

import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.Insert;

import java.sql.SQLException;

/**
 * This class creates content relationships
 */
public class CreateContentRelationship extends Insert {
    private ObjectIdentifier srcContentId;
    private HashId srcHashId;
    private int type;
    private HashId hashId;
    private ObjectIdentifier dstContentId;
    private HashId dstHashId;
    private String val;

    /**
     * Create a new content relationship
     * @param srcContentId -
     *              Content to create of.
     * @param srcHashId -
     *              Hash of the parent.
     * @param hashId -
     *              Hash of the artifact creating.
     * @param type -
     *              Type of artifact creating.
     * @param dstContentId -
     *              Content that uses.
     * @param dstHashId -
     *              Hash of the child.
     * @param val -
     *              Value placed inside.
     */
    public CreateContentRelationship(ObjectIdentifier srcContentId, HashId srcHashId, HashId hashId, int type, ObjectIdentifier dstContentId, HashId dstHashId, String val) {
        // The constructor argument passed to Insert is required by that base class; its meaning is
        // not shown here.
        super(true);
        this.srcContentId = srcContentId;
        this.srcHashId = srcHashId;
        this.hashId = hashId;
        this.type = type;
        this.dstContentId = dstContentId;
        this.dstHashId = dstHashId;
        this.val = val;
    }

    @Override
    public void buildSql() throws SQLException {
        // The bind order follows the column list, not the order of the constructor parameters:
        // type is bound fifth and hashId sixth.
        setSql("INSERT INTO content_relationship(src_content_id, src_hash_id, dst_content_id, dst_hash_id, system_type, hash_id, val) VALUES(?,?,?,?,?,?,?)");
        // Only the object ids of the content identifiers are stored, so their model ids are
        // ignored.
        setInt(srcContentId.getObjectId());
        setBytes(srcHashId.getHash());
        setInt(dstContentId.getObjectId());
        setBytes(dstHashId.getHash());
        setInt(type);
        setBytes(hashId.getHash());
        setString(val);
    }
}
