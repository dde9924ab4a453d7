/*
 * Inserts a text value with the current time into mir_text_cache and reads an integer id column
 * back from the result rows.
 */
package MITI.server.services.repository.impl.database.statement;

import MITI.util.database.ColumnDef;
import MITI.util.database.Row;
import MITI.util.database.RowDef;
import MITI.util.database.Update;

import java.sql.SQLException;

public class SaveText extends Update {
	private String textData;

	public SaveText(String textData) {
		this.textData = textData;
	}

	public int getResult() {
		// Returns the first row's id, or 0 when the statement produced no row.
		if(results.isEmpty())
				return 0;
		else
			return results.get(0);
	}

	@Override
	protected RowDef getRowDefinition() {
		return new RowDef(ColumnDef.INT("id"));
	}

	@Override
	protected Integer processRow(Row r) {
		return r.getInt(0);
	}

	@Override
	protected void buildSql() throws SQLException {
		setSql("INSERT INTO mir_text_cache (time, data) VALUES (?,?)");
		// The time is taken when the SQL is built, as milliseconds since the epoch.
		setTimestamp(System.currentTimeMillis());
		setString(textData);
	}
}
