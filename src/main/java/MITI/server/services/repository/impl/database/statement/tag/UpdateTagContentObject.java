/*
 * Changes the status of one existing tag_content_object link, matched on tag id, tag type, content
 * id and hash.
 */
package MITI.server.services.repository.impl.database.statement.tag;

import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.tag.Tag;
import MITI.server.services.common.tag.TagStatus;
import MITI.util.database.Update;

import java.sql.SQLException;

public class UpdateTagContentObject extends Update {
	private Tag tag;
	private int contentId;
	private HashId hashId;
	private TagStatus status;
	
	public UpdateTagContentObject(Tag tag, int contentId, HashId hashId, TagStatus status) {
		this.tag = tag;
		this.contentId = contentId;
		this.hashId = hashId;
		this.status = status;
	}
	
	protected void buildSql() throws SQLException {
		String sql = "UPDATE tag_content_object SET status=? WHERE tag_id=? AND tag_type=? AND content_id=? AND hash_id=?";
		// Status binds first for the SET placeholder and is stored as an ordinal, as the insert
		// does. The remaining values follow the WHERE order.
		setInt(status.ordinal());
		setInt(tag.getId());
		setInt(tag.getType());
		setInt(contentId);
		setBytes(hashId.getHash());
		setSql(sql);
	}
}
