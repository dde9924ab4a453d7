/*
 * Resolves a ConnectionFeature for a target object by following lineage links of mapping type 1
 * that point at it back to their source object. It then takes the data_packaging link of type 7
 * whose destination is that source, and reads the system type 6 attributes of both ends of that
 * link. The destination's identity and its raw value become the feature's identifier and hash. The
 * source's value, converted to an integer, becomes the object id of the content. getResult gives
 * the first row or null.
 */
package MITI.server.services.repository.impl.database.statement.system;

import MITI.server.services.common.ids.ContentIdentifier;
import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.ConnectionFeature;
import MITI.server.services.repository.Repository;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;

public class GetModelTerm extends Query<ConnectionFeature> {

    private ObjectIdentifier objId;

    public GetModelTerm(ObjectIdentifier objId) {
        this.objId = objId;
    }

    public ConnectionFeature getResult() {
        return !results.isEmpty() ? results.get(0) : null;
    }

    private static final RowDef ROW = new RowDef(new ColumnDef[]{ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.STRING});

    @Override
    protected RowDef getRowDefinition() {
        return ROW;
    }

    @Override
    protected ConnectionFeature processRow(Row row) throws SQLException {
        ObjectIdentifier identifier = new ObjectIdentifier(row.getInt(0), row.getInt(1));
        // The integer from column 2 is paired with the root model's id, not with the row's model
        // id, so the content object is always addressed inside Repository.ROOT.
        ObjectIdentifier contentObjectId = new ObjectIdentifier(Repository.ROOT.getModelId(), row.getInt(2));
        // Column 3 is the raw attribute text of h, so it has to be in a form HashId.deserialize
        // accepts.
        HashId id = HashId.deserialize(row.getString(3));
        return new ConnectionFeature(identifier, new ContentIdentifier(contentObjectId, id));
    }

    @Override
    protected void buildSql() throws SQLException {
        String sql = "SELECT h.model_id, h.object_id, util.toInteger(c.val), h.val" +
                "\tFROM mir_lineage_link l" +
                "\t\tINNER JOIN data_packaging p ON (p.model_id=l.from_model_id AND p.dst_object_id=l.from_object_id AND p.link_type=" + 7 + ")" +
                "\t\tINNER JOIN attribute c ON (c.model_id=p.model_id AND c.object_id=p.src_object_id AND c.system_type=" + 6 + ")" +
                "\t\tINNER JOIN attribute h ON (h.model_id=p.model_id AND h.object_id=p.dst_object_id AND h.system_type=" + 6 + ")" +
                "\tWHERE l.to_model_id=? AND l.to_object_id=? AND l.mapping_type=" + 1;
        // The two binds fill l.to_model_id and l.to_object_id in that order.
        setInt(objId.getModelId());
        setInt(objId.getObjectId());
        setSql(sql);
    }

}
