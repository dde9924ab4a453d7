/*
 * Updates the val column of the content_relationship rows that match a source content id, a hash
 * and a system type, binding the four values the constructor stores.
 */
package MITI.server.services.repository.impl.database.statement.editable;

import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.Update;

import java.sql.SQLException;

public class UpdateContentRelationship extends Update {

	private ObjectIdentifier contentId;
	private HashId hashId;
	private int type;
	private String val;

	public UpdateContentRelationship(ObjectIdentifier contentId, HashId hashId, int type, String val) {
		this.contentId = contentId;
		this.hashId = hashId;
		this.type = type;
		this.val = val;
	}

	@Override
	public void buildSql() throws SQLException {
		setSql("UPDATE content_relationship SET val=? WHERE src_content_id=? AND hash_id=? AND system_type=?");
		// Values are bound by position, so the setter order must follow the placeholders: the new
		// val first, then the three WHERE keys in clause order.
		setString(val);
		setInt(contentId.getObjectId());
		setBytes(hashId.getHash());
		setInt(type);
	}

}
