package MITI.server.services.repository.impl.database.statement.repository;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.Repository;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;

/**
 * Query to access the content identifier for a version context, using the content relationship or model
 * relationship for the root.
 */
public class GetContentId extends Query<ObjectIdentifier>
{

   /**
    * Instantiates the query to access the content identifier for a version context, using the content relationship or
    * model relationship for the root.
    *
    * @param objId The internal identifier of the context asset, versioned asset, or version context.
    */
   public GetContentId(final ObjectIdentifier objId)
   {
      this.objId = objId;
   }

   /**
    * The internal identifier of the context asset, versioned asset, or version context.
    */
   private ObjectIdentifier objId = null;

   /**
    * Provides the content identifier for a version context if the query was successful, or <code>null</code>.
    *
    * @return Content identifier for the version context.
    */
   public ObjectIdentifier getResult()
   {
      // Only the first row is returned, because the UNION ALL in buildSql can yield a row from
      // each branch; the attribute branch comes first.
      if (results.size() > 0)
      {
         return this.results.get(0);
      }

      return null;
   }

   /**
    * Output record definition for the content identifier.
    */
   private static final RowDef ROW = new RowDef(new ColumnDef[] { ColumnDef.INT, ColumnDef.INT });

   /**
    * Provides the output record definition for the content identifier.
    */
   @Override
   protected RowDef getRowDefinition()
   {
      return ROW;
   }

   /**
    * Accesses the internal identifiers for the content.
    */
   @Override
   protected ObjectIdentifier processRow(final Row row) throws SQLException
   {
      // Column 0 is the model id and column 1 the object id of the content.
      return new ObjectIdentifier(row.getInt(0), row.getInt(1));
   }

   /**
    * Builds SQL to locate the content identifier for a version context, using the content relationship or model
    * relationship for the root.
    */
   @Override
   protected void buildSql() throws SQLException
   {
      final String sql;

      // For the root model the content is looked up as entity 1 of the model named by the object
      // id, not through an attribute or a relationship.
      if (this.objId.getModelId() != Repository.ROOT.getModelId())
      {
         //@formatter:off
         sql = "SELECT util.toInteger(a.val), 1"
             + "	FROM attribute a"
             + "	WHERE a.model_id=? AND a.object_id=? AND a.system_type=6"
             + " UNION ALL"
             + " SELECT r.dst_model_id, r.dst_object_id"
             + "	FROM relationship r"
             + "	WHERE r.src_model_id=? AND r.src_object_id=? AND r.system_type=2";
         //@formatter:on

         this.setInt(this.objId.getModelId());
         this.setInt(this.objId.getObjectId());
         // The model and object ids bind twice, once for each branch of the UNION ALL.
         this.setInt(this.objId.getModelId());
         this.setInt(this.objId.getObjectId());
      }
      else
      {
         //@formatter:off
         sql = "SELECT e.model_id, e.object_id"
             + "	FROM entity e"
             + "	WHERE e.model_id=? AND e.object_id=1";
         //@formatter:on

         this.setInt(this.objId.getObjectId());
      }

      this.setSql(sql);
   }

}
