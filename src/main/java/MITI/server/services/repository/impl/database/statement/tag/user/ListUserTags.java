package MITI.server.services.repository.impl.database.statement.tag.user;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.user.Certification;
import MITI.server.services.common.tag.user.Comment;
import MITI.server.services.common.tag.user.Dashboard;
import MITI.server.services.common.tag.user.Endorsement;
import MITI.server.services.common.tag.user.FavoriteUserTag;
import MITI.server.services.common.tag.user.UserCollection;
import MITI.server.services.common.tag.user.UserTag;
import MITI.server.services.common.tag.user.Warning;
import MITI.server.services.common.tag.user.Worksheet;
import MITI.server.services.repository.Repository;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.Collection;

/**
 * Returns a collection of user tags of a specified type.
 */
public abstract class ListUserTags extends Query<UserTag>
{
	/**
	 * Returns the single result, if any.
	 * 
	 * @return The object, or null.
	 * 
	 *         Note: This implementation actually returns a collection of objects. Therefore, this method only used in a
	 *         context where one anticipates either no object or one object. It should NOT be used to request all objects
	 *         of a particular type.
	 */
	public UserTag getResult()
	{
		// Returns null both when nothing matched and when more than one row matched, so callers
		// cannot tell those two cases apart.
		return results.size() == 1 ? results.get(0) : null;
	}

	/**
	 * Returns a collection of objects.
	 * 
	 * @return The collection of objects.
	 */
	public Collection<UserTag> getResults()
	{
		return results;
	}

	//
	// Query implementation.
	//

	/**
	 * The row definition.
	 */
	private static final RowDef ROW = new RowDef(new ColumnDef[] { ColumnDef.INT, ColumnDef.INT, ColumnDef.INT,
			ColumnDef.DATE, ColumnDef.DATE, ColumnDef.STRING });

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
	protected UserTag processRow(Row row) throws SQLException
	{
		// Column order must match ROW: tag id, tag type, user id, creation time, modification
		// time, text.
		int tagId = row.getInt(0);
		int tagType = row.getInt(1);

		UserTag userTag = null;
		// Each tag type code maps to its own subclass; the favorite types (-12, -13, -15) are
		// built with a second argument of 0.
		switch (tagType)
		{
		case -4:
			userTag = new Comment(tagId);
			break;
		case -8:
			userTag = new Warning(tagId);
			break;
		case -7:
			userTag = new Endorsement(tagId);
			break;
		case -9:
			userTag = new Certification(tagId);
			break;
		case -10:
			userTag = new UserCollection(tagId);
			break;
		case -11:
			userTag = new Worksheet(tagId);
			break;
		case -14:
			userTag = new Dashboard(tagId);
			break;
		case -12:
			userTag = FavoriteUserTag.buildCollection(tagId, 0);
			break;
		case -13:
			userTag = FavoriteUserTag.buildWorksheet(tagId, 0);
			break;
		case -15:
			userTag = FavoriteUserTag.buildDashboard(tagId, 0);
			break;
		}
		// An unlisted tag type leaves userTag null, and that null is returned as the row's result
		// without the common fields being set.
		if (userTag != null)
		{
			// The stored user id is only an integer, so it is qualified with the root repository
			// model id.
			userTag.setUserId(new ObjectIdentifier(Repository.ROOT.getModelId(), row.getInt(2)));
			userTag.setCreationTime(row.getDate(3));
			userTag.setModificationTime(row.getDate(4));
			userTag.setText(row.getString(5));
		}
		return userTag;
	}
}
