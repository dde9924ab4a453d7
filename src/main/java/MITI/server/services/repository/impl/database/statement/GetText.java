/*
 * Reads the data column of one mir_text_cache record by id, returning the text or an empty string.
 */
package MITI.server.services.repository.impl.database.statement;

import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;

/** Gets text from the database. */
public class GetText extends Query<String> {
  
  private int id;

  /** @param id The identifier of the text record */
  public GetText(int id) {
    this.id = id;
  }

  /** @return the text. */
  public String getResult() {
    // Exactly one row is required; no row, or several, gives the empty string rather than null, so
    // callers cannot tell a missing record from empty text.
    if (results.size() == 1) 
      return results.get(0);
    return "";
  }

  @Override
  protected RowDef getRowDefinition() {
    return new RowDef(new ColumnDef[]{ColumnDef.STRING});
  }

  @Override
  protected String processRow(Row row) throws SQLException {
    return row.getString(0);
  }

  @Override
  protected void buildSql() throws SQLException {
    setSql("SELECT data FROM mir_text_cache WHERE id=?");
    setInt(id);
  }
}
