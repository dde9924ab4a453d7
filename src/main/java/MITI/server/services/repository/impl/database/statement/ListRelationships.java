package MITI.server.services.repository.impl.database.statement;

import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.external.Relationship;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.profiler.DbProfiles;
import MITI.util.database.ColumnDef;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;

/** Lists relationships between an entity and another entity. */
public abstract class ListRelationships extends QueryWithAttributes<Relationship> {

  protected ObjectIdentifier entityId = null;
  
  public ListRelationships(ObjectIdentifier entityId, AttributeType[] attributes) {
    super(attributes);
    this.entityId = entityId;
  }
  
  /** @return the results */
  public Collection<Relationship> getResults() {
    // Sorts the list in place on every call.
    Collections.sort(results, Relationship.ByPosition);
    return results;
  }
  
  @Override
  protected RowDef getBaseRowDefinition() {
    return new RowDef(new ColumnDef[]{
        ColumnDef.INT("modelId"), ColumnDef.INT("objectId"), ColumnDef.INT("entityType"), ColumnDef.INT("systemType"), ColumnDef.STRING("objectName"),
        ColumnDef.INT("groupType"), ColumnDef.INT("relationshipType"), ColumnDef.INT("systemType"), ColumnDef.INT("position")});
  }
  
  @Override
  protected Relationship processRow(Row row) throws SQLException {
    // Builds the relationship
    Relationship relationship = DbProfiles.buildRelationship(row.getInt(6), row.getInt(7), row.getInt(8));
    
    // Builds the object on the other side.
    // A group type of 0 marks a plain entity; any other value means the other side is a group.
    int groupType = row.getInt(5);
    Entity entity;
    if (groupType == 0) {
      // Arguments are reordered: the name from column 4 comes before the entity and system types.
      entity = DbProfiles.buildEntity(row.getInt(0), row.getInt(1), 
          row.getString(4), row.getInt(2), row.getInt(3));
      // Attributes are only read for plain entities.
      buildAttributes(entity, row);
    } else {
      // The group is built from the queried entity, not the row's own identifier, with 0 for its
      // second detail.
      entity = DbProfiles.buildGroup(entityId.getModelId(), entityId.getObjectId(), groupType, 0);
    }
    
    // Attaches the object on the other side.
    relationship.setEntity(entity);
    return relationship;
  }
  
}
