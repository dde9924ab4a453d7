/*
 * Resolves a path of named, typed steps that starts at a root, and returns the entities at the end
 * of that path. buildSql first emits a constant CTE p with one row per step (level, type, name). A
 * recursive CTE t then matches level 1 against the root itself, and each later level against
 * entities reached through relationships with system_type 1. Only rows at the last level are kept.
 * Name comparison and literal syntax differ by database.
 */
package MITI.server.services.repository.impl.database.statement.business;

import MITI.server.services.common.external.Entity;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListEntities;
import MITI.util.database.MIRDataSource;

import java.sql.SQLException;

public class GetBusinessEntityByPath extends ListEntities
{
    private ObjectIdentifier rootId;
    private Entity[] entities;
    /**
     * When true, steps match on name only, and the business_type conditions are left out of both
     * CTE members.
     */
    private boolean namesOnly = false;
    
    public GetBusinessEntityByPath(ObjectIdentifier rootId, Entity[] entities, boolean namesOnly)
    {
        super(null);
        this.rootId = rootId;
        this.entities = entities;
        this.namesOnly = namesOnly;
    }

    protected void buildSql() throws SQLException 
    {
        boolean oracle = (db.getMIRDataSource().getDatabaseType() == MIRDataSource.DatabaseType.ORACLE);
        boolean sqlServer = (db.getMIRDataSource().getDatabaseType() == MIRDataSource.DatabaseType.SQLSERVER);

        String sql = "WITH " + getRecursiveKeyword() + " p(lvl, business_type, object_name) AS (";
        for (int i=0; i<entities.length; i++) 
        {
            if (i != 0)
                sql += " UNION ALL ";
            // Oracle needs FROM DUAL to select constants, and the name is cast to CLOB. On SQL
            // Server the name gets a binary collation, so the plain equality below compares names
            // exactly.
            sql += "SELECT ?, ?, " + (oracle ? "TO_CLOB(?) FROM DUAL" : "?") + (sqlServer ? " COLLATE Latin1_General_BIN" : "");

            // Levels are 1-based: for a three-step path, p holds levels 1, 2 and 3. Each step
            // binds three parameters in select order.
            setInt(1 + i);
            setInt(entities[i].getEntityType().getId());
            setString(entities[i].getName());
        }
        
        sql += "), t(model_id, object_id, business_type, system_type, object_name, src_object_id, lvl) AS (" +
               "SELECT e.model_id, e.object_id, e.business_type, e.system_type, e.object_name, 0 AS src_object_id, 1 AS lvl" +
               "\tFROM entity e" +
               "\t\tINNER JOIN p ON (p.lvl=1)" +
               "\tWHERE e.model_id=? AND e.object_id=? " + (namesOnly ? "" : "AND e.business_type=p.business_type") + " " +
               "AND " + (sqlServer ? "e.object_name=p.object_name" : "util.compare(e.object_name, p.object_name)=0") + 
               " UNION ALL " +
               "SELECT e.model_id, e.object_id, e.business_type, e.system_type, e.object_name, r.src_object_id, t.lvl+1" +
               "\tFROM t" +
               "\t\tINNER JOIN relationship r ON (r.src_model_id=t.model_id AND r.src_object_id=t.object_id)" +
               "\t\tINNER JOIN entity e ON (e.model_id=r.dst_model_id AND e.object_id=r.dst_object_id)" +
               "\t\tINNER JOIN p ON (p.lvl=t.lvl+1)" +
               "\tWHERE r.business_type IS NOT NULL AND r.system_type=" + 1 +
               "\t\t" + (namesOnly ? "" : "AND e.business_type=p.business_type") + "\t\tAND " + 
               (sqlServer ? "e.object_name=p.object_name" : "util.compare(e.object_name, p.object_name)=0") + ")" +
               "SELECT t.model_id, t.object_id, t.business_type, t.system_type, t.object_name" +
               "\tFROM t" +
               "\tWHERE t.lvl=?";
    
        // These are bound after all the p parameters because their placeholders follow the p CTE
        // in the text. The last one, entities.length, selects the final level, so a three-step
        // path returns only matches at level 3.
        setInt(rootId.getModelId());
        setInt(rootId.getObjectId());
        setInt(entities.length);
        
        setSql(sql);
    }
}
