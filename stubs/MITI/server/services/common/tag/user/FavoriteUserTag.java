/* Stand-in for the hosting server's common type of the same name: a user's favorite collection (-12), worksheet (-13) or dashboard (-15), with the favorite's id as tag id. */
package MITI.server.services.common.tag.user;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.Repository;

public class FavoriteUserTag extends UserTag
{
	private FavoriteUserTag(int id, int type, int userId)
	{
		super(id, type);
		setUserId(new ObjectIdentifier(Repository.ROOT.getModelId(), userId));
		setCreationTime(System.currentTimeMillis());
		setModificationTime(getCreationTime());
		setText("");
	}

	/**
	 * The given user's favorite mark on the collection of the given id; user 0 stands for any
	 * user.
	 */
	public static FavoriteUserTag buildCollection(int id, int userId)
	{
		return new FavoriteUserTag(id, -12, userId);
	}

	public static FavoriteUserTag buildWorksheet(int id, int userId)
	{
		return new FavoriteUserTag(id, -13, userId);
	}

	public static FavoriteUserTag buildDashboard(int id, int userId)
	{
		return new FavoriteUserTag(id, -15, userId);
	}
}
