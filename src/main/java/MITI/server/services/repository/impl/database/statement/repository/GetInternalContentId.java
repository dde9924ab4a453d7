package MITI.server.services.repository.impl.database.statement.repository;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;

/**
 * Query to access the internal content identifier for a model version or lineage model identifier, using the content
 * relationship.
 */
public class GetInternalContentId extends Query<ObjectIdentifier>
{

   /**
    * Instantiates the query to access the internal content identifier for a model version or lineage model identifier,
    * using the content relationship.
    *
    * @param modelVersionId      The serialization identifier for the model version context.
    * @param multiModelVersionId The internal serialization identifier of the version context that contains
    *                            the version.  Optional when processing a single-model version.
    */
   public GetInternalContentId(final ObjectIdentifier modelVersionId, final ObjectIdentifier multiModelVersionId)
   {
      this.modelVersionId = modelVersionId;
      this.multiModelVersionId = multiModelVersionId;
   }

   /**
    * Serialization identifier for the model version context.
    */
   private ObjectIdentifier modelVersionId;

   /**
    * The internal serialization identifier of the version context that contains the version.  Optional when processing a
    * single-model version.
    */
   private ObjectIdentifier multiModelVersionId;

   /**
    * Provides the internal content identifier for the lineage model, if exactly one was found, or
    * <code>null</code>.
    *
    * @return Internal lineage content identifier, if found.
    */
   public ObjectIdentifier getResult()
   {
      // Both zero rows and more than one row give null, so a match that is not unique counts as
      // not found.
      if (this.results.size() == 1)
      {
         return this.results.get(0);
      }

      return null;
   }

   /**
    * Output record definition for the internal content identifier for the lineage model content.
    */
   private static final RowDef ROW = new RowDef(new ColumnDef[] { ColumnDef.INT, ColumnDef.INT });

   /**
    * Provides the output record definition for the internal content identifier for the lineage model content.
    */
   @Override
   protected RowDef getRowDefinition()
   {
      return ROW;
   }

   /**
    * Accesses the internal content identifier for the lineage model content.
    */
   @Override
   protected ObjectIdentifier processRow(final Row row) throws SQLException
   {
      return new ObjectIdentifier(row.getInt(0), row.getInt(1));
   }

   /**
    * Builds SQL to locate the internal content identifier for a model version or lineage model identifier, using the
    * content relationship.
    */
   @Override
   protected void buildSql() throws SQLException
   {
      //@formatter:off
      String sql = "SELECT r.src_model_id, r.src_object_id"
                 + " FROM relationship r"
                 + " WHERE r.dst_model_id=? AND r.dst_object_id=? AND r.system_type=2";
      //@formatter:on

      this.setInt(this.modelVersionId.getObjectId());
      // The destination object is always 1, so only relationships to the root object of the
      // version's model are matched.
      this.setInt(1);

      // Without a multi-model id, any source model that has a content relationship to the version
      // can match, which can give several rows.
      if (this.multiModelVersionId != null)
      {
         // Add a filter on the multi-model, if part of a stitched model
         sql += " AND r.src_model_id=?";
         // The object id of the multi-model identifier binds against src_model_id.
         this.setInt(this.multiModelVersionId.getObjectId());
      }

      this.setSql(sql);
   }

}
