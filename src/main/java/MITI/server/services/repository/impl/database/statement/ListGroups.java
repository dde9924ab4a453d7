package MITI.server.services.repository.impl.database.statement;

import MITI.server.services.common.external.EntityType;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.profiler.DbProfiles;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;

/** Lists entity groups that this entity belongs to. This method actually 
 * returns a entity type, as the group definition does not belong to the 
 * MIRStore Access API. */
public abstract class ListGroups extends Query<EntityType> {

  /** The entity identifier.  */
  protected ObjectIdentifier entityId = null;

  public ListGroups(ObjectIdentifier entityId) {
    this.entityId = entityId;
  }

  /** @return the results */
  public EntityType[] getResults() {
    return results.toArray(new EntityType[results.size()]);
  }

  /** The row definition for the database records. */
  private static RowDef ROW = new RowDef(new ColumnDef[]{ 
      ColumnDef.INT, ColumnDef.INT});

  protected RowDef getRowDefinition() {
    return ROW;
  }

  /** Builds the group entity type. */
  @Override
  protected EntityType processRow(Row row) throws SQLException {
    // Every group is built for the queried entity; the two row columns give the group details.
    return DbProfiles.buildGroup(entityId.getModelId(), entityId.getObjectId(), 
            row.getInt(0), row.getInt(1)).getEntityType();
  }
  
}
