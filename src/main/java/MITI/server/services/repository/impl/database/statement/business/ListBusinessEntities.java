/*
 * Lists the entities of one model whose business_type is in the given list. It also returns extra
 * attribute columns chosen by the types handed to ListEntities.
 */
package MITI.server.services.repository.impl.database.statement.business;

import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListEntities;

import java.sql.SQLException;

public class ListBusinessEntities extends ListEntities
{
    private ObjectIdentifier modelId;
    private int[] entityTypes;
    
    public ListBusinessEntities(ObjectIdentifier modelId, int[] entityTypes, AttributeType[] types) 
    {
        super(types);
        this.modelId = modelId;
        this.entityTypes = entityTypes;
    }

    protected void buildSql() throws SQLException 
    {
        String sql = "SELECT e.model_id, e.object_id, e.business_type, e.system_type, e.object_name" +
                     addEntityBusinessAttributes("e") + 
                     "\tFROM entity e" + 
                     "\tWHERE e.model_id=?";

        setInt(modelId.getModelId());
        
        // Only the model id goes through a bound parameter. The business_type condition is
        // produced by inList from entityTypes and always appended to the text, with no alternative
        // filter.
        setSql(sql + " AND " + inList("e.business_type", entityTypes));
    }
}
