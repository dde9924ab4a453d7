package MITI.server.services.repository.impl.database.statement.tag.user.comments;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.user.Comment;
import MITI.server.services.repository.Repository;
import MITI.util.database.ColumnDef;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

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
		// business_type; tag type -4 restricts the result to comments.
		String sql = "SELECT t.tag_id, t.user_id, t.creation_time, t.modification_time, t.text"
				+ "\tFROM tag_model_object o"
				+ "\t\tINNER JOIN user_tag t ON (t.tag_id=o.tag_id AND t.tag_type=o.tag_type)"
				+ "\tWHERE o.model_id=? AND o.tag_type=-4" + "\t\tAND (SELECT e.business_type FROM entity e "
				+ "WHERE e.model_id=o.model_id AND e.object_id=o.object_id) IS NOT NULL";

		// The model id is the only parameter.
		setInt(modelId);
		setSql(sql);
	}

	/**
	 * The query gives the comment's own five columns, not the entity's that ListComments reads.
	 */
	private static final RowDef ROW = new RowDef(new ColumnDef[] { ColumnDef.INT("id"), ColumnDef.INT("userId"),
			ColumnDef.DATE("creationTime"), ColumnDef.DATE("modificationTime"), ColumnDef.STRING("text") });

	@Override
	protected RowDef getRowDefinition()
	{
		return ROW;
	}

	/**
	 * Reads the comment as ListComments does, without an entity.
	 */
	@Override
	protected Comment processRow(Row row) throws SQLException
	{
		Comment comment = new Comment(row.getInt(0));
		comment.setUserId(new ObjectIdentifier(Repository.ROOT.getModelId(), row.getInt(1)));
		comment.setCreationTime(row.getDate(2));
		comment.setModificationTime(row.getDate(3));
		comment.setText(row.getString(4));
		return comment;
	}
}
