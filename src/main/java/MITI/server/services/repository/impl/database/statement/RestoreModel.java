/*
 * Loads the cached model bytes for one model id from model_cache.
 */
package MITI.server.services.repository.impl.database.statement;

import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;

public class RestoreModel extends Query<byte[]> {
	private int modelId;

	public RestoreModel(int id) {
		modelId = id;
	}

	public byte[] getResult() {
		// Returns null both when no row matches and when more than one does.
		if (results.size() == 1)
			return results.get(0);
		else
			return null;
	}

	@Override
	protected byte[] processRow(Row r) throws SQLException {
		return r.getBytes(0);
	}

	/**
	 * A single bytes column; being static, it is shared by every instance.
	 */
	private static RowDef ROW = new RowDef(ColumnDef.BYTES);

	@Override
	protected RowDef getRowDefinition() {
		return ROW;
	}

	protected void buildSql() throws SQLException {
		setSql("SELECT model FROM model_cache WHERE model_id=?");
		setInt(modelId);
	}
}
