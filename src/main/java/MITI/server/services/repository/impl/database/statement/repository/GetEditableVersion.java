package MITI.server.services.repository.impl.database.statement.repository;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;

/**
 * Query to access the internal context identifier for the Editable version context of a lineage model.
 */
public class GetEditableVersion extends Query<ObjectIdentifier>
{
   /**
    * Initializes an instance to access the internal context identifier for the Editable version context for a lineage
    * model.
    *
    * @param contentId Content identifier of the lineage model.
    */
   public GetEditableVersion(final ObjectIdentifier contentId)
   {
      this.contentId = contentId;
   }

   /**
    * Content identifier of the lineage model.
    */
   private ObjectIdentifier contentId;

   /**
    * Provides the internal context identifier for the Editable version context, or <code>null</code>.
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
    * Output record definition for the model identifier, class definition, and the lowest and highest version class
    * identifiers.
    */
   private static RowDef ROW = new RowDef(
      new ColumnDef[] { ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.INT });

   /**
    * Provides the output record definition for the model identifier, class definition, and the lowest and highest
    * version class identifiers.
    */
   @Override
   protected RowDef getRowDefinition()
   {
      return ROW;
   }

   /**
    * Provides the internal context identifier for the Editable version context, using the lowest class identifier for
    * class definition 199 and the highest otherwise.
    */
   @Override
   protected ObjectIdentifier processRow(final Row row) throws SQLException
   {
      // For class definition 199 the lowest matching class id is the version context; for any
      // other definition it is the highest.
      if (row.getInt(1) == 199)
         return new ObjectIdentifier(row.getInt(0), row.getInt(2));
      else
         return new ObjectIdentifier(row.getInt(0), row.getInt(3));
   }

   /**
    * Builds SQL to locate the internal context identifier for the Editable version context.
    */
   @Override
   protected void buildSql() throws SQLException
   {
      //@formatter:off
      final String sql = "SELECT c.model_id, c.class_definition_id, MIN(a.class_id), MAX(a.class_id)"
                       + "	FROM mir_meta_class c"
                       + "		INNER JOIN mir_meta_association l ON (l.from_model_id=c.model_id AND l.from_class_id=c.class_id AND l.association_definition_id=395)"
                       + "		INNER JOIN mir_meta_attribute a ON (a.model_id=l.to_model_id AND a.class_id=l.to_class_id AND a.attribute_definition_id=448)"
                       + "	WHERE c.model_id=? AND c.class_id=? AND util.compare(a.val, 'false')=0"
                       + "	GROUP BY c.model_id, c.class_definition_id";
      //@formatter:on

      this.setInt(contentId.getModelId());
      // The query groups by model, so it yields at most one row for the content identifier.
      this.setInt(contentId.getObjectId());

      this.setSql(sql);
   }

}
