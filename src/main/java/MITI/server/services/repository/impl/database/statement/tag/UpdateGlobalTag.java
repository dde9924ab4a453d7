/*
 * Rewrites the text of the global_tag row that matches the tag's id and type.
 */
package MITI.server.services.repository.impl.database.statement.tag;

import MITI.server.services.common.tag.global.GlobalTag;
import MITI.util.database.Update;

import java.sql.SQLException;

public class UpdateGlobalTag extends Update {
	private GlobalTag tag;
	
	public UpdateGlobalTag(GlobalTag tag) {
		this.tag = tag;
	}
	
	public void buildSql() throws SQLException {
	    setSql("UPDATE global_tag SET text=? WHERE tag_id=? AND tag_type=?");
	    // Text binds first because its SET placeholder comes before the two WHERE placeholders.
	    setString(tag.getText());
	    setInt(tag.getId());
	    setInt(tag.getType());
	}
}
