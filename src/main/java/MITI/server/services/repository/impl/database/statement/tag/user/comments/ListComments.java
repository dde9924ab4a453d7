/*
 * Turns each row of a subclass's comment query into a Comment with its author and entity, then
 * returns the collected comments as an array. Subclasses supply buildSql, whose SELECT must list
 * columns in ROW's order, because processRow reads them by position.
 */
package MITI.server.services.repository.impl.database.statement.tag.user.comments;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.user.Comment;
import MITI.server.services.repository.Repository;
import MITI.server.services.repository.impl.database.profiler.DbProfiles;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;

/**
 * Returns a collection of the comments on objects.
 */
public abstract class ListComments extends Query<Comment>
{
	/**
	 * {@inheritDoc}
	 */
	public Comment[] getResults()
	{
		// The array is sized to the list, so toArray fills it instead of allocating another; an
		// empty result gives an empty array.
		return results.toArray(new Comment[results.size()]);
	}

	//
	// Query implementation.
	//

	/**
	 * The row definition.
	 */
	private static RowDef ROW = new RowDef(new ColumnDef[] { ColumnDef.INT("id"), ColumnDef.INT("userId"),
			ColumnDef.DATE("creationTime"), ColumnDef.DATE("modificationTime"), ColumnDef.STRING("text"),
			ColumnDef.INT("modelId"), ColumnDef.INT("objectId"), ColumnDef.INT("entityType"),
			ColumnDef.INT("systemType"), ColumnDef.STRING("objectName") });

	/**
	 * {@inheritDoc}
	 */
	protected RowDef getRowDefinition()
	{
		return ROW;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Comment processRow(Row row) throws SQLException
	{
		// idx covers columns 0 to 4 for the comment itself; arguments evaluate left to right, so
		// the entity call reads columns 5 and 6, then column 9 as idx+2 while idx is 7, then
		// columns 7 and 8.
		int idx = 0;

		Comment comment = new Comment(row.getInt(idx++));
		// The row carries only the user's object ID; the model part is always the root repository
		// model.
		comment.setUserId(new ObjectIdentifier(Repository.ROOT.getModelId(), row.getInt(idx++)));
		comment.setCreationTime(row.getDate(idx++));
		comment.setModificationTime(row.getDate(idx++));
		comment.setText(row.getString(idx++));
		// The object name (last column) is read before the entity and system types.
		comment.setEntity(DbProfiles.buildEntity(row.getInt(idx++), row.getInt(idx++), row.getString(idx + 2),
				row.getInt(idx++), row.getInt(idx++)));
		return comment;
	}
}
