/*
 * Aligns the data-packaging links that touch one object in a target model with the same links in
 * the source model. Links found in both take the source flags, source-only links are inserted, and
 * target-only links are deleted. A source link is taken only when both of its end objects already
 * exist as entity rows in the target model, so endpoint entities need merging first; otherwise the
 * link is left out and any target copy of it is removed.
 */
package MITI.server.services.repository.impl.database.statement.publishing;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.MIRDataSource;
import MITI.util.database.Update;

import java.sql.SQLException;

public class MergeDataPackagingLinks extends Update {
	private ObjectIdentifier objId;
	private ObjectIdentifier modelId;
	
	public MergeDataPackagingLinks(ObjectIdentifier objId, ObjectIdentifier modelId) {
		this.objId = objId;
		this.modelId = modelId;
	}
	
	@Override
	public void buildSql() throws SQLException 
	{
		// Example: for object 7, a source link 7→9 of type 2 whose entities 7 and 9 both exist in
		// the target updates the target link's flags. If entity 9 is missing from the target, x
		// drops the link, and a target link 7→9 of type 2 is deleted.
		String sql = "";
		
		// Links are keyed by source object, destination object and link type, compared directly
		// and not through COALESCE, so a row with a null in any of these never pairs up. The
		// INSERT skips keys returned by u and d because all CTEs share one snapshot.
		if (db.getMIRDataSource().getDatabaseType()==MIRDataSource.DatabaseType.POSTGRESQL) {
			// Lock the table in exclusive mode
			sql += "LOCK TABLE data_packaging IN SHARE ROW EXCLUSIVE MODE;";
			// UPSERT
			sql += "WITH o AS (" +
					"		SELECT x.model_id, COALESCE(x.src_object_id, y.src_object_id) AS src_object_id, COALESCE(x.dst_object_id, y.dst_object_id) AS dst_object_id, COALESCE(x.link_type, y.link_type) AS link_type, COALESCE(x.flags, y.flags) AS flags" +
					"		FROM (" +
					"			SELECT p.* FROM data_packaging p" +
					"				INNER JOIN entity s ON (s.model_id=? AND s.object_id=p.src_object_id)" +
					"				INNER JOIN entity d ON (d.model_id=s.model_id AND d.object_id=p.dst_object_id)" +
					"			WHERE p.model_id=? AND (p.src_object_id=? OR p.dst_object_id=?)" +
					"		) x FULL OUTER JOIN (" +
					"			SELECT p.* FROM data_packaging p WHERE p.model_id=? AND (p.src_object_id=? OR p.dst_object_id=?)" +
					"		) y ON (y.src_object_id=x.src_object_id AND y.dst_object_id=x.dst_object_id AND y.link_type=x.link_type)" +
					"	)," +
					"	u AS (UPDATE data_packaging AS p SET flags=o.flags FROM o WHERE p.model_id=? AND p.src_object_id=o.src_object_id AND p.dst_object_id=o.dst_object_id AND p.link_type=o.link_type AND o.model_id IS NOT NULL RETURNING p.model_id, p.src_object_id, p.dst_object_id, p.link_type)," +
					"	d AS (DELETE FROM data_packaging p WHERE ROW(model_id, src_object_id, dst_object_id, link_type) IN (SELECT ?, o.src_object_id, o.dst_object_id, o.link_type FROM o WHERE o.model_id IS NULL) RETURNING p.model_id, p.src_object_id, p.dst_object_id, p.link_type)" +
					"	INSERT INTO data_packaging SELECT ?, o.src_object_id, o.dst_object_id, o.link_type, o.flags FROM o LEFT OUTER JOIN (SELECT * FROM u UNION SELECT * FROM d) AS u ON (u.model_id=? AND u.src_object_id=o.src_object_id AND u.dst_object_id=o.dst_object_id AND u.link_type=o.link_type) WHERE u.model_id IS NULL";
			// Eleven markers in text order: the target model for the entity joins; source model
			// and the object twice for x; target model and the object twice for y; then the target
			// model for u, d, the INSERT value and the join.
			setInt(modelId.getModelId());
			setInt(objId.getModelId());
			setInt(objId.getObjectId());
			setInt(objId.getObjectId());
			setInt(modelId.getModelId());
			setInt(objId.getObjectId());
			setInt(objId.getObjectId());
			setInt(modelId.getModelId());
			setInt(modelId.getModelId());
			setInt(modelId.getModelId());
			setInt(modelId.getModelId());
		} else {
			// The native MERGE runs over the same set o and matches on the target model plus the
			// three key columns.
			sql += "MERGE INTO data_packaging p" +
					"	USING (" +
					"		SELECT x.model_id, COALESCE(x.src_object_id, y.src_object_id) AS src_object_id, COALESCE(x.dst_object_id, y.dst_object_id) AS dst_object_id, COALESCE(x.link_type, y.link_type) AS link_type, COALESCE(x.flags, y.flags) AS flags" +
					"		FROM (" +
					"			SELECT p.* FROM data_packaging p" +
					"				INNER JOIN entity s ON (s.model_id=? AND s.object_id=p.src_object_id)" +
					"				INNER JOIN entity d ON (d.model_id=s.model_id AND d.object_id=p.dst_object_id)" +
					"			WHERE p.model_id=? AND (p.src_object_id=? OR p.dst_object_id=?)" +
					"		) x FULL OUTER JOIN (" +
					"			SELECT p.* FROM data_packaging p WHERE p.model_id=? AND (p.src_object_id=? OR p.dst_object_id=?)" +
					"		) y ON (y.src_object_id=x.src_object_id AND y.dst_object_id=x.dst_object_id AND y.link_type=x.link_type)" +
					"	) o ON (p.model_id=? AND p.src_object_id=o.src_object_id AND p.dst_object_id=o.dst_object_id AND p.link_type=o.link_type)" +
					"	WHEN NOT MATCHED THEN INSERT(model_id, src_object_id, dst_object_id, link_type, flags) VALUES (?, o.src_object_id, o.dst_object_id, o.link_type, o.flags)" +
					"	" + getMergeDelete("WHEN MATCHED THEN UPDATE SET p.flags=o.flags" , "o.model_id IS NULL")+getMergeTerminator();
			// Nine markers: the seven of x and y, then the target model in ON and in the INSERT
			// values.
			setInt(modelId.getModelId());
			setInt(objId.getModelId());
			setInt(objId.getObjectId());
			setInt(objId.getObjectId());
			setInt(modelId.getModelId());
			setInt(objId.getObjectId());
			setInt(objId.getObjectId());
			setInt(modelId.getModelId());
			setInt(modelId.getModelId());
		}
		
		setSql(sql);
	}
}
