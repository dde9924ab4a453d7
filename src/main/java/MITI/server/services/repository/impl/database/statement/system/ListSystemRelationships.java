/*
 * Lists the entities reached from a given source entity by its outgoing relationships. Each row
 * gives the target's ids, entity and system types, name, a constant 0, and the relationship's
 * type, system type and position. The columns from addEntityTechnicalAttributes follow. No NULL
 * checks apply to relationship or entity types, so rows whose type columns are empty are kept. A
 * null filter array means no filtering on that side.
 */
package MITI.server.services.repository.impl.database.statement.system;

import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListRelationships;

import java.sql.SQLException;

public class ListSystemRelationships extends ListRelationships {
	
	private int[] relationshipTypes;
	private int[] entityTypes;
		
	public ListSystemRelationships(ObjectIdentifier identifier, int[] relationshipTypes,int[] entityTypes, AttributeType[] types) {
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
				+ "\t   WHERE r.src_model_id=? AND r.src_object_id=?";
					
		// Binds the source model and object ids to the two placeholders of the inner query.
		setInt(entityId.getModelId());
		setInt(entityId.getObjectId());
		
		// The relationship system type filter goes inside the derived table, before it is closed
		// by the join text below.
		if(relationshipTypes != null)
			sql += " AND " + inList("r.system_type", relationshipTypes);
								
		String sqlWithEntities = sql + "    ) r INNER JOIN entity e ON (e.model_id=r.dst_model_id AND e.object_id=r.dst_object_id)"; 
		
		if(entityTypes != null)
			sqlWithEntities += " WHERE " + inList("e.system_type", entityTypes);
		
		setSql(sqlWithEntities);
	}

}
