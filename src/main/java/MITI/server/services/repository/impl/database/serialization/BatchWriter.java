/*
 * Keeps every batch statement it creates so they can be executed and closed together. flush(false)
 * executes them only once the pending rows of all statements together reach 5000, e.g. 3000 plus
 * 2000.
 */
package MITI.server.services.repository.impl.database.serialization;

import MITI.util.database.ColumnDef;
import MITI.util.database.MIRConnection;

import java.sql.SQLException;
import java.util.ArrayList;

public abstract class BatchWriter {
	private ArrayList<BatchStatement> stmts = new ArrayList<>();
	
	private static final int BATCH_SIZE = 5000;
	
	protected BatchStatement createBatchStatement(MIRConnection con, String sql, ColumnDef... column) throws SQLException {
		BatchStatement stmt = new BatchStatement(con, sql, column);
		stmts.add(stmt);
		return stmt;
	}
	
	protected final void close() {
		for(BatchStatement stmt: stmts) {
			stmt.close();
		}
	}

	protected final boolean flush(boolean force) throws SQLException {
		// Returns whether the statements were executed, which is always true when force is set.
		boolean ok = force || getBatchCount()>=BATCH_SIZE; 
		if (ok) {
			for(BatchStatement stmt: stmts) {
				stmt.executeBatch();
			}
		}
		return ok;
	}
	private int getBatchCount() {
		int ret = 0;
		for(BatchStatement stmt: stmts) {
			ret += stmt.getBatchCount();
		}
		return ret;
	}
}
