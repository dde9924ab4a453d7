package MITI.server.services.repository.impl.database.statement.editable;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.Update;

import java.sql.SQLException;

/**
 * This class is used to create a lineage link between different objects of a repository.
 */
public class CreateLineageLink extends Update {
    private ObjectIdentifier srcId = null;
    private ObjectIdentifier dstId = null;
    private byte lineageType = 0;
    private int lineageFlags = 0;

    /**
     * Constructor
     * @param srcId -
     *          Identifier of the source of the desired lineage. Can not be null.
     * @param dstId -
     *          Identifier of the destination of the desired lineage. Can not be null as well as <i>srcId</i>.
     * @param lineageType -
     *          Type of the desired lineage.
     * @param lineageFlags -
     *          Flags of the desired lineage.
     */
    public CreateLineageLink(ObjectIdentifier srcId, ObjectIdentifier dstId, byte lineageType, int lineageFlags) {
        this.srcId = srcId;
        this.dstId = dstId;
        this.lineageType = lineageType;
        this.lineageFlags = lineageFlags;
    }

    /**
     * Build the SQL statement for lineage link creation.
     * @throws SQLException - if database error occurs
     */
    @Override
    public void buildSql() throws SQLException {
        // Packaging links are stored in their own table
        if (lineageType == 7) {
            setSql("INSERT INTO data_packaging(model_id, src_object_id, dst_object_id, link_type, flags) VALUES (?, ?, ?, ?, ?)");
            setInt(srcId.getModelId());
            setInt(srcId.getObjectId());
            setInt(dstId.getObjectId());
            setInt(lineageType);
            setInt(lineageFlags);
        } else {
            // model_id and object_id repeat the destination, so the link is recorded against the
            // destination object.
            setSql("INSERT INTO mir_lineage_link(from_model_id, from_object_id, to_model_id, to_object_id, model_id, object_id, mapping_type) VALUES (?, ?, ?, ?, ?, ?, ?)");
            setInt(srcId.getModelId());
            setInt(srcId.getObjectId());
            setInt(dstId.getModelId());
            setInt(dstId.getObjectId());
            setInt(dstId.getModelId());
            setInt(dstId.getObjectId());
            setInt(lineageType);
        }
    }
}
