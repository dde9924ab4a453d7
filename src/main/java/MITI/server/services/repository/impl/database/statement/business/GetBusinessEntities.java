/*
 * Fetches the business entities among a given set of object ids, plus the attribute columns chosen
 * by the types passed to ListEntities. objIdTable turns the id set into a derived table, which is
 * joined to entity with a loop-join hint. Ids whose entity has no business_type drop out.
 */
package MITI.server.services.repository.impl.database.statement.business;

import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListEntities;

import java.sql.SQLException;

public class GetBusinessEntities extends ListEntities
{
    private ObjectIdentifier[] entityIds = null;
    
    public GetBusinessEntities(ObjectIdentifier[] entityIds, AttributeType[] types)
    {
        super(types);
        this.entityIds = entityIds;
    }
    
    protected void buildSql() throws SQLException 
    {
        setSql("SELECT e.model_id, e.object_id, e.business_type, e.system_type, e.object_name" +
               addEntityBusinessAttributes("e") +
               "  FROM " + objIdTable("o", entityIds) +
               "    INNER " + getLoopJoinHint() + " JOIN entity e ON (e.model_id=o.model_id AND e.object_id=o.object_id AND e.business_type IS NOT NULL)");
    }
}
