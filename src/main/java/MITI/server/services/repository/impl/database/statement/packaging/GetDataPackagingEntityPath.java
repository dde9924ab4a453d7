/*
 * Lists the chain of containers above a given entity, top down, using link_type 7 data_packaging
 * links. CTE t climbs from the entity through each parent and ranks them 1, 2, and so on by
 * distance. The entity itself is added with rank 0, so ordering by rank descending puts the
 * outermost container first and the entity last.
 */
package MITI.server.services.repository.impl.database.statement.packaging;

import MITI.server.services.common.external.AttributeSystemType;
import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListEntities;

import java.sql.SQLException;

public class GetDataPackagingEntityPath extends ListEntities
{
	private ObjectIdentifier entityId;
	
	public GetDataPackagingEntityPath(ObjectIdentifier entityId)
	{
		super(new AttributeType[]{AttributeSystemType.PHYSICAL_NAME});
		this.entityId = entityId;
	}

	protected void buildSql() throws SQLException
	{
		String sql = 
		"WITH "+getRecursiveKeyword()+" t(model_id, object_id, rnk) AS ("+
		"SELECT d.model_id, d.src_object_id, 1 AS rnk"+
		"	FROM data_packaging d"+
		"	WHERE d.model_id=? AND d.dst_object_id=? AND d.link_type=7"+
		" UNION ALL "+
		"SELECT d.model_id, d.src_object_id, t.rnk+1"+
		"	FROM t"+
		"	INNER JOIN data_packaging d ON (d.model_id=t.model_id AND d.dst_object_id=t.object_id AND d.link_type=7)"+
		"  )"+
		"SELECT e.model_id, e.object_id, e.entity_type, e.system_type, e.object_name"+
		"	, (SELECT a.val FROM attribute a WHERE a.model_id=e.model_id AND a.object_id=e.object_id AND a.system_type=2)"+
		"	FROM ("+
		"		SELECT t.model_id AS model_id, t.object_id AS object_id, t.rnk FROM t"+
		"		UNION ALL"+
		"		SELECT ?, ?, 0 "+getFromDual()+
		"	) o"+
		"		INNER JOIN entity e ON (e.model_id=o.model_id AND e.object_id=o.object_id)"+
		"	ORDER BY o.rnk DESC";
		
		// The first id pair feeds the CTE's anchor. The second pair fills the rank-0 row for the
		// entity itself.
		setInt(entityId.getModelId());
		setInt(entityId.getObjectId());
		setInt(entityId.getModelId());
		setInt(entityId.getObjectId());
		setSql(sql);
	}
}
