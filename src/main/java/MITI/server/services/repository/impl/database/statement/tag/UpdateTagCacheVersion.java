/*
 * Sets the version in the tag_cache row for one type. The version lookup returns 1 for a type with
 * no row, and this UPDATE does not add one.
 */
package MITI.server.services.repository.impl.database.statement.tag;

import MITI.util.database.Update;

import java.sql.SQLException;

public class UpdateTagCacheVersion extends Update {
	private int type;
	private int version;
	
	public UpdateTagCacheVersion(int type, int version) {
		this.type = type;
		this.version = version;
	}
	
	protected void buildSql() throws SQLException {
		setSql("UPDATE tag_cache SET version=? WHERE type=?");			
		setInt(version);
		setInt(type);
	}
}
