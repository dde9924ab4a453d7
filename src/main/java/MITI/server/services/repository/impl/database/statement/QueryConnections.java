/*
 * Maps each row of a connection query into a Connection, exposing either all of them or a single
 * match.
 */
package MITI.server.services.repository.impl.database.statement;

import MITI.sdk.MIRStoreType;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.Connection;
import MITI.server.services.repository.Repository;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.Collection;

public abstract class QueryConnections extends Query<Connection> {

  /** @return the results */
  public Collection<Connection> getResults() {
    return results;
  }

  /** @return the result */
  public Connection getResult() {
    if (results.size() == 1)
      return results.get(0);
    return null;
  }

  /**
   * Seven columns in order: id model and object, name, usage, content object id, store type name,
   * and a connected value.
   */
  private static final RowDef ROW = new RowDef(new ColumnDef[]{ColumnDef.INT, ColumnDef.INT, ColumnDef.STRING, 
    ColumnDef.INT, ColumnDef.INT, ColumnDef.STRING, ColumnDef.INT});
  
  protected RowDef getRowDefinition() {
    return ROW;
  }
  
  protected Connection processRow(Row row) throws SQLException {
    Connection result = new Connection();
    result.setId(new ObjectIdentifier(row.getInt(0), row.getInt(1)));
    result.setName(row.getString(2));
    result.setUsage(row.getInt(3));
    // The content id is always placed in the root model; only its object id comes from the row.
    result.setContentId(new ObjectIdentifier(Repository.ROOT.getModelId(), row.getInt(4)));
    result.setStoreType(MIRStoreType.parseString(row.getString(5)));
    // Any positive value marks the connection as connected; zero or a negative value means not
    // connected.
    result.setConnected(row.getInt(6) > 0);
    return result;
  }  
}
