/*
 * Builds one SQL statement that copies the relationships of a candidate object from its own model
 * into a target model and combines them with the relationships the target already holds for that
 * object. A source row counts only when both of its endpoints exist as entities in the target
 * model. A source row and a target row are treated as the same relationship when their endpoints,
 * system type and group type match, with null relationship and business types compared as 0.
 * Matching rows take the source position, rows found only in the target are removed, and rows
 * found only in the source are added under the target model.
 */
package MITI.server.services.repository.impl.database.statement.publishing;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.MIRDataSource;
import MITI.util.database.Update;

import java.sql.SQLException;

/**
 * Statement to copy and combine the relationships within one model asset.
 */
public class MergeRelationships extends Update
{

   /**
    * Instantiates the publication of the relationships for an object that has been reused in multiple versions.
    *
    * @param objId   Object identifier for the candidate object.
    * @param modelId The internal context identifier for the publication.
    */
   public MergeRelationships(final ObjectIdentifier objId, final ObjectIdentifier modelId)
   {
      // objId's model is the source side of the merge, and its object id selects relationships in
      // which the object is either the source or the destination.
      this.objId = objId;
      // Only the model id of modelId is read, as the target model for every join, update, delete
      // and insert.
      this.modelId = modelId;
   }

   /**
    * Object identifier for the candidate object.
    */
   private ObjectIdentifier objId;

   /**
    * The internal context identifier for the publication.
    */
   private ObjectIdentifier modelId;

