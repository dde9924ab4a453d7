/*
 * Lists the entities reached from a source entity by relationships whose relationship_type is set,
 * joined only to targets whose entity_type is set. Rows missing either type are dropped. Each row
 * carries the target's ids, entity and system types, name, a constant 0, and the relationship's
 * type, system type and position, followed by the technical attribute columns. Optional arrays
 * filter relationship and target system types.
 */
package MITI.server.services.repository.impl.database.statement.system;

import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListRelationships;

import java.sql.SQLException;

public class ListTechnicalSystemRelationships extends ListRelationships {
	
	private int[] relationshipTypes;
	private int[] entityTypes;
	
	public ListTechnicalSystemRelationships(ObjectIdentifier identifier, int[] relationshipTypes, int[] entityTypes, AttributeType[] types) {
		super(identifier, types);
		
		this.relationshipTypes = relationshipTypes;
		this.entityTypes = entityTypes;
	}

	@Override
	protected void buildSql() throws SQLException {
		String sql = "SELECT e.model_id, e.object_id, e.entity_type, e.system_type, e.object_name, 0, r.relationship_type, r.system_type, r.position"
				+ addEntityTechnicalAttributes("e") 
				+ "  FROM ("
				+ "    SELECT r.dst_model_id, r.dst_object_id, r.relationship_type, r.system_type, r.position"
				+ "      FROM relationship r"
				+ "\t   WHERE r.src_model_id=? AND r.src_object_id=? AND r.relationship_type IS NOT NULL";
					
		setInt(entityId.getModelId());
		setInt(entityId.getObjectId());
		
		// Appended inside the derived table, ANDed after the relationship_type IS NOT NULL test; a
		// null array keeps all relationship system types.
		if(relationshipTypes != null)
			sql += " AND " + inList("r.system_type", relationshipTypes);
								
		String sqlWithEntities = sql + "    ) r INNER JOIN entity e ON (e.model_id=r.dst_model_id AND e.object_id=r.dst_object_id AND e.entity_type IS NOT NULL)"; 
		
		// The only outer WHERE clause, applied after the join; a null array keeps all target
		// system types.
		if(entityTypes != null)
			sqlWithEntities += " WHERE " + inList("e.system_type", entityTypes);
		
		setSql(sqlWithEntities);
	}

}
