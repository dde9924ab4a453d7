/*
 * Resolves a path of typed names to the entities it ends at. It starts from a root object and
 * follows link_type 7 data_packaging links. CTE p numbers the path steps. CTE t matches the root
 * against the first step, then matches each child against the next step's system type and name.
 */
package MITI.server.services.repository.impl.database.statement.packaging;

import MITI.server.services.common.external.Entity;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListEntities;
import MITI.util.database.MIRDataSource;

import java.sql.SQLException;

public class GetDataPackagingEntityByPath extends ListEntities
{
	private ObjectIdentifier rootId;
	private Entity[] entities;
	
	public GetDataPackagingEntityByPath(ObjectIdentifier rootId, Entity[] entities)
	{
		super(null);
		this.rootId = rootId;
		this.entities = entities;
	}

	protected void buildSql() throws SQLException
	{
		// On Oracle each literal row needs FROM DUAL, and the name parameter is converted with
		// TO_CLOB.
		boolean oracle = db.getMIRDataSource().getDatabaseType()==MIRDataSource.DatabaseType.ORACLE;
		
		// p becomes one row per path step. For an entities array of length 3 it holds levels 1, 2
		// and 3, each with that step's system type and name.
		String sql = "WITH "+getRecursiveKeyword()+" p(lvl, system_type, object_name) AS (";
		for(int i = 0; i < entities.length; i++)
		{
			if(i!=0) sql+=" UNION ALL ";
			sql+="SELECT ?, ?, "+(oracle ? "TO_CLOB(?) FROM DUAL" : "?");
			setInt(1+i);
			setInt(entities[i].getEntityType().getSystemType());
			setString(entities[i].getName());
		}	
		sql+=
		"), "+
		"t(model_id, object_id, entity_type, system_type, object_name, src_object_id, lvl) AS ("+
		"SELECT e.model_id, e.object_id, e.entity_type, e.system_type, e.object_name, 0 AS src_object_id, 1 AS lvl"+
		"	FROM entity e"+
		"		INNER JOIN p ON (p.lvl=1)"+
		"	WHERE e.model_id=? AND e.object_id=? AND e.system_type=p.system_type AND util.compare(e.object_name, p.object_name)=0 "+
		"UNION ALL "+
		"SELECT e.model_id, e.object_id, e.entity_type, e.system_type, e.object_name, d.src_object_id, t.lvl+1"+
		"	FROM t"+
		"		INNER JOIN data_packaging d ON (d.model_id=t.model_id AND d.src_object_id=t.object_id)"+
		"		INNER JOIN entity e ON (e.model_id=d.model_id AND e.object_id=d.dst_object_id)"+
		"		INNER JOIN p ON (p.lvl=t.lvl+1)"+
		"	WHERE d.link_type=7"+
		"		AND e.system_type=p.system_type"+
		"		AND util.compare(e.object_name, p.object_name)=0"+
		")"+
		"SELECT t.model_id, t.object_id, t.entity_type, t.system_type, t.object_name"+
		"	FROM t"+
		"	WHERE t.lvl=?";
		setInt(rootId.getModelId());
		setInt(rootId.getObjectId());
		// Only rows that matched every step reach an lvl equal to the array length.
		setInt(entities.length);
		setSql(sql);
	}
}
