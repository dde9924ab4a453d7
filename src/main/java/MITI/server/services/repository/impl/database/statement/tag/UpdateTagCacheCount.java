/*
 * Stores a new count in the tag_cache row of one type. If the type has no row, nothing is updated
 * and no row is created.
 */
package MITI.server.services.repository.impl.database.statement.tag;

import MITI.util.database.Update;

import java.sql.SQLException;

public class UpdateTagCacheCount extends Update {
	private int type;
	private int count;
	
	public UpdateTagCacheCount(int type, int count) {
		this.type = type;
		this.count = count;
	}
	
	protected void buildSql() throws SQLException {
		setSql("UPDATE tag_cache SET count=? WHERE type=?");			
		setInt(count);
		setInt(type);
	}
}
