/*
 * Wraps one prepared statement and queues rows on it, binding each value by position with the
 * setter that its column definition selects. A count of queued rows lets executeBatch skip an
 * empty batch and lets callers total the pending rows.
 */
package MITI.server.services.repository.impl.database.serialization;

import MITI.util.database.ColumnDef;
import MITI.util.database.DbUtil;
import MITI.util.database.MIRConnection;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class BatchStatement {
	private PreparedStatement stmt;
	private int count;
	private ColumnDef[] columns;
	
	public BatchStatement(MIRConnection con, String sql, ColumnDef[] column) throws SQLException {
		this.stmt = con.prepareStatement(sql);
		this.columns = column;
	}
	public void close() {
		DbUtil.close(stmt);
	}

	public void executeBatch() throws SQLException {
		if (count>0) {
			// Clearing the batch and resetting the count after execution keeps these rows from
			// being sent again on the next call.
			stmt.executeBatch();
			stmt.clearBatch();
			count = 0;
		}
	}

	public int getBatchCount() {
		return count;
	}
	
	public void addBatch(Object... data) throws SQLException {
		count++;
		int ix = 1;
		for (Object o: data) {
			// Value i is bound to column i, so the values must follow the column order; a null
			// value uses setNull with that column's SQL type.
			ColumnDef col = columns[ix -1];
			if (o==null) {
				stmt.setNull(ix++, col.getSqlType());
			} else if (col.getType() == ColumnDef.ColumnType.INT) {
				stmt.setInt(ix++, (Integer)o);
			} else if (col.getType() == ColumnDef.ColumnType.STRING) {
				stmt.setString(ix++, (String) o);
			} else if (col.getType() == ColumnDef.ColumnType.BYTES) {
				stmt.setBytes(ix++, (byte[]) o);
			} else if (col.getType() == ColumnDef.ColumnType.FILE) {
				stmt.setBinaryStream(ix++, (InputStream)o);
			}
		}
		stmt.addBatch();
	}
}