   /**
    * Builds SQL to copy the relationships for an object that has been reused in multiple versions into the same model,
    * combining duplicates.  On PostgreSQL this uses an outer join with UPDATE, DELETE and INSERT instead of MERGE.
    */
   @Override
   public void buildSql() throws SQLException
   {
      String statement = "";
      // The two branches bind different parameter lists, so each list must stay in step with its
      // own SQL text. In PostgreSQL, writable CTEs all read the same snapshot, so the final INSERT
      // cannot see the changes made by u and d and instead anti-joins against their RETURNING
      // rows. The table lock, held until the transaction ends, keeps other writers out between
      // reading o and writing.
      if (db.getMIRDataSource()
            .getDatabaseType() == MIRDataSource.DatabaseType.POSTGRESQL)
      {

         // 1. Lock the table
         // 2. JOIN Target to Source using FULL OUTER JOIN
         // 3. UPDATE positions
         // 4. DELETE copies
         // 5. INSERT remaining rows

         statement =
              "LOCK TABLE relationship IN SHARE ROW EXCLUSIVE MODE;"
              //@formatter:off
            + "WITH o AS ("
            + "		SELECT x.src_model_id, COALESCE(x.src_object_id, y.src_object_id) AS src_object_id, x.dst_model_id, COALESCE(x.dst_object_id, y.dst_object_id) AS dst_object_id, COALESCE(x.system_type, y.system_type) AS system_type, COALESCE(x.group_type, y.group_type) AS group_type, COALESCE(x.relationship_type, y.relationship_type) AS relationship_type, COALESCE(x.business_type, y.business_type) AS business_type, COALESCE(x.position, y.position) AS position"
            + "		FROM ("
            + "			SELECT r.* FROM relationship r"
            + "				INNER JOIN entity s ON (s.model_id=? AND s.object_id=r.src_object_id)"
            + "				INNER JOIN entity d ON (d.model_id=s.model_id AND d.object_id=r.dst_object_id)"
            + "			WHERE r.src_model_id=? AND r.dst_model_id=r.src_model_id AND (r.src_object_id=? OR r.dst_object_id=?)"
            + "		) x FULL OUTER JOIN ("
            + "			SELECT r.* FROM relationship r WHERE r.src_model_id=? AND r.dst_model_id=r.src_model_id AND (r.src_object_id=? OR r.dst_object_id=?)"
            + "		) y ON (y.src_object_id=x.src_object_id AND y.dst_object_id=x.dst_object_id AND y.system_type=x.system_type AND y.group_type=x.group_type AND COALESCE(y.relationship_type,0)=COALESCE(x.relationship_type,0) AND COALESCE(y.business_type,0)=COALESCE(x.business_type,0) )"
            + "	),"
            + "	u AS (UPDATE relationship AS r SET position=o.position FROM o WHERE r.src_model_id=? AND r.src_object_id=o.src_object_id AND r.dst_model_id=r.src_model_id AND r.dst_object_id=o.dst_object_id AND r.system_type=o.system_type AND r.group_type=o.group_type AND COALESCE(r.relationship_type,0)=COALESCE(o.relationship_type,0) AND COALESCE(r.business_type,0)=COALESCE(o.business_type,0) AND o.src_model_id IS NOT NULL RETURNING r.src_model_id, r.src_object_id, r.dst_model_id, r.dst_object_id, r.system_type, r.group_type, r.relationship_type, r.business_type),"
            + "	d AS (DELETE FROM relationship AS r WHERE ROW(src_model_id, src_object_id, dst_model_id, dst_object_id, system_type, group_type, COALESCE(relationship_type, 0), COALESCE(business_type, 0)) IN (SELECT ?, o.src_object_id, ?, o.dst_object_id, o.system_type, o.group_type, COALESCE(o.relationship_type, 0), COALESCE(o.business_type, 0) FROM o WHERE o.src_model_id IS NULL) RETURNING r.src_model_id, r.src_object_id, r.dst_model_id, r.dst_object_id, r.system_type, r.group_type, r.relationship_type, r.business_type)"
            + "	INSERT INTO relationship SELECT ?, o.src_object_id, ?, o.dst_object_id, o.system_type, o.group_type, o.relationship_type, o.business_type, o.position FROM o LEFT OUTER JOIN (SELECT * FROM u UNION SELECT * FROM d) AS u ON (u.src_model_id=? AND u.src_object_id=o.src_object_id AND u.dst_model_id=u.src_model_id AND u.dst_object_id=o.dst_object_id AND u.system_type=o.system_type AND u.group_type=o.group_type AND COALESCE(u.relationship_type,0)=COALESCE(o.relationship_type,0) AND COALESCE(u.business_type,0)=COALESCE(o.business_type,0)) WHERE u.src_model_id IS NULL";
            //@formatter:on

         // Entities within the target model
         setInt(modelId.getModelId());

         // Join the source, target, and equivalents
         setInt(objId.getModelId());
         // The object id is bound twice because the source selection takes rows where the object
         // is at either end.
         setInt(objId.getObjectId());
         setInt(objId.getObjectId());

         // This starts the second side of the full outer join: relationships of the same object
         // that are already in the target model. For example, when object 7 is merged from model 3
         // into model 10, a row on both sides gets its position updated, a row only in model 10
         // has a null o.src_model_id and is deleted, and a row only in model 3 is inserted.
         setInt(modelId.getModelId());
         setInt(objId.getObjectId());
         setInt(objId.getObjectId());

         // Update - Combine with existing relationships
         setInt(modelId.getModelId());

         // Delete copies
         setInt(modelId.getModelId());
         // This pair fills the source and destination model columns of the deleted-row tuple, and
         // both are the target model because only same-model relationships are selected.
         setInt(modelId.getModelId());

         // Final insert
         setInt(modelId.getModelId());
         // These bindings fill the source and destination model columns of each inserted row.
         setInt(modelId.getModelId());
         // This binding restricts the union of updated and deleted rows to the target model, so a
         // row of o is inserted only when neither CTE has already handled it.
         setInt(modelId.getModelId());
      }
      else
      {
         //@formatter:off
         statement = "MERGE INTO relationship r"
            + "	USING ("
            + "		SELECT x.src_model_id, COALESCE(x.src_object_id, y.src_object_id) AS src_object_id, x.dst_model_id, COALESCE(x.dst_object_id, y.dst_object_id) AS dst_object_id, COALESCE(x.system_type, y.system_type) AS system_type, COALESCE(x.group_type, y.group_type) AS group_type, COALESCE(x.relationship_type, y.relationship_type) AS relationship_type, COALESCE(x.business_type, y.business_type) AS business_type, COALESCE(x.position, y.position) AS position"
            + "		FROM ("
            + "			SELECT r.* FROM relationship r"
            + "				INNER JOIN entity s ON (s.model_id=? AND s.object_id=r.src_object_id)"
            + "				INNER JOIN entity d ON (d.model_id=s.model_id AND d.object_id=r.dst_object_id)"
            + "			WHERE r.src_model_id=? AND r.dst_model_id=r.src_model_id AND (r.src_object_id=? OR r.dst_object_id=?)"
            + "		) x FULL OUTER JOIN ("
            + "			SELECT r.* FROM relationship r WHERE r.src_model_id=? AND r.dst_model_id=r.src_model_id AND (r.src_object_id=? OR r.dst_object_id=?)"
            + "		) y ON (y.src_object_id=x.src_object_id AND y.dst_object_id=x.dst_object_id AND y.system_type=x.system_type AND y.group_type=x.group_type AND COALESCE(y.relationship_type,0)=COALESCE(x.relationship_type,0) AND COALESCE(y.business_type,0)=COALESCE(x.business_type,0))"
            + "	) o ON (r.src_model_id=? AND r.src_object_id=o.src_object_id AND r.dst_model_id=r.src_model_id AND r.dst_object_id=o.dst_object_id AND r.system_type=o.system_type AND r.group_type=o.group_type AND COALESCE(r.relationship_type,0)=COALESCE(o.relationship_type,0) AND COALESCE(r.business_type,0)=COALESCE(o.business_type,0))"
            + "	WHEN NOT MATCHED THEN INSERT(src_model_id, src_object_id, dst_model_id, dst_object_id, system_type, group_type, relationship_type, business_type, position) VALUES (?, o.src_object_id, ?, o.dst_object_id, o.system_type, o.group_type, o.relationship_type, o.business_type, o.position)"
            + "	" + this.getMergeDelete("WHEN MATCHED THEN UPDATE SET r.position=o.position", "o.src_model_id IS NULL")
            + this.getMergeTerminator();
         //@formatter:on

         setInt(modelId.getModelId());

         // Merge the source, target, and equivalents
         setInt(objId.getModelId());
         // The MERGE branch repeats the same source and target selections, so these bindings
         // mirror the PostgreSQL list in the same order.
         setInt(objId.getObjectId());
         setInt(objId.getObjectId());

         setInt(modelId.getModelId());
         setInt(objId.getObjectId());
         setInt(objId.getObjectId());

         // Match against existing relationships
         setInt(modelId.getModelId());

         // Final insert
         setInt(modelId.getModelId());
         // These bindings fill the source and destination model columns of the WHEN NOT MATCHED
         // insert, which places new rows under the target model.
         setInt(modelId.getModelId());
      }

      // setSql is called once, after every parameter for the chosen branch has been bound.
      this.setSql(statement);
   }

}
