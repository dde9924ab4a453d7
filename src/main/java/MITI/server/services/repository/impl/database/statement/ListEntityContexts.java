package MITI.server.services.repository.impl.database.statement;

import MITI.server.services.common.external.Entity;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.EntityContext;
import MITI.server.services.repository.impl.database.profiler.DbProfiles;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;
import java.util.TreeSet;

/** Returns a list of contexts and the entities they contain. */
public abstract class ListEntityContexts extends Query<EntityContext> {

  /** The identifier of the starting entity. */
  protected ObjectIdentifier entityId = null;
  /** The flag that says if the results will contain the entity. */
  protected boolean includeEntity = false;

  /** @param entityId the starting entity identifier.
   *  @param includeEntity true if you want the entity to appear
   *  in the result set.
   */
  public ListEntityContexts(ObjectIdentifier entityId, boolean includeEntity) {
    this.entityId = entityId;
    this.includeEntity = includeEntity;
  }

  /** @return the results */
  public EntityContext[] getResults() {
    // The starting context is marked as aggregation so that the flag of each path depends only on
    // its links.
    EntityContext initial = new EntityContext();
    initial.setAggregation(true);
    if (includeEntity)
      initial.addEntity(entities.get(entityId));
    // Called after all rows are processed, since links and entities are filled by processRow.
    Collection<EntityContext> contexts = buildContext(entityId, initial);
    return contexts.toArray(new EntityContext[contexts.size()]);
  }


  /** @param id the entity identifier
   *  @param context the entity context.  
   */
  private Collection<EntityContext> buildContext(ObjectIdentifier id, EntityContext context) {

    ArrayList<EntityContext> result = new ArrayList<EntityContext>();

    // An entity with no outgoing links ends a path; the context built so far becomes one result.
    TreeSet<ContextLink> linked = links.get(id);
    
    if (linked == null){
      result.add(context);
      return result;
    }

    // One result per path from the start: each link branches into its own copy so sibling links
    // never share entities.
    for (ContextLink contextLink : linked) {
      // I create a new context to avoid the side effect of having a newly added link 
      // to the original.
      EntityContext newContext = new EntityContext();
      // The linked entity is added before the entities inherited from the path.
      newContext.addEntity(entities.get(contextLink));
      Entity[] container = context.getEntities();
      for (int i=0; i < container.length; i++) {
        newContext.addEntity(container[i]);
      }
      // A path stays an aggregation only while every link on it is one; a single composition link
      // clears it.
      newContext.setAggregation(context.isAggregation() && contextLink.isAggregation());

      // I pass the added link to traverse the graph depth-first.
      Collection<EntityContext> depthGraphs = buildContext(contextLink, newContext);
      result.addAll(depthGraphs);
    }

    return result; 
  }

  /** The row definition for the database records. */
  private static final RowDef ROW = new RowDef(new ColumnDef[]{
      ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.INT("modelId"), ColumnDef.INT("objectId"), ColumnDef.INT("entityType"), ColumnDef.INT("systemType"), ColumnDef.STRING("objectName")});

  protected RowDef getRowDefinition() {
    return ROW;
  }

  private TreeMap<ObjectIdentifier, TreeSet<ContextLink>> links = new TreeMap<ObjectIdentifier, TreeSet<ContextLink>>();
  private TreeMap<ObjectIdentifier, Entity> entities = new TreeMap<ObjectIdentifier, Entity>();

  /** An internal class to store a link to another object with its type (aggregation or composition). */
  private static class ContextLink extends ObjectIdentifier {
    /** The type of link : 1 if aggregation, any other value if composition */
    private int linkType;

    /** @param id the linked object identifier.
     *  @param linkType the type of link. */
    public ContextLink(ObjectIdentifier id, int linkType) {
      super(id);
      this.linkType = linkType;
    }
    /** @return true if it is an aggregation. */
    public boolean isAggregation() { return linkType == 1; }
  }

  /** Builds the context tree. */
  @Override
  protected EntityContext processRow(Row row) throws SQLException {

    // Builds the link browsing definition.
    ObjectIdentifier id = new ObjectIdentifier(row.getInt(0), row.getInt(1));
    // Columns 0-1 identify the source, column 2 is the link type, columns 3-4 the target.
    ObjectIdentifier linkId = new ObjectIdentifier(row.getInt(3), row.getInt(4));
    if (!links.containsKey(id))
      links.put(id, new TreeSet<ContextLink>());
    // Links are kept in a TreeSet, so a second link to the same target is dropped even with
    // another type.
    links.get(id).add(new ContextLink(linkId, row.getInt(2)));

    // Builds the entities.
    if (!entities.containsKey(linkId)) {
      Entity entity = DbProfiles.buildEntity(linkId.getModelId(), linkId.getObjectId(), row.getString(7),
        row.getInt(5), row.getInt(6));
      entities.put(entity.getId(), entity);
    }

    // We don't return the context here as there is no such existing thing as an unfinished context outside of this class.
    return null;
  }
}
