/*
 * Lists the user tags linked to one model object, optionally limited to given types and one user.
 * With a Page, it returns one window ranked by creation time.
 */
package MITI.server.services.repository.impl.database.statement.tag.user;

import MITI.server.services.common.filters.Page;
import MITI.server.services.common.mir.ObjectIdentifier;

import java.sql.SQLException;

public class ListObjectUserTags extends ListUserTags {
	private ObjectIdentifier objId;
	private int[] types;
	private ObjectIdentifier userId;
	private Page page;

	public ListObjectUserTags(ObjectIdentifier objId, int[] types, ObjectIdentifier userId, Page page) {
		this.objId = objId;
		this.types = types;
		this.userId = userId;
		this.page = page;
	}

	@Override
	public void buildSql() throws SQLException {
		String sql = "SELECT t.tag_id, t.tag_type, t.user_id, t.creation_time, t.modification_time, t.text";
		if (page != null) {
			// The paged form numbers rows with ROW_NUMBER in the page's sort order, with ties
			// broken by tag type and id, inside a subquery that is closed below.
			sql = "SELECT t.tag_id, t.tag_type, t.user_id, t.creation_time, t.modification_time, t.text FROM (" + sql + ", ROW_NUMBER() OVER (ORDER BY t.creation_time " + page.sort() + ", t.tag_type, t.tag_id) AS pos";
		}
		sql += "\tFROM tag_model_object o"
			+ "\t\tINNER JOIN user_tag t ON (t.tag_id=o.tag_id AND t.tag_type=o.tag_type)"
			+ "\tWHERE o.model_id=? AND o.object_id=?";
		setInt(objId.getModelId());
		setInt(objId.getObjectId());
		if (types != null) {
			sql += " AND " + inList("o.tag_type", types);
		}
		if (userId != null) {
			sql += " AND t.user_id=?";
			setInt(userId.getObjectId());
		}
		// The page bounds are bound last because their ? marks come after every filter. For
		// example, startOffset 21 and endOffset 40 keep the second twenty rows.
		if (page != null) {
			sql += ") t\tWHERE pos BETWEEN ? AND ?\tORDER BY t.pos";
			setInt(page.startOffset());
			setInt(page.endOffset());
		}
		setSql(sql);
	}
}
