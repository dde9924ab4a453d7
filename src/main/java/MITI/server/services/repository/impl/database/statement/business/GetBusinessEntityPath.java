/*
 * Returns the chain of business entities from an entity up through its ancestors, ordered from the
 * farthest ancestor down to the entity. A recursive CTE t starts at the entity with rank 0. It
 * steps to the source of each incoming system_type 1 relationship whose source is in the same
 * model, in the root's model, or in a model linked to the root's by a system_type 2 relationship.
 * A step through a grouping relationship is reached twice: first with its group_type, then again
 * at the next rank with group_type 0.
 */
package MITI.server.services.repository.impl.database.statement.business;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListEntities;

import java.sql.SQLException;

public class GetBusinessEntityPath extends ListEntities
{
    private ObjectIdentifier rootId = null;
    private ObjectIdentifier entityId = null;
    private boolean includeObject = false;
    
    public GetBusinessEntityPath(ObjectIdentifier rootId, ObjectIdentifier entityId, boolean includeObject)
    {
        super(null);
        this.rootId = rootId;
        this.entityId = entityId;
        this.includeObject = includeObject;
    }
    
    protected void buildSql() throws SQLException 
    {
        String sql = "WITH " + getRecursiveKeyword() + " t(model_id, object_id, group_type, rnk) AS (" +
                    "\tSELECT ?, ?, 0, 0 " + getFromDual() +
                    " UNION ALL ";
        
        // With outer joins allowed in the CTE, one member handles both cases. A row with a nonzero
        // group_type joins nothing and is repeated with group_type 0. A row with group_type 0
        // moves to the relationship source, and it stops when no relationship passes the filter.
        if (supportsCteOuterJoin())
        {
            sql += "\tSELECT COALESCE(r.src_model_id, t.model_id), COALESCE(r.src_object_id, t.object_id), " +
                   "COALESCE(r.group_type, 0), t.rnk+1" +
                   "\t\tFROM t" +
                   "\t\t\tLEFT OUTER JOIN relationship r ON (t.group_type=0 AND r.dst_model_id=t.model_id AND r.dst_object_id=t.object_id AND r.system_type=1)" +
                   "\t\tWHERE t.group_type!=0 OR (r.group_type IS NOT NULL AND (r.business_type IS NOT NULL OR (r.business_type IS NULL AND r.relationship_type IS NULL)) AND (r.src_model_id=r.dst_model_id OR r.src_model_id=? OR EXISTS (" +
                           "\t\t\tSELECT *" +
                           "\t\t\t\tFROM relationship c" +
                           "\t\t\t\tWHERE c.dst_model_id=r.src_model_id AND c.dst_object_id=1 AND c.system_type=2 AND c.src_model_id=?" +
                           "\t\t\t)))";
        }
        else
        { 
            // Without that support, the same two cases are written as two recursive members
            // combined with UNION ALL.
            sql += "\tSELECT t.model_id, t.object_id, 0, t.rnk+1" +
                   "\t\tFROM t" +
                   "\t\tWHERE t.group_type!=0 UNION ALL " +
                   "\tSELECT r.src_model_id, r.src_object_id, r.group_type, t.rnk+1" +
                   "\t\tFROM t" +
                   "\t\t\tINNER JOIN relationship r ON (r.dst_model_id=t.model_id AND r.dst_object_id=t.object_id AND r.system_type=1)" +
                   "\t\tWHERE t.group_type=0 AND (r.business_type IS NOT NULL OR (r.business_type IS NULL AND r.relationship_type IS NULL)) AND (r.src_model_id=r.dst_model_id OR r.src_model_id=? OR EXISTS (" +
                           "\t\t\tSELECT *" +
                           "\t\t\t\tFROM relationship c" +
                           "\t\t\t\tWHERE c.dst_model_id=r.src_model_id AND c.dst_object_id=1 AND c.system_type=2 AND c.src_model_id=?" +
                           "\t\t\t))";
        }
        
        // A row at a grouping step reports the group_type as its business type and -1 as its
        // system type. The repeated row for the same object reports the entity's own values. Only
        // objects that have a business_type are returned.
        sql += ")SELECT e.model_id, e.object_id, CASE WHEN t.group_type = 0 THEN e.business_type ELSE t.group_type END, " +
                        "CASE WHEN t.group_type = 0 THEN e.system_type ELSE -1 END, e.object_name" + 
               "\tFROM t" + 
               "\t\tINNER JOIN entity e ON (e.model_id=t.model_id AND e.object_id=t.object_id AND e.business_type IS NOT NULL)" +
               "\tWHERE t.rnk>=?" +
               "\tORDER BY t.rnk DESC";

        // Binding follows the placeholders: the starting entity, then the root's model id twice
        // for the two model checks, then the minimum rank.
        setInt(entityId.getModelId());
        setInt(entityId.getObjectId());
        setInt(rootId.getModelId());
        setInt(rootId.getModelId());
        
        // Rank 0 is the entity itself, so a minimum of 1 leaves it out of the result.
        setInt(includeObject ? 0 : 1);
        setSql(sql);
    }
}
