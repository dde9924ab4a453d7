/*
 * Fetches the class definition id recorded in mir_meta_class for one model and object pair, and
 * returns it as a short type code.
 */
package MITI.server.services.repository.impl.database.statement;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;

/** Returns the type of an identified object. */
public class GetObjectType extends Query<Short> {

  private ObjectIdentifier objectIdentifier = null;

  public GetObjectType(ObjectIdentifier objectIdentifier) {
    this.objectIdentifier = objectIdentifier;
  }

  /** @return the result, or -1 if the object was not found. */
  public short getResult() {
    // Anything but a single row, including no match, reports -1.
    if (results.size() == 1)
      return results.get(0);
    return -1;
  }

  protected RowDef getRowDefinition() {
    return new RowDef(new ColumnDef[]{ColumnDef.INT});
  }

  @Override
  protected Short processRow(Row row) throws SQLException {
    // The int column is narrowed to short, so values outside the short range wrap: for example
    // 40000 becomes -25536.
    return (short) row.getInt(0);
  }

  @Override
  protected void buildSql() throws SQLException {
    setSql("SELECT class_definition_id FROM mir_meta_class WHERE model_id=? AND class_id=?");

    setInt(objectIdentifier.getModelId());
    setInt(objectIdentifier.getObjectId());
  }
}
