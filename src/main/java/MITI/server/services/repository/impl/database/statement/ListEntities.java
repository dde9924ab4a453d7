/*
 * Builds an Entity from each row's five leading columns via DbProfiles, then lets buildAttributes
 * add the requested attribute values from the same row.
 */
package MITI.server.services.repository.impl.database.statement;

import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.external.Entity;
import MITI.server.services.repository.impl.database.profiler.DbProfiles;
import MITI.util.database.ColumnDef;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.Collection;

/** Lists entities contained into an object. */
public abstract class ListEntities extends QueryWithAttributes<Entity> {

  public ListEntities(AttributeType[] attributes) {
    super(attributes);
  }

  /** @return the result */
  public Entity getResult() {
    // With several rows, only the first is returned; none gives null.
    if (results.size() > 0)
      return results.get(0);
    return null;
  }

  /** @return the results */
  public Collection<Entity> getResults() {
    return results;
  } 

  @Override
  protected RowDef getBaseRowDefinition() {
    // processRow reads these five columns by index, so the selected SQL columns must keep this
    // order.
    return new RowDef(new ColumnDef[]{
        ColumnDef.INT("modelId"), ColumnDef.INT("objectId"), ColumnDef.INT("entityType"), ColumnDef.INT("systemType"), ColumnDef.STRING("objectName")});
  }

  @Override
  protected Entity processRow(Row row) throws SQLException {
    // The argument order differs from the column order: the name (index 4) is passed before the
    // entity type (2) and the system type (3).
    Entity entity =  DbProfiles.buildEntity(row.getInt(0),
      row.getInt(1), 
      row.getString(4),
      row.getInt(2),
      row.getInt(3));
    buildAttributes(entity, row);
    return entity;
  }

}
