package MITI.server.services.repository.impl.database.statement.repository;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;

/**
 * Query to access the context identifier for the version immediately before the input version.
 */
public class GetPreviousVersion extends Query<ObjectIdentifier>
{

   /**
    * Initializes a database query to access the identifier for the version immediately before the provided version.
    *
    * @param contentId Content identifier of the lineage model.
    * @param versionId Context identifier of the version for which to access the previous version.
    */
   public GetPreviousVersion(final ObjectIdentifier contentId, final ObjectIdentifier versionId)
   {
      this.contentId = contentId;
      this.versionId = versionId;
   }

   /**
    * Content identifier of the lineage model.
    */
   private ObjectIdentifier contentId;

   /**
    * Context identifier of the version for which to access the previous version.
    */
   private ObjectIdentifier versionId;

   /**
    * Provides the context identifier for the previous version, if the query was executed successfully, or
    * <code>null</code>.
    */
   public ObjectIdentifier getResult()
   {
      if (!this.results.isEmpty())
      {
         return this.results.get(0);
      }

      return null;
   }

   /**
    * Output record definition for the internal context identifier of the previous version.
    */
   private static RowDef ROW = new RowDef(new ColumnDef[] { ColumnDef.INT, ColumnDef.INT });

   /**
    * Provides the output record definition for the internal context identifier of the previous version.
    */
   @Override
   protected RowDef getRowDefinition()
   {
      return ROW;
   }

   /**
    * Provides the internal context identifier for the previous version.
    */
   @Override
   protected ObjectIdentifier processRow(final Row row) throws SQLException
   {
      // The previous version is the largest class id below the given version within the content's
      // model.
      return new ObjectIdentifier(row.getInt(0), row.getInt(1));
   }

   /**
    * Builds SQL to locate the internal context identifier for the previous version.
    */
   @Override
   protected void buildSql() throws SQLException
   {
      //@formatter:off
      final String sql = "SELECT l.to_model_id, MAX(l.to_class_id)"
                       + " FROM mir_meta_association l"
                       + " WHERE l.from_model_id=? AND l.from_class_id=? AND l.association_definition_id=? AND l.to_class_id<?"
                       + " GROUP BY l.to_model_id";
      //@formatter:on

      this.setInt(contentId.getModelId());
      this.setInt(contentId.getObjectId());
      // Definition 395 links content to its versions and is also used by the editable and latest
      // version queries.
      this.setInt(395);
      // The strict less-than excludes the given version, so the first version gives no row and
      // getResult returns null.
      this.setInt(versionId.getObjectId());

      this.setSql(sql);
   }

}
