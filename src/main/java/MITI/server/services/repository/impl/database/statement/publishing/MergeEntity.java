/*
 * Copies one entity row from a source model into a target model. An existing target row has only
 * its object_name changed, and buildSql binds the two ids from the constructor into SQL chosen by
 * database type.
 */
package MITI.server.services.repository.impl.database.statement.publishing;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.MIRDataSource;
import MITI.util.database.Update;

import java.sql.SQLException;

/**
 * A class to update a single entity row. If the entity does not exist, it will create it.  
 * However, it does not remove the entity.
 */
public class MergeEntity extends Update {
	private ObjectIdentifier objId;
	private ObjectIdentifier modelId;
	
	public MergeEntity(ObjectIdentifier objId, ObjectIdentifier modelId) {
		this.objId = objId;
		this.modelId = modelId;
	}
	
	@Override
	public void buildSql() throws SQLException 
	{
		String sql = "";

		// If the source row is missing, o is empty and nothing is written. The INSERT skips object
		// ids returned by u, because the CTEs share one snapshot and the INSERT cannot see the
		// update.
		if (db.getMIRDataSource().getDatabaseType()==MIRDataSource.DatabaseType.POSTGRESQL) {
			// Lock the table in exclusive mode
			sql += "LOCK TABLE entity IN SHARE ROW EXCLUSIVE MODE;";
			// UPSERT
			sql += "WITH o AS (SELECT * FROM entity t WHERE t.model_id=? AND t.object_id=?), " +
					"	u AS (UPDATE entity AS e SET object_name=o.object_name FROM o WHERE e.model_id=? AND e.object_id=o.object_id RETURNING e.model_id, e.object_id)" +
					"	INSERT INTO entity SELECT ?, o.object_id, o.system_type, o.entity_type, o.business_type, o.object_name" +
					"		FROM o" +
					"			LEFT OUTER JOIN u ON (u.model_id=? AND u.object_id=o.object_id)" +
					"		WHERE u.model_id IS NULL";
			// Five markers: source model and object for o, then the target model for the UPDATE,
			// the INSERT value and the join with u.
			setInt(objId.getModelId());
			setInt(objId.getObjectId());
			setInt(modelId.getModelId());
			setInt(modelId.getModelId());
			setInt(modelId.getModelId());
		} else {
			// system_type, entity_type and business_type are written only on insert, so a later
			// merge leaves them as first copied.
			sql += "MERGE INTO entity e " +
					"	USING (SELECT * FROM entity t WHERE t.model_id=? AND t.object_id=?) o ON (e.model_id=? AND e.object_id=o.object_id)" +
					"	WHEN NOT MATCHED THEN INSERT (model_id, object_id, system_type, entity_type, business_type, object_name) VALUES (?, o.object_id, o.system_type, o.entity_type, o.business_type, o.object_name)" +
					"	WHEN MATCHED THEN UPDATE SET e.object_name=o.object_name" +
					getMergeTerminator();
			// Four markers: source model and object, then the target model in ON and in the INSERT
			// values.
			setInt(objId.getModelId());
			setInt(objId.getObjectId());
			setInt(modelId.getModelId());
			setInt(modelId.getModelId());
		}
		
		setSql(sql);
	}

}
