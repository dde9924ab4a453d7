/*
 * Inserts one user tag row built from a UserTag, storing only the object id part of its user
 * identifier.
 */
package MITI.server.services.repository.impl.database.statement.tag.user;

import MITI.server.services.common.tag.user.UserTag;
import MITI.util.database.Insert;

import java.sql.SQLException;

public class CreateUserTag extends Insert {
	private UserTag tag;
	
	public CreateUserTag(UserTag tag) {
		super(true);
		this.tag = tag;
	}
	
	@Override
	public void buildSql() throws SQLException {
		String sql = "INSERT INTO user_tag (tag_id, tag_type, user_id, creation_time, modification_time, text) "
			+ "VALUES (?, ?, ?, ?, ?, ?)";
		// The six values are bound in the same order as the column list: id, type, user, creation
		// time, modification time, text.
		setInt(tag.getId());
		setInt(tag.getType());
		setInt(tag.getUserId().getObjectId());
		setTimestamp(tag.getCreationTime());
		setTimestamp(tag.getModificationTime());
		setString(tag.getText());
		setSql(sql);
	}
}
