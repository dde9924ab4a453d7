/*
 * Deletes a model through the repo.deleteModel procedure, passing the full flag as 1 or 0.
 */
package MITI.server.services.repository.impl.database.statement;

import MITI.util.database.Call;

import java.sql.SQLException;

public class DeleteModel extends Call {

  private int modelId = 0;
  private boolean full;

  public DeleteModel(int modelId, boolean full) {
    this.modelId = modelId;
    this.full = full;
  }

  @Override
  protected void buildSql() throws SQLException {
    setSql("{ call repo.deleteModel(?, ?) }");
    // Bind order follows the placeholders: model id first.
    setInt(modelId);
    setInt(full ? 1 : 0);
  }
}
