/*
 * Reads the stored checksum string for one model from model_cache and parses it with FileChecksum
 * into a MixChecksum.
 */
package MITI.server.services.repository.impl.database.statement;

import MITI.sdk.mix.checksum.FileChecksum;
import MITI.sdk.mix.checksum.MixChecksum;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;

/** Returns the checksum for the given model, or null if it is not available. */
public class GetModelChecksum extends Query<String> {

  private int modelId;

  public GetModelChecksum(int modelId) {
    this.modelId = modelId;
  }

  public MixChecksum getResult() {
    // Only exactly one row counts as found; zero rows, or more than one, yield null instead of a
    // checksum.
    if (results.size() == 1)
      return FileChecksum.read(results.get(0));
    return null;
  }

  /**
   * One string column, matching the single checksum column selected.
   */
  private static RowDef ROW = new RowDef(new ColumnDef[]{ColumnDef.STRING});

  protected RowDef getRowDefinition() {
    return ROW;
  }

  protected String processRow(Row row) throws SQLException {
    return row.getString(0);
  }

  protected void buildSql() throws SQLException {
    setSql("SELECT checksum FROM model_cache WHERE model_id=?");
    setInt(modelId);
  }

}
