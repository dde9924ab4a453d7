/*
 * Looks up objects in the container's model whose native identifier attribute equals the given
 * string, compared through util.compare, and turns each matching row into an ObjectIdentifier.
 */
package MITI.server.services.repository.impl.database.statement;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;

public class GetObjectByNativeId extends Query<ObjectIdentifier> {

  private int modelId = 0;
  private String nativeId;

  public GetObjectByNativeId(ObjectIdentifier container, String nativeId) {
    // Only the container's model id is kept; its object id plays no part in the lookup.
    this.modelId = container.getModelId();
    this.nativeId = nativeId;
  }

  /**@return the result. */
  public ObjectIdentifier getResult() {
    // When several attributes match, the first row returned wins; no match gives null.
    if (!results.isEmpty())
      return results.get(0);
    return null;
  }

  private static RowDef ROW = new RowDef(new ColumnDef[]{ColumnDef.INT, ColumnDef.INT});

  protected RowDef getRowDefinition() {
    return ROW;
  }

  @Override
  protected void buildSql() throws SQLException {
    // Native identifiers are stored as attributes with system type 4
    setSql("SELECT model_id, object_id FROM attribute WHERE model_id=? AND system_type=4 AND util.compare(?,val)=0");
    setInt(modelId);
    setString(nativeId);

  }

  @Override
  protected ObjectIdentifier processRow(Row row) throws SQLException {
    // Columns 0 and 1 are model_id and object_id, as selected.
    return new ObjectIdentifier(row.getInt(0), row.getInt(1));
  }
}
