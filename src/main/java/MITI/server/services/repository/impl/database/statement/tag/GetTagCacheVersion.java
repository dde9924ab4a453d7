/*
 * Reads the version stored in tag_cache for one type, using the same single-column query pattern
 * as the count lookup.
 */
package MITI.server.services.repository.impl.database.statement.tag;

import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;

public class GetTagCacheVersion extends Query<Integer> {
	private int type;
	
	public GetTagCacheVersion(int type) {
		this.type = type;
	}
	
	/**
	 * A type with no tag_cache row reports version 1. Any rows after the first are ignored.
	 */
	public int getResult() {
		return results.isEmpty() ? 1 : results.get(0);
	}
	
	private static RowDef ROW = new RowDef(ColumnDef.INT);
	protected RowDef getRowDefinition() {
		return ROW;
	}
	
	protected Integer processRow(Row row) throws SQLException {
		return row.getInt(0);
	}

	protected void buildSql() throws SQLException {
		setSql("SELECT version FROM tag_cache WHERE type=?");			
		setInt(type);
	}
}
