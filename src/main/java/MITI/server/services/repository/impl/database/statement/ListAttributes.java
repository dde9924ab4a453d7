package MITI.server.services.repository.impl.database.statement;

import MITI.server.services.common.external.Attribute;
import MITI.server.services.repository.impl.database.profiler.DbProfiles;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/** Lists attributes belonging to an object. This statement will work with 
 * the top-level objects that have a position : entities, relationships. 
 * @see ListEntities
 * @see ListRelationships 
 */
public abstract class ListAttributes extends Query<Attribute> {

  /** @return the result, an attribute */
  public Attribute getResult() {
    if (results.size() == 1)
      return results.get(0);
    return null;
  }
  
  /** @return the result, a collection of attributes sorted by position */
  public List<Attribute> getResults() {
    // Sorts the list in place, so every call reorders the shared results.
    Collections.sort(results, Attribute.ByPosition);
    return results;
  }
  
  private static RowDef ROW = new RowDef(new ColumnDef[]{
    ColumnDef.INT("attributeType"), 
    ColumnDef.INT("systemType"), 
    ColumnDef.INT("position"), 
    ColumnDef.STRING("value"), 
    ColumnDef.STRING("udpName")});

  protected RowDef getRowDefinition() {
    return ROW;
  }
  
  @Override
  protected Attribute processRow(Row row) throws SQLException {
    // Columns 3 and 4 are passed as name then value, in the reverse of their row order.
    Attribute a = DbProfiles.buildAttribute(row.getInt(0), row.getInt(1), row.getString(4), row.getString(3));
    // A null attribute is left out of the results.
    if (a != null)
      a.setPosition(row.getInt(2));
    return a;
  }

}
