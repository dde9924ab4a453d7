/*
 * Lists every global tag of one type as (id, text) pairs. buildSql binds the type, each result row
 * is read by position using ROW, and getResults exposes the collected pairs.
 */
package MITI.server.services.repository.impl.database.statement.tag.global;

import MITI.util.Pair;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.Collection;

public class ListGlobalTags extends Query<Pair<Integer, String>> {
	private int type;
	
	public ListGlobalTags(int type) {
		this.type = type;
	}
	
	public Collection<Pair<Integer, String>> getResults() { return results; }
	
	private static final RowDef ROW = new RowDef(
			ColumnDef.INT, ColumnDef.STRING // id, text
		);

	@Override
	protected RowDef getRowDefinition() {
		return ROW;
	}

	@Override
	protected Pair<Integer, String> processRow(Row row) throws SQLException {
		// Column 0 is tag_id and column 1 is text, in the same order as the SELECT list.
		return new Pair<Integer, String>(row.getInt(0), row.getString(1));
	}

	@Override
	protected void buildSql() throws SQLException {
		String s = "SELECT t.tag_id, t.text FROM global_tag t WHERE t.tag_type=?";
		setInt(type);
		setSql(s);
	}
}
