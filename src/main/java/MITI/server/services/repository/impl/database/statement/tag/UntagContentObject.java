/*
 * Deletes tag links from tag_content_object for one tag id and type. The delete is narrowed to a
 * single content object when a hash is given.
 */
package MITI.server.services.repository.impl.database.statement.tag;

import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.tag.Tag;
import MITI.util.database.Update;

import java.sql.SQLException;

public class UntagContentObject extends Update {
	private Tag tag;
	private int contentId;
	private HashId hashId;
	
	public UntagContentObject(Tag tag, int contentId, HashId hashId) {
		this.tag = tag;
		this.contentId = contentId;
		this.hashId = hashId;
	}
	
	protected void buildSql() throws SQLException {
		String sql = "DELETE FROM tag_content_object WHERE tag_id=? AND tag_type=?";
		
		setInt(tag.getId());
		setInt(tag.getType());
		
		// With a null hashId, contentId is ignored and every content row for this tag and type is
		// deleted.
		if (hashId != null) {
			sql += " AND content_id=? AND hash_id=?";
			
			setInt(contentId);
			setBytes(hashId.getHash());
		}
		
		setSql(sql);
	}
}
