/*
 * Lists all user tags of one type, optionally for one user. With a Page, only one window of them
 * is returned, ranked by creation time.
 */
package MITI.server.services.repository.impl.database.statement.tag.user;

import MITI.server.services.common.filters.Page;
import MITI.server.services.common.mir.ObjectIdentifier;

import java.sql.SQLException;

public class ListAllUserTags extends ListUserTags {
	private int type;
	private ObjectIdentifier userId;
	private Page page;

	public ListAllUserTags(int type, ObjectIdentifier userId, Page page) {
		this.type = type;
		this.userId = userId;
		this.page = page;
	}

	@Override
	public void buildSql() throws SQLException {
		String sql = "SELECT t.tag_id, t.tag_type, t.user_id, t.creation_time, t.modification_time, t.text";
		if (page != null) {
			// Wraps the select in a subquery that numbers rows by creation time in the page's sort
			// order, with tag type and id breaking ties so positions stay stable between pages.
			sql = "SELECT t.tag_id, t.tag_type, t.user_id, t.creation_time, t.modification_time, t.text FROM (" + sql + ", ROW_NUMBER() OVER (ORDER BY t.creation_time " + page.sort() + ", t.tag_type, t.tag_id) AS pos";
		}
		sql += "\tFROM user_tag t"
			+ "\tWHERE t.tag_type=?";
		setInt(type);
		if (userId != null) {
			sql += " AND t.user_id=?";
			setInt(userId.getObjectId());
		}
		if (page != null) {
			// BETWEEN is inclusive: startOffset 1 and endOffset 20 keep positions 1 through 20.
			sql += ") t\tWHERE pos BETWEEN ? AND ?\tORDER BY t.pos";
			setInt(page.startOffset());
			setInt(page.endOffset());
		}
		setSql(sql);
	}
}
