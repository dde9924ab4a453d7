/*
 * Lists the direct data_packaging children of a parent as entities, optionally restricted to given
 * link types and entity system types.
 */
package MITI.server.services.repository.impl.database.statement.packaging;

import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListEntities;

import java.sql.SQLException;

public class ListDataPackagingEntities extends ListEntities
{
	private ObjectIdentifier parentObjectId;
	private int[] linkTypes;
	private int[] entityTypes;
	private boolean business;
	
	public ListDataPackagingEntities(ObjectIdentifier parentObjectId, int[] linkTypes, int[] entityTypes, AttributeType[] types, boolean business)
	{
		super(types);
		this.parentObjectId = parentObjectId;
		this.linkTypes = linkTypes;
		this.entityTypes = entityTypes;
		this.business = business;
	}

	protected void buildSql() throws SQLException
	{
		String sql = 
		"SELECT e.model_id, e.object_id, "+(business ? "e.business_type" : "e.entity_type")+", e.system_type, e.object_name"+
			(business ? addEntityBusinessAttributes("e") : addEntityTechnicalAttributes("e"))+
		"	FROM data_packaging d"+
		"		INNER JOIN entity e ON (e.object_id=d.dst_object_id AND e.model_id=d.model_id)"+
		"	WHERE d.model_id=? AND d.src_object_id=?";
		
		// These two values fill the parent placeholders in the WHERE clause, in the order they
		// appear there.
		setInt(parentObjectId.getModelId());
		setInt(parentObjectId.getObjectId());

		if(business) sql+=" AND e.business_type IS NOT NULL";
		// A null array leaves that column unfiltered.
		if(linkTypes!=null) sql+=" AND "+inList("d.link_type", linkTypes);
		if(entityTypes!=null) sql+=" AND "+inList("e.system_type", entityTypes);
		
		setSql(sql);
	}
}
