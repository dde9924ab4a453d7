/*
 * Lists user tags that are either of the five listed types, regardless of content, or linked
 * through tag_content_object to one of the given content ids. A non-null user limits the results
 * to that user.
 */
package MITI.server.services.repository.impl.database.statement.tag.user;

import MITI.server.services.common.mir.ObjectIdentifier;

import java.sql.SQLException;
import java.util.Collection;

public class ListContentUserTags extends ListUserTags {
	private Collection<ObjectIdentifier> contentIds;
	private ObjectIdentifier userId;

	public ListContentUserTags(Collection<ObjectIdentifier> contentIds, ObjectIdentifier userId) {
		this.contentIds = contentIds;
		this.userId = userId;
	}

	@Override
	public void buildSql() throws SQLException {
		// The OR sits inside parentheses, so the user filter appended after it narrows both
		// branches rather than only the EXISTS one.
		String sql = "SELECT t.tag_id, t.tag_type, t.user_id, t.creation_time, t.modification_time, t.text"
			+ "\tFROM user_tag t"
			+ "\tWHERE (" + inList("t.tag_type", new int[]{-12, -14, -15, -11, -13})
			+ "\t\tOR EXISTS ("
			+ "\t\t\tSELECT *"
			+ "\t\t\t\tFROM " + objIdTable("c", contentIds)
			+ "\t\t\t\t\tINNER JOIN tag_content_object o ON (o.content_id=c.object_id AND o.tag_id=t.tag_id AND o.tag_type=t.tag_type))"
			+ "\t\t)";
		if (userId != null) {
			sql += " AND t.user_id=?";
			setInt(userId.getObjectId());
		}
		setSql(sql);
	}
}
