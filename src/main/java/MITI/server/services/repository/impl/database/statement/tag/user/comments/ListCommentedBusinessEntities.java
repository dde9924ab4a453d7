package MITI.server.services.repository.impl.database.statement.tag.user.comments;

import java.sql.SQLException;

/**
 * Returns a collection of the comments on business entities.
 */
public class ListCommentedBusinessEntities extends ListComments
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
	public ListCommentedBusinessEntities(int modelId)
	{
		this.modelId = modelId;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void buildSql() throws SQLException
	{
		// The scalar subquery keeps only tagged objects whose entity row has a non-null
		// business_type; tag type -4 restricts the result to comments. The constant columns pad the
		// result to the ten columns ListComments expects, as in GetComments.
		String sql = "SELECT t.tag_id, t.user_id, t.creation_time, t.modification_time, t.text, 0, 0, 0, 0, NULL"
				+ "\tFROM tag_model_object o"
				+ "\t\tINNER JOIN user_tag t ON (t.tag_id=o.tag_id AND t.tag_type=o.tag_type)"
				+ "\tWHERE o.model_id=? AND o.tag_type=-4" + "\t\tAND (SELECT e.business_type FROM entity e "
				+ "WHERE e.model_id=o.model_id AND e.object_id=o.object_id) IS NOT NULL";

		// The model id is the only parameter.
		setInt(modelId);
		setSql(sql);
	}
}
