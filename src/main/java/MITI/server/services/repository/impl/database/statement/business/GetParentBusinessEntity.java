/*
 * Lists the business entities that are sources of system_type 1 relationships pointing at the
 * given entity, ordered by the relationship's business_type. The query does not limit the result
 * to one row, so several parents can come back.
 */
package MITI.server.services.repository.impl.database.statement.business;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListEntities;

import java.sql.SQLException;

public class GetParentBusinessEntity extends ListEntities
{
    private ObjectIdentifier entityId = null;
    
    public GetParentBusinessEntity(ObjectIdentifier entityId)
    {
        super(null);
        this.entityId = entityId;
    }
    
    protected void buildSql() throws SQLException 
    {
        setSql("SELECT e.model_id, e.object_id, e.business_type, e.system_type, e.object_name" +
                "\tFROM relationship r" +
                "\t\tINNER JOIN entity e ON (e.model_id=r.src_model_id AND e.object_id=r.src_object_id AND e.business_type IS NOT NULL)" +
                "\tWHERE r.dst_model_id=? AND r.dst_object_id=? AND r.system_type=1" +
                "\tORDER BY r.business_type");

        // The model id and then the object id fill the two destination placeholders.
        setInt(entityId.getModelId());
        setInt(entityId.getObjectId());
    }
}
