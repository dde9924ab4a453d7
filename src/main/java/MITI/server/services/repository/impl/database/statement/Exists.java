package MITI.server.services.repository.impl.database.statement;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.Repository;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;

/** Tests if an object exists. */
public class Exists extends Query<Integer> {

  /** @return True if the object exists or false otherwise. */
  public boolean getResult() {
    // The query yields at most one row, so any row means the object exists.
    return !results.isEmpty();
  } 

  private static final RowDef ROW = new RowDef(new ColumnDef[]{ColumnDef.INT});
  @Override
  protected RowDef getRowDefinition() {
    return ROW;
  }

  @Override
  protected Integer processRow(Row row) throws SQLException {
    return row.getInt(0);
  }

  private ObjectIdentifier objId = null;
  /** @param id the object identifier  */
  public Exists(ObjectIdentifier id) {
    objId = id;
  }
  
  @Override
  protected void buildSql() throws SQLException {
    // The identifier is supplied once as a one-row table so both checks can refer to it; the model
    // must be a class in the root model, and the object must be a class of that model or an entity
    // in it.
    String sql = "WITH o(model_id, object_id) AS ("
      + "SELECT ?, ? " + getFromDual() 
      + ")"
    // The model should be a class...
      + "\tSELECT 1"
      + "\tFROM o"
      + "\tWHERE EXISTS (SELECT * FROM mir_meta_class c WHERE c.model_id=" + Repository.ROOT.getModelId() + " AND c.class_id=o.model_id)"
    // For anything else, the object should be an entity, a group or a class.
      + "\t\tAND (EXISTS (SELECT * FROM mir_meta_class c WHERE c.model_id=o.model_id AND c.class_id=o.object_id) OR EXISTS (SELECT * FROM entity e WHERE e.model_id=o.model_id AND e.object_id=o.object_id))";
    // Model id binds the first placeholder and object id the second, matching the column order of
    // o.
    setInt(objId.getModelId());
    setInt(objId.getObjectId());
    setSql(sql);
  }

}
