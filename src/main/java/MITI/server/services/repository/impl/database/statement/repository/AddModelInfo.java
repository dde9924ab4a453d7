package MITI.server.services.repository.impl.database.statement.repository;

import MITI.server.services.repository.impl.ContextModelInfo;
import MITI.util.database.Upsert;

import java.sql.SQLException;

/**
 * Statement to set or update the MODEL_INFO for a context model, including the type and profiles of the multi-model.
 */
public class AddModelInfo extends Upsert
{
   /**
    * Instantiates the statement to set or update the MODEL_INFO for a context model, including the type and profiles of
    * the multi-model.
    *
    * @param info Context information for the model whose metadata is being updated.
    */
   public AddModelInfo(final ContextModelInfo info)
   {
      this.info = info;
   }

   /**
    * Context information for the model whose metadata is being updated.
    */
   private ContextModelInfo info;

   /**
    * Updates the existing MODEL_INFO for a context model, including the type and profiles of the multi-model.
    */
   @Override
   public void buildUpdateSql() throws SQLException
   {
      //@formatter:off
      final String sql = "UPDATE model_info SET model_type=?, technical_id=?, business_id=?, cached=?, saved=?, model_ids=?, stitching_ids=? WHERE model_id=?";
      //@formatter:on

      this.setInt(this.info.getType());
      this.setInt(this.info.getTechnicalProfileId());
      this.setInt(this.info.getBusinessProfileId());
      // Booleans are stored as the integers 1 and 0.
      this.setInt(this.info.isCached() ? 1 : 0);
      this.setInt(this.info.isSaved() ? 1 : 0);
      // Model and stitching id lists are stored as strings from the info accessors.
      this.setString(this.info.getModelIdsString());
      this.setString(this.info.getStitchingIdsString());
      // The model id binds last here because it belongs to the WHERE clause, after the SET
      // columns.
      this.setInt(this.info.getModelId());

      this.setSql(sql);
   }

   /**
    * Inserts the MODEL_INFO for a context model, including the type and profiles of the multi-model.
    */
   @Override
   public void buildInsertSql() throws SQLException
   {
      //@formatter:off
      final String sql = "INSERT INTO model_info(model_id, model_type, technical_id, business_id, cached, saved, model_ids, stitching_ids, object_id)"
                       + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, NULL)";
      //@formatter:on

      this.setInt(this.info.getModelId());
      // The binding order matches the column list, with the model id first; object_id is always
      // inserted as NULL.
      this.setInt(this.info.getType());
      this.setInt(this.info.getTechnicalProfileId());
      this.setInt(this.info.getBusinessProfileId());
      this.setInt(this.info.isCached() ? 1 : 0);
      this.setInt(this.info.isSaved() ? 1 : 0);
      this.setString(this.info.getModelIdsString());
      this.setString(this.info.getStitchingIdsString());

      // Unlike the update, no WHERE binding follows, so eight values are bound here.
      this.setSql(sql);
   }

}
