/*
 * Brings the lineage links of one object from a source model into a target model. Only links whose
 * from, to and object model ids all equal the source model are considered, and only if they name
 * the object in any of the three object columns. A source link counts only when its from, to and
 * mapping object all exist as entity rows in the target model. Links found in both are kept,
 * source-only links are inserted with the target model in all three model columns, and target-only
 * links are deleted.
 */
package MITI.server.services.repository.impl.database.statement.publishing;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.MIRDataSource;
import MITI.util.database.Update;

import java.sql.SQLException;

public class MergeLineageLinks extends Update {
	/**
	 * Source side: its model id filters the links read, and its object id selects the links that
	 * touch the object.
	 */
	private ObjectIdentifier objId;
	/**
	 * Target side: only its model id is read, for the entity checks and for every row written.
	 */
	private ObjectIdentifier modelId;
	
	public MergeLineageLinks(ObjectIdentifier objId, ObjectIdentifier modelId) {
		this.objId = objId;
		this.modelId = modelId;
	}
	
	@Override
	public void buildSql() throws SQLException 
	{
		// Example: object 7 in source model 1 with target model 5. A link 7→8 via 9 with mapping
		// type 3, where entities 7, 8 and 9 exist in model 5, matches target row (5,7,5,8,5,9,3)
		// and stays. If entity 9 is missing in model 5, x drops the link and that target row is
		// deleted.
		String sql = "";
		
		// Target rows are matched on from_model_id, and the other two model ids must equal it, so
		// only links lying wholly inside the target model are touched. Because mapping_type is
		// part of the key, u writes back a value the row already has; its RETURNING rows are what
		// lets the INSERT, which cannot see other CTEs' changes, skip links already in the target.
		if (db.getMIRDataSource().getDatabaseType()==MIRDataSource.DatabaseType.POSTGRESQL) {
			// Lock the table in exclusive mode
			sql += "LOCK TABLE mir_lineage_link IN SHARE ROW EXCLUSIVE MODE;";
			// UPSERT
			sql += "WITH o AS (" +
					"		SELECT x.from_model_id, COALESCE(x.from_object_id, y.from_object_id) AS from_object_id, x.to_model_id, COALESCE(x.to_object_id, y.to_object_id) AS to_object_id, x.model_id, COALESCE(x.object_id, y.object_id) AS object_id, COALESCE(x.mapping_type, y.mapping_type) AS mapping_type" +
					"		FROM (" +
					"			SELECT l.* FROM mir_lineage_link l" +
					"				INNER JOIN entity f ON (f.model_id=? AND f.object_id=l.from_object_id)" +
					"				INNER JOIN entity t ON (t.model_id=f.model_id AND t.object_id=l.to_object_id)" +
					"				INNER JOIN entity o ON (o.model_id=f.model_id AND o.object_id=l.object_id)" +
					"			WHERE l.from_model_id=? AND l.to_model_id=l.from_model_id AND l.model_id=l.from_model_id AND (l.from_object_id=? OR l.to_object_id=? OR l.object_id=?)" +
					"		) x FULL OUTER JOIN (" +
					"			SELECT l.* FROM mir_lineage_link l WHERE l.from_model_id=? AND l.to_model_id=l.from_model_id AND l.model_id=l.from_model_id AND (l.from_object_id=? OR l.to_object_id=? OR l.object_id=?)" +
					"		) y ON (y.from_object_id=x.from_object_id AND y.to_object_id=x.to_object_id AND y.object_id=x.object_id AND y.mapping_type=x.mapping_type)" +
					"	)," +
					"	u AS (UPDATE mir_lineage_link AS l SET mapping_type=o.mapping_type FROM o WHERE l.from_model_id=? AND l.to_model_id=l.from_model_id AND l.model_id=l.from_model_id AND l.from_object_id=o.from_object_id AND l.to_object_id=o.to_object_id AND l.object_id=o.object_id AND l.mapping_type=o.mapping_type AND o.from_model_id IS NOT NULL RETURNING l.from_model_id, l.from_object_id, l.to_model_id, l.to_object_id, l.model_id, l.object_id, l.mapping_type)," +
					"	d AS (DELETE FROM mir_lineage_link AS l WHERE ROW(from_model_id, from_object_id, to_model_id, to_object_id, model_id, object_id, mapping_type) IN (SELECT ?, o.from_object_id, ?, o.to_object_id, ?, object_id, o.mapping_type FROM o WHERE o.from_model_id IS NULL) RETURNING l.from_model_id, l.from_object_id, l.to_model_id, l.to_object_id, l.model_id, l.object_id, l.mapping_type)" +
					"	INSERT INTO mir_lineage_link SELECT ?, o.from_object_id, ?, o.to_object_id, ?, o.object_id, o.mapping_type FROM o LEFT OUTER JOIN u ON (u.from_model_id=? AND u.to_model_id=u.from_model_id AND u.model_id=u.from_model_id AND u.from_object_id=o.from_object_id AND u.to_object_id=o.to_object_id AND u.object_id=o.object_id AND u.mapping_type=o.mapping_type) WHERE u.from_model_id IS NULL AND o.from_model_id IS NOT NULL";
			// Seventeen markers: the target model for the entity join; source model and the object
			// three times for x; target model and the object three times for y; the target model
			// for u; three model columns each in d and in the INSERT; and the join with u.
			setInt(modelId.getModelId());
			setInt(objId.getModelId());
			setInt(objId.getObjectId());
			setInt(objId.getObjectId());
			setInt(objId.getObjectId());
			setInt(modelId.getModelId());
			setInt(objId.getObjectId());
			setInt(objId.getObjectId());
			setInt(objId.getObjectId());
			setInt(modelId.getModelId());
			setInt(modelId.getModelId());
			setInt(modelId.getModelId());
			setInt(modelId.getModelId());
			setInt(modelId.getModelId());
			setInt(modelId.getModelId());
			setInt(modelId.getModelId());
			setInt(modelId.getModelId());
		} else if (db.getMIRDataSource().getDatabaseType()==MIRDataSource.DatabaseType.ORACLE) {
			// Oracle rejects a MERGE whose UPDATE sets a column named in its ON condition, and
			// mapping_type is both. This branch therefore finds each target row's ROWID with a
			// left join inside USING and matches on ROWID alone. Source-only rows get a null id,
			// match nothing and are inserted.
			sql += "MERGE INTO mir_lineage_link l" +
					"	USING (" +
					"		SELECT l.ROWID AS id, o.*" +
					"		FROM (" +
					"			SELECT x.from_model_id, COALESCE(x.from_object_id, y.from_object_id) AS from_object_id, x.to_model_id, COALESCE(x.to_object_id, y.to_object_id) AS to_object_id, x.model_id, COALESCE(x.object_id, y.object_id) AS object_id, COALESCE(x.mapping_type, y.mapping_type) AS mapping_type" +
					"			FROM (" +
					"				SELECT l.* FROM mir_lineage_link l" +
					"					INNER JOIN entity f ON (f.model_id=? AND f.object_id=l.from_object_id)" +
					"					INNER JOIN entity t ON (t.model_id=f.model_id AND t.object_id=l.to_object_id)" +
					"					INNER JOIN entity o ON (o.model_id=f.model_id AND o.object_id=l.object_id)" +
					"				WHERE l.from_model_id=? AND l.to_model_id=l.from_model_id AND l.model_id=l.from_model_id AND (l.from_object_id=? OR l.to_object_id=? OR l.object_id=?)" +
					"			) x FULL OUTER JOIN (" +
					"				SELECT l.* FROM mir_lineage_link l WHERE l.from_model_id=? AND l.to_model_id=l.from_model_id AND l.model_id=l.from_model_id AND (l.from_object_id=? OR l.to_object_id=? OR l.object_id=?)" +
					"			) y ON (y.from_object_id=x.from_object_id AND y.to_object_id=x.to_object_id AND y.object_id=x.object_id AND y.mapping_type=x.mapping_type)" +
					"		) o LEFT OUTER JOIN mir_lineage_link l ON (l.from_model_id=? AND l.to_model_id=l.from_model_id AND l.model_id=l.from_model_id AND l.from_object_id=o.from_object_id AND l.to_object_id=o.to_object_id AND l.object_id=o.object_id AND l.mapping_type=o.mapping_type)" +
					"	) o ON (l.ROWID=o.id)" +
					"	WHEN NOT MATCHED THEN INSERT(from_model_id, from_object_id, to_model_id, to_object_id, model_id, object_id, mapping_type) VALUES (?, o.from_object_id, ?, o.to_object_id, ?, o.object_id, o.mapping_type)" +
					"	" + getMergeDelete("WHEN MATCHED THEN UPDATE SET l.mapping_type=o.mapping_type" , "o.from_model_id IS NULL")+getMergeTerminator();
			// Thirteen markers: the nine of the x and y queries, the target model for the ROWID lookup
			// join, and the three inserted model columns.
			setInt(modelId.getModelId());
			setInt(objId.getModelId());
			setInt(objId.getObjectId());
			setInt(objId.getObjectId());
			setInt(objId.getObjectId());
			setInt(modelId.getModelId());
			setInt(objId.getObjectId());
			setInt(objId.getObjectId());
			setInt(objId.getObjectId());
			setInt(modelId.getModelId());
			setInt(modelId.getModelId());
			setInt(modelId.getModelId());
			setInt(modelId.getModelId());
		} else {
			// Other databases merge on the full key directly, including mapping_type, and set that
			// same column when matched.
			sql += "MERGE INTO mir_lineage_link l" +
					"	USING (" +
					"		SELECT x.from_model_id, COALESCE(x.from_object_id, y.from_object_id) AS from_object_id, x.to_model_id, COALESCE(x.to_object_id, y.to_object_id) AS to_object_id, x.model_id, COALESCE(x.object_id, y.object_id) AS object_id, COALESCE(x.mapping_type, y.mapping_type) AS mapping_type" +
					"		FROM (" +
					"			SELECT l.* FROM mir_lineage_link l" +
					"				INNER JOIN entity f ON (f.model_id=? AND f.object_id=l.from_object_id)" +
					"				INNER JOIN entity t ON (t.model_id=f.model_id AND t.object_id=l.to_object_id)" +
					"				INNER JOIN entity o ON (o.model_id=f.model_id AND o.object_id=l.object_id)" +
					"			WHERE l.from_model_id=? AND l.to_model_id=l.from_model_id AND l.model_id=l.from_model_id AND (l.from_object_id=? OR l.to_object_id=? OR l.object_id=?)" +
					"		) x FULL OUTER JOIN (" +
					"			SELECT l.* FROM mir_lineage_link l WHERE l.from_model_id=? AND l.to_model_id=l.from_model_id AND l.model_id=l.from_model_id AND (l.from_object_id=? OR l.to_object_id=? OR l.object_id=?)" +
					"		) y ON (y.from_object_id=x.from_object_id AND y.to_object_id=x.to_object_id AND y.object_id=x.object_id AND y.mapping_type=x.mapping_type)" +
					"	) o ON (l.from_model_id=? AND l.to_model_id=l.from_model_id AND l.model_id=l.from_model_id AND l.from_object_id=o.from_object_id AND l.to_object_id=o.to_object_id AND l.object_id=o.object_id AND l.mapping_type=o.mapping_type)" +
					"	WHEN NOT MATCHED THEN INSERT(from_model_id, from_object_id, to_model_id, to_object_id, model_id, object_id, mapping_type) VALUES (?, o.from_object_id, ?, o.to_object_id, ?, o.object_id, o.mapping_type)" +
					"	" + getMergeDelete("WHEN MATCHED THEN UPDATE SET l.mapping_type=o.mapping_type" , "o.from_model_id IS NULL")+getMergeTerminator();
			// Thirteen markers: nine for x and y, the target model in ON, and the three model
			// columns in the INSERT values.
			setInt(modelId.getModelId());
			setInt(objId.getModelId());
			setInt(objId.getObjectId());
			setInt(objId.getObjectId());
			setInt(objId.getObjectId());
			setInt(modelId.getModelId());
			setInt(objId.getObjectId());
			setInt(objId.getObjectId());
			setInt(objId.getObjectId());
			setInt(modelId.getModelId());
			setInt(modelId.getModelId());
			setInt(modelId.getModelId());
			setInt(modelId.getModelId());
		}
		
		setSql(sql);
	}

}
