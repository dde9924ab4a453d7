/*
 * Shared base for the label counting queries. Subclasses supply buildSql, and each (tag_id, count)
 * row is read by position into a Pair kept in results.
 */
package MITI.server.services.repository.impl.database.statement.tag.global.labels;

import MITI.util.Pair;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.Collection;

public abstract class ListLabels extends Query<Pair<Integer, Integer>> {

	public Collection<Pair<Integer, Integer>> getResults() { return results; }
	
	private static final RowDef ROW = new RowDef(
			ColumnDef.INT, ColumnDef.INT); // id, count

	@Override
	protected RowDef getRowDefinition() {
		return ROW;
	}

	@Override
	protected Pair<Integer, Integer> processRow(Row row) throws SQLException {
		// The first value is the label id and the second is the number of matching rows.
		return new Pair<Integer, Integer>(row.getInt(0), row.getInt(1));
	}
}
