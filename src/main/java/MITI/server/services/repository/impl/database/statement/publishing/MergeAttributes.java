/*
 * Copies the attribute rows of one object from a source model into a target model, so that
 * afterwards the target holds the same attribute set for that object as the source. objId gives
 * the source model and the object. Of modelId only the model id is read, and it names the target.
 * buildSql picks SQL by database type, binds the markers in the order they appear in that text,
 * and then passes the text to setSql.
 */
package MITI.server.services.repository.impl.database.statement.publishing;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.MIRDataSource;
import MITI.util.database.Update;

import java.sql.SQLException;

public class MergeAttributes extends Update {
	/**
	 * Source side: its model id and object id select the attribute rows that are copied.
	 */
	private ObjectIdentifier objId;
	/**
	 * Target side: only its model id is used, because the object id always comes from objId.
	 */
	private ObjectIdentifier modelId;

	public MergeAttributes(ObjectIdentifier objId, ObjectIdentifier modelId) {
		this.objId = objId;
		this.modelId = modelId;
	}
	
	@Override
	public void buildSql() throws SQLException 
	{
		// Example: source object 7 has types (1,2,null)='a' and (1,3,null)='b', and the target has
		// (1,2,null)='old' and (1,4,null). In the join, (1,2) carries a source model id, so its
		// val becomes 'a'. (1,3) exists only in x, so it is inserted. (1,4) exists only in y and
		// has a null model id, so it is deleted.
		String sql = "";
		
		// The type columns go through COALESCE(...,0) because NULL never equals NULL, and this
		// lets attributes with a missing type still pair up, though a null type and a 0 type count
		// as the same key. PostgreSQL data-modifying CTEs all see one snapshot, so the INSERT
		// cannot see the UPDATE and instead skips the keys returned by u and d.
		if (db.getMIRDataSource().getDatabaseType()==MIRDataSource.DatabaseType.POSTGRESQL) {
			// Lock the table in exclusive mode
			sql += "LOCK TABLE attribute IN SHARE ROW EXCLUSIVE MODE;";
			// UPSERT
			sql += "WITH o AS (" +
					"		SELECT x.model_id, COALESCE(x.object_id, y.object_id) AS object_id, COALESCE(x.system_type,y.system_type) AS system_type, COALESCE(x.attribute_type,y.attribute_type) AS attribute_type, COALESCE(x.business_type, y.business_type) AS business_type, x.position, x.val" +
					"		FROM (SELECT * FROM attribute WHERE model_id=? AND object_id=?) x" +
					"			FULL OUTER JOIN (SELECT * FROM attribute WHERE model_id=? AND object_id=?) y ON (COALESCE(y.system_type,0)=COALESCE(x.system_type, 0) AND COALESCE(y.attribute_type,0)=COALESCE(x.attribute_type,0) AND COALESCE(y.business_type,0)=COALESCE(x.business_type,0))" +
					"	)," +
					"	u AS (UPDATE attribute AS a SET val=o.val FROM o WHERE a.model_id=? AND a.object_id=o.object_id AND COALESCE(a.system_type,0)=COALESCE(o.system_type, 0) AND COALESCE(a.attribute_type,0)=COALESCE(o.attribute_type,0) AND COALESCE(a.business_type,0)=COALESCE(o.business_type,0) AND o.model_id IS NOT NULL RETURNING a.model_id, a.object_id, a.system_type, a.attribute_type, a.business_type)," +
					"	d AS (DELETE FROM attribute AS a WHERE ROW(model_id, object_id, COALESCE(system_type, 0), COALESCE(attribute_type, 0), COALESCE(business_type, 0)) IN (SELECT ?, o.object_id, COALESCE(o.system_type, 0), COALESCE(o.attribute_type, 0), COALESCE(o.business_type, 0) FROM o WHERE o.model_id IS NULL) RETURNING a.model_id, a.object_id, a.system_type, a.attribute_type, a.business_type)" +
					"	INSERT INTO attribute SELECT ?, o.object_id, o.system_type, o.attribute_type, o.business_type, o.position, o.val FROM o LEFT OUTER JOIN (SELECT * FROM u UNION SELECT * FROM d) AS u ON (u.model_id=? AND u.object_id=o.object_id AND COALESCE(u.system_type,0)=COALESCE(o.system_type, 0) AND COALESCE(u.attribute_type,0)=COALESCE(o.attribute_type,0) AND COALESCE(u.business_type,0)=COALESCE(o.business_type,0)) WHERE u.model_id IS NULL AND o.model_id IS NOT NULL";
			// Eight markers in text order: source model and object for x, target model and object
			// for y, then the target model for u, d, the INSERT value and the join with u and d.
			setInt(objId.getModelId());
			setInt(objId.getObjectId());
			setInt(modelId.getModelId());
			setInt(objId.getObjectId());
			setInt(modelId.getModelId());
			setInt(modelId.getModelId());
			setInt(modelId.getModelId());
			setInt(modelId.getModelId());
		} else {
			// The native MERGE works over the same joined set o. Rows of o that exist only in the
			// target match themselves, and both the matched clause and the condition selecting
			// those target-only rows are handed to getMergeDelete.
			sql += "MERGE INTO attribute a" +	
					"	USING (" +
					"		SELECT x.model_id, COALESCE(x.object_id, y.object_id) AS object_id, COALESCE(x.system_type,y.system_type) AS system_type, COALESCE(x.attribute_type,y.attribute_type) AS attribute_type, COALESCE(x.business_type, y.business_type) AS business_type, x.position, x.val" +
					"		FROM (SELECT * FROM attribute WHERE model_id=? AND object_id=?) x" +
					"			FULL OUTER JOIN (SELECT * FROM attribute WHERE model_id=? AND object_id=?) y ON (COALESCE(y.system_type,0)=COALESCE(x.system_type, 0) AND COALESCE(y.attribute_type,0)=COALESCE(x.attribute_type,0) AND COALESCE(y.business_type,0)=COALESCE(x.business_type,0))" +
					"	) o ON (a.model_id=? AND a.object_id=o.object_id AND COALESCE(a.system_type,0)=COALESCE(o.system_type, 0) AND COALESCE(a.attribute_type,0)=COALESCE(o.attribute_type,0) AND COALESCE(a.business_type,0)=COALESCE(o.business_type,0))" +
					"	WHEN NOT MATCHED THEN INSERT(model_id, object_id, system_type, attribute_type, business_type, position, val) VALUES (?, o.object_id, o.system_type, o.attribute_type, o.business_type, o.position, o.val)" +
					"	"+getMergeDelete("WHEN MATCHED THEN UPDATE SET a.val=o.val" , "o.model_id IS NULL")+getMergeTerminator();
			// Six markers: the four of x and y, then the target model in the ON condition and in
			// the INSERT values.
			setInt(objId.getModelId());
			setInt(objId.getObjectId());
			setInt(modelId.getModelId());
			setInt(objId.getObjectId());
			setInt(modelId.getModelId());
			setInt(modelId.getModelId());
		}
		
		setSql(sql);
	}

}
