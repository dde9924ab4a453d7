package MITI.server.services.repository.impl.database.statement.repository;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;

/**
 * Query to access the context identifier for the published or overall latest version of a lineage model.
 */
public class GetPublishedOrLatestVersion extends Query<ObjectIdentifier>
{

   /**
    * Initializes an instance to access the internal context identifier for the published or latest version of a lineage
    * model.
    *
    * @param contentId The content identifier of the lineage model.
    * @param latest    Returns the latest version if <code>true</code> instead of the published version if
    *                  <code>false</code>.
    */
   public GetPublishedOrLatestVersion(final ObjectIdentifier contentId, final boolean latest)
   {
      this.contentId = contentId;
      this.latest = latest;
   }

   /**
    * The content identifier of the lineage model.
    */
   private ObjectIdentifier contentId = null;

   /**
    * Returns the latest version if <code>true</code> instead of the published version if <code>false</code>.
    */
   private boolean latest = false;

   /**
    * Provides the internal context identifier for the requested version, or <code>null</code>.
    *
    * @return The internal context identifier of the requested version.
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
    * Output record definition for the internal context identifier of the requested version.
    */
   private static RowDef ROW = new RowDef(new ColumnDef[] { ColumnDef.INT, ColumnDef.INT });

   /**
    * Provides the output record definition for the internal context identifier of the requested version.
    */
   @Override
   protected RowDef getRowDefinition()
   {
      return ROW;
   }

   /**
    * Provides the internal context identifier for the requested version.
    */
   @Override
   protected ObjectIdentifier processRow(final Row row) throws SQLException
   {
      return new ObjectIdentifier(row.getInt(0), row.getInt(1));
   }

   /**
    * Builds SQL to locate the internal context identifier for the requested version.
    */
   @Override
   protected void buildSql() throws SQLException
   {
      //@formatter:off
      final String sql = "SELECT l.to_model_id, MAX(l.to_class_id)"
                       + " FROM mir_meta_association l"
                       + " WHERE l.from_model_id=? AND l.from_class_id=? AND l.association_definition_id=?"
                       + " GROUP BY l.to_model_id";
      //@formatter:on

      this.setInt(contentId.getModelId());
      this.setInt(contentId.getObjectId());
      // 395 selects the highest-numbered version of all versions; 811 selects the highest-numbered
      // published one.
      this.setInt((latest) ? 395 : 811);

      this.setSql(sql);
   }

}
