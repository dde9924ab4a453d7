package MITI.server.services.repository.impl.database.statement.editable;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.Update;

import java.sql.SQLException;

/**
 * This class is used to deleted lineage links between different objects of a repository.
 */
public class DeleteLineageLink extends Update {
    private ObjectIdentifier srcId = null;
    private ObjectIdentifier dstId = null;
    private byte lineageType = 0;

    /**
     * Constructor
     * @param srcId -
     *          Identifier of the source of the desired lineage to delete. Can be null.
     * @param dstId -
     *          Identifier of the destination of the desired lineage to delete. Can be null.
     *          Both can not be null simultaneously.
     * @param lineageType -
     *          Type of lineage to delete.
     */
    public DeleteLineageLink(ObjectIdentifier srcId, ObjectIdentifier dstId, byte lineageType) {
        this.srcId = srcId;
        this.dstId = dstId;
        this.lineageType = lineageType;
    }

    /**
     * Build the SQL statement for lineage link deletion.
     * @throws SQLException - if database error occurs
     */
    @Override
    public void buildSql() throws SQLException {
        String sql;
        // Packaging links are stored in their own table
        if (lineageType == 7) {
            sql = "DELETE FROM data_packaging WHERE model_id=? AND link_type=?";
            // At least one of srcId and dstId must be non-null, because the model id is taken from
            // whichever is present.
            setInt(srcId != null ? srcId.getModelId() : dstId.getModelId());
            setInt(lineageType);
            if (srcId != null) {
                sql += " AND src_object_id=?";
                setInt(srcId.getObjectId());
            }
            if (dstId != null) {
                sql += " AND dst_object_id=?";
                setInt(dstId.getObjectId());
            }
        } else {
            // When only one side is given, every link of this type from that source or to that
            // destination is deleted.
            sql = "DELETE FROM mir_lineage_link WHERE mapping_type=?";
            setInt(lineageType);
            if (srcId != null) {
                sql += " AND from_model_id=? AND from_object_id=?";
                setInt(srcId.getModelId());
                setInt(srcId.getObjectId());
            }
            if (dstId != null) {
                // The destination must match both the to_ columns and the model/object columns,
                // which CreateLineageLink fills with the same values.
                sql += " AND model_id=? AND object_id=? AND to_model_id=? AND to_object_id=?";
                setInt(dstId.getModelId());
                setInt(dstId.getObjectId());
                setInt(dstId.getModelId());
                setInt(dstId.getObjectId());
            }
        }
        setSql(sql);
    }
}
