package MITI.server.services.repository.impl.database.statement.tag.user;

import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.Collection;

/**
 * List the IDs (only) of user tags of a specified type and associated with a specified user.
 * 
 */
public class ListUserTagIds extends Query<Integer>
{
	/**
	 * The type of tag.
	 */
	private int type;

	/**
	 * The ID of the user.
	 */
	private int userId;

	/**
	 * Creates an object.
	 * 
	 * @param type
	 *            The type of tag.
	 * @param userId
	 *            The ID of the user.
	 */
	public ListUserTagIds(int type, int userId)
	{
		// Only stores the values; they are bound as parameters in buildSql, so the query is not
		// built until then.
		this.type = type;
		this.userId = userId;
	}

	/**
	 * {@inheritDoc}
	 */
	public Collection<Integer> getResults()
	{
		return results;
	}

	//
	// Query implementation.
	//

	/**
	 * The row definition.
	 */
	private static RowDef ROW = new RowDef(new ColumnDef[] { ColumnDef.INT });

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
	protected Integer processRow(Row row) throws SQLException
	{
		return row.getInt(0);
	}

	/**
	 * {@inheritDoc}
	 */
	public void buildSql() throws SQLException
	{
		// Parameters bind in placeholder order, so type is set before userId to match tag_type=?
		// and user_id=?.
		String sql = "SELECT t.tag_id FROM user_tag t WHERE t.tag_type=? AND t.user_id=?";
		setInt(type);
		setInt(userId);
		setSql(sql);
	}
}
