/*
 * Lists the entities reached from a given source entity by relationships that have a business
 * type, and keeps only targets that have one as well. Each row gives the target's ids, business
 * and system types, name, a constant 0, and the relationship's business type, system type and
 * position. The columns from addEntityBusinessAttributes follow. Optional system type arrays
 * filter relationships and targets, and ListRelationships decodes the rows.
 */
package MITI.server.services.repository.impl.database.statement.system;

import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListRelationships;

import java.sql.SQLException;

public class ListBusinessSystemRelationships extends ListRelationships {
	
	private int[] relationshipTypes;
	private int[] entityTypes;
	
	public ListBusinessSystemRelationships(ObjectIdentifier identifier, int[] relationshipTypes, int[] entityTypes, AttributeType[] types) {
		super(identifier, types);
		
		this.relationshipTypes = relationshipTypes;
		this.entityTypes = entityTypes;
	}

	@Override
	protected void buildSql() throws SQLException {
		String sql = "SELECT e.model_id, e.object_id, e.business_type, e.system_type, e.object_name, 0, r.business_type, r.system_type, r.position"
				+ addEntityBusinessAttributes("e")
				+ "  FROM ("
				+ "    SELECT r.dst_model_id, r.dst_object_id, r.group_type, r.system_type, "
				+ " r.business_type, r.position"
				+ "      FROM relationship r"
				+ "\t   WHERE r.src_model_id=? AND r.src_object_id=? AND r.business_type IS NOT NULL";
					
		setInt(entityId.getModelId());
		setInt(entityId.getObjectId());
		
		// The relationship filter is appended inside the derived table before it is closed, and a
		// null array keeps every relationship system type.
		if(relationshipTypes != null)
			sql += " AND " + inList("r.system_type", relationshipTypes);
								
		String sqlWithEntities = sql + "    ) r INNER JOIN entity e ON (e.model_id=r.dst_model_id AND e.object_id=r.dst_object_id AND e.business_type IS NOT NULL)"; 
		
		// This is the only outer WHERE, added after the join; a null array keeps all target system
		// types.
		if(entityTypes != null)
			sqlWithEntities += " WHERE " + inList("e.system_type", entityTypes);
		
		setSql(sqlWithEntities);
	}

}
