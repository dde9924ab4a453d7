package MITI.server.services.repository.impl.database.statement.tag.user.comments;

import java.sql.SQLException;

/**
 * Returns a collection of the comments on technical entities.
 */
public class ListCommentedTechnicalEntities extends ListComments
{
	/**
	 * The model ID.
	 */
	private int modelId = 0;

	/**
	 * Creates an object.
	 * 
	 * @param modelId
	 *            The model ID.
	 */
	public ListCommentedTechnicalEntities(int modelId)
	{
		this.modelId = modelId;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void buildSql() throws SQLException
	{
		// The join to entity supplies the last five columns ListComments reads; entity_type!=0
		// excludes entities of type 0.
		String sql = "SELECT t.tag_id, t.user_id, t.creation_time, t.modification_time, t.text, "
				+ "e.model_id, e.object_id, e.entity_type, e.system_type, e.object_name"
				+ "\tFROM tag_model_object o"
				+ "\t\tINNER JOIN user_tag t ON (t.tag_id=o.tag_id AND t.tag_type=o.tag_type)"
				+ "\t\tINNER JOIN entity e ON (e.model_id=o.model_id AND e.object_id=o.object_id)"
				+ "\tWHERE o.model_id=? AND e.entity_type!=0 AND o.tag_type=-4";

		// The model id is the only parameter; tag type -4 is fixed in the SQL.
		setInt(modelId);
		setSql(sql);
	}
}
