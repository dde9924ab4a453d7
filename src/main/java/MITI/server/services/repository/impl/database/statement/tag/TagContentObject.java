/*
 * Inserts one tag_content_object row that attaches a tag to a content object, identified by
 * content id and hash bytes, with an initial status.
 */
package MITI.server.services.repository.impl.database.statement.tag;

import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.tag.Tag;
import MITI.server.services.common.tag.TagStatus;
import MITI.util.database.Insert;

import java.sql.SQLException;

public class TagContentObject extends Insert {
	private Tag tag;
	private int contentId;
	private HashId hashId;
	private TagStatus status;
	
	public TagContentObject(Tag tag, int contentId, HashId hashId, TagStatus status) {
		super(true);
		this.tag = tag;
		this.contentId = contentId;
		this.hashId = hashId;
		this.status = status;
	}
	
	protected void buildSql() throws SQLException {
		String sql = "INSERT INTO tag_content_object (tag_id, tag_type, content_id, hash_id, status) VALUES (?, ?, ?, ?, ?)";
		setInt(tag.getId());
		setInt(tag.getType());
		setInt(contentId);
		setBytes(hashId.getHash());
		// The status is stored as its enum ordinal, so reordering the TagStatus constants would
		// change the meaning of rows already saved.
		setInt(status.ordinal());
		setSql(sql);
	}
}
