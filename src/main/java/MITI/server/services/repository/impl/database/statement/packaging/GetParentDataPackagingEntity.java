/*
 * Finds the link_type 7 container of an object, which may be either an entity or a MIR meta class.
 */
package MITI.server.services.repository.impl.database.statement.packaging;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListEntities;

import java.sql.SQLException;

public class GetParentDataPackagingEntity extends ListEntities
{
	private ObjectIdentifier objId;
	
	public GetParentDataPackagingEntity(ObjectIdentifier objId)
	{
		super(null);
		this.objId = objId;
	}

	protected void buildSql() throws SQLException
	{
		// Both joins are outer and COALESCE prefers the entity columns. When no entity row exists,
		// it falls back to the meta class's definition id and name, with system type 0.
		String sql = 
		"SELECT p.model_id, p.src_object_id, COALESCE(e.entity_type, c.class_definition_id), COALESCE(e.system_type, 0), COALESCE(e.object_name, c.object_name)"+
		"	FROM data_packaging p"+
		"		LEFT OUTER JOIN entity e ON (e.model_id=p.model_id AND e.object_id=p.src_object_id)"+
		"		LEFT OUTER JOIN mir_meta_class c ON (c.model_id=p.model_id AND c.class_id=p.src_object_id)"+
		"	WHERE p.model_id=? AND p.dst_object_id=? AND p.link_type=7";
		
		setInt(objId.getModelId());
		setInt(objId.getObjectId());
		setSql(sql);
	}
}
