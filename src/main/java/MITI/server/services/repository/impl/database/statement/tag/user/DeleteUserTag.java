/*
 * Deletes a user tag by id and type, restricted to its owner when one is set.
 */
package MITI.server.services.repository.impl.database.statement.tag.user;

import MITI.server.services.common.tag.user.UserTag;
import MITI.util.database.Update;

import java.sql.SQLException;

public class DeleteUserTag extends Update {
	private UserTag tag;
	
	public DeleteUserTag(UserTag tag) {
		this.tag = tag;
	}
	
	@Override
	public void buildSql() throws SQLException {
		String sql = "DELETE FROM user_tag WHERE tag_id=? AND tag_type=?";
		setInt(tag.getId());
		setInt(tag.getType());
		// A user object id of 0 drops the owner filter, so the tag is deleted whichever user holds
		// it.
		if (tag.getUserId().getObjectId() != 0) {
			sql += " AND user_id=?";
			setInt(tag.getUserId().getObjectId());
		}
		setSql(sql);
	}
}
