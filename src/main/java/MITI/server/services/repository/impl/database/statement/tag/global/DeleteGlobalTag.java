/*
 * Deletes one global tag row, matched by both its id and its type, so a row with the same id under
 * another type is left untouched.
 */
package MITI.server.services.repository.impl.database.statement.tag.global;

import MITI.server.services.common.tag.global.GlobalTag;
import MITI.util.database.Update;

import java.sql.SQLException;

public class DeleteGlobalTag extends Update {
	private GlobalTag tag;
	
	public DeleteGlobalTag(GlobalTag tag) {
		this.tag = tag;
	}
	
	@Override
	public void buildSql() throws SQLException {
		setSql("DELETE FROM global_tag WHERE tag_id=? AND tag_type=?");
		setInt(tag.getId());
		setInt(tag.getType());
	}
}
