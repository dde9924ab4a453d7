/*
 * Reads the attribute values of one entity, each with a display name that depends on the
 * attribute's system type. The rows are narrowed by one of three filters chosen from the
 * constructor arguments.
 */
package MITI.server.services.repository.impl.database.statement.business;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListAttributes;

import java.sql.SQLException;

public class ListBusinessAttributes extends ListAttributes
{
    private ObjectIdentifier entityId;
    private int[] attributeTypes;
    private boolean includeSystem;
    
    public ListBusinessAttributes(ObjectIdentifier entityId, int[] attributeTypes, boolean includeSystem) 
    {
        this.entityId = entityId;
        this.attributeTypes = attributeTypes;
        this.includeSystem = includeSystem;
    }

    protected void buildSql() throws SQLException 
    {
        // For system_type 14 the name comes from custom_attribute through business_type. For
        // system_type 3, business_type is used as an object id in the same model, and the name is
        // that entity's. All other attributes get NULL.
        String sql = "SELECT a.business_type, a.system_type, a.position, a.val" +
                    "\t,CASE" +
                    "\t\tWHEN a.system_type=14 THEN (SELECT c.name FROM custom_attribute c WHERE c.id=a.business_type)" +
                    "\t\tWHEN a.system_type=3 THEN (SELECT e.object_name FROM entity e WHERE e.model_id=a.model_id AND e.object_id=a.business_type)" +
                    "\t\tELSE NULL" +
                    "\tEND " +
                    " FROM attribute a " +
                    " WHERE a.model_id=? AND a.object_id=?";

        // The two key parameters are bound first, matching their position in the WHERE clause
        // ahead of any appended filter.
        setInt(entityId.getModelId());
        setInt(entityId.getObjectId());
        
        // An explicit type list takes priority and ignores includeSystem. Otherwise, includeSystem
        // also admits system attributes that have no attribute_type, and the default keeps
        // business attributes only.
        if (attributeTypes != null)
        {
            sql += " AND " + inList("a.business_type", attributeTypes);
        }
        else if (includeSystem)
        {
            sql += " AND ((a.business_type IS NOT NULL) OR (a.system_type IS NOT NULL AND a.attribute_type IS NULL))";
        }
        else
        {
            sql += " AND a.business_type IS NOT NULL";
        }
        
        setSql(sql);
    }
}
