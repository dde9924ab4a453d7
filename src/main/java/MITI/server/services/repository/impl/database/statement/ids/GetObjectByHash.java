/*
 * Finds which object in a model holds a given hash in object_hash, and maps each returned model id
 * and object id pair to an ObjectIdentifier.
 */
package MITI.server.services.repository.impl.database.statement.ids;

import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;

public class GetObjectByHash extends Query<ObjectIdentifier> {

	private ObjectIdentifier modelId;
	private HashId hashId;

	public GetObjectByHash(ObjectIdentifier modelId, HashId hashId) {
		this.modelId = modelId;
		this.hashId = hashId;
	}

	/**
	 * Returns the first matching identifier, or null when no object in the model holds the hash;
	 * any further matching rows are ignored.
	 */
	public ObjectIdentifier getResult() {
		if (!results.isEmpty()) {
			return results.get(0);
		}
		return null;
	}

	/**
	 * Two integer columns, which processRow reads by position as model id, then object id.
	 */
	private static RowDef ROW = new RowDef(ColumnDef.INT, ColumnDef.INT);

	@Override
	protected RowDef getRowDefinition() {
		return ROW;
	}

	@Override
	protected ObjectIdentifier processRow(Row row) throws SQLException {
		return new ObjectIdentifier(row.getInt(0), row.getInt(1));
	}

	@Override
	protected void buildSql() throws SQLException {
		String sql = "SELECT model_id, object_id FROM object_hash WHERE model_id=? AND hash_id=?";
		// Only the model part of modelId is bound, so the lookup covers every object in that
		// model.
		setInt(modelId.getModelId());
		setBytes(hashId.getHash());
		setSql(sql);
	}

}
