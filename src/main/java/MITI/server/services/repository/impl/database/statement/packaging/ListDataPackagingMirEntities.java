/*
 * Lists the direct data_packaging children of a parent that are MIR meta classes. It reports
 * class_definition_id as the type and 0 as the system type.
 */
package MITI.server.services.repository.impl.database.statement.packaging;

import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListEntities;

import java.sql.SQLException;

public class ListDataPackagingMirEntities extends ListEntities
{
	private ObjectIdentifier parentObjectId;
	private int[] linkTypes;
	
	public ListDataPackagingMirEntities(ObjectIdentifier parentObjectId, int[] linkTypes, int[] entityTypes, AttributeType[] types)
	{
		super(types);
		this.parentObjectId = parentObjectId;
		this.linkTypes = linkTypes;
	}

	protected void buildSql() throws SQLException
	{
		String sql = 
		"SELECT c.model_id, c.class_id, c.class_definition_id, 0, c.object_name"+
			addMirAttributes("c")+
		"	FROM data_packaging d"+
		"		INNER JOIN mir_meta_class c ON (c.model_id=d.model_id AND c.class_id=d.dst_object_id)"+
		"	WHERE d.model_id=? AND d.src_object_id=?";
		
		// The parent's model and object ids fill the two WHERE placeholders in order.
		setInt(parentObjectId.getModelId());
		setInt(parentObjectId.getObjectId());

		// Only link types can narrow the result. A null array returns children over every link
		// type.
		if(linkTypes!=null) sql+=" AND "+inList("d.link_type", linkTypes);
		
		setSql(sql);
	}
}
