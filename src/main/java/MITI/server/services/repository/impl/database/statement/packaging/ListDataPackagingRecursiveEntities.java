/*
 * Lists every entity nested at any depth under a parent through link_type 7 data_packaging links,
 * with its technical attributes. The set o of descendants is built per database: a recursive CTE
 * on SQL Server and PostgreSQL, a CONNECT BY subquery on Oracle. In both cases o is then joined to
 * entity.
 */
package MITI.server.services.repository.impl.database.statement.packaging;

import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListEntities;
import MITI.util.database.MIRDataSource;

import java.sql.SQLException;

public class ListDataPackagingRecursiveEntities extends ListEntities
{
	private ObjectIdentifier parentObjectId;
	
	public ListDataPackagingRecursiveEntities(ObjectIdentifier parentObjectId, AttributeType[] types)
	{
		super(types);
		this.parentObjectId = parentObjectId;
	}

	protected void buildSql() throws SQLException
	{
		String sql = "";
		// For these two databases the CTE comes before the SELECT, so its two parameters are bound
		// first.
		if(db.getMIRDataSource().getDatabaseType()==MIRDataSource.DatabaseType.SQLSERVER || db.getMIRDataSource().getDatabaseType()==MIRDataSource.DatabaseType.POSTGRESQL)
		{
			sql = 
			sql+"WITH "+getRecursiveKeyword()+" o(model_id, object_id) AS ("+
			"	SELECT p.model_id, p.dst_object_id FROM data_packaging p WHERE p.model_id=? AND p.src_object_id=? AND p.link_type=7"+
			"	UNION ALL"+
			"	SELECT p.model_id, p.dst_object_id FROM data_packaging p INNER JOIN o ON (p.model_id=o.model_id AND p.src_object_id=o.object_id) WHERE p.link_type=7"+
			") ";
			setInt(parentObjectId.getModelId());
			setInt(parentObjectId.getObjectId());
		}
		
		sql+=
		"SELECT e.model_id, e.object_id, e.entity_type, e.system_type, e.object_name"+addEntityTechnicalAttributes("e")+
		" FROM ";
		
		// Oracle places the hierarchy inline in FROM as a derived table, which the next line
		// aliases as o.
		if(db.getMIRDataSource().getDatabaseType() == MIRDataSource.DatabaseType.ORACLE)
		{
			sql+=
			"(	SELECT p.model_id, p.dst_object_id AS object_id"+
			"	FROM data_packaging p"+
			"	START WITH p.model_id=? AND p.src_object_id=? AND p.link_type=7"+
			"	CONNECT BY PRIOR p.model_id=p.model_id AND PRIOR p.dst_object_id=p.src_object_id AND p.link_type=7) ";
			setInt(parentObjectId.getModelId());
			setInt(parentObjectId.getObjectId());
		}
		// Both branches expose model_id and object_id under the alias o, so this join is shared.
		sql+=" o INNER JOIN entity e ON (e.model_id=o.model_id AND e.object_id=o.object_id)";
		
		setSql(sql);
	}
}
