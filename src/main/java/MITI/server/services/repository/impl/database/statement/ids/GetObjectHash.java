/*
 * Fetches one hash of a requested type for an object and wraps the single bytes column of each row
 * in a HashId of that type.
 */
package MITI.server.services.repository.impl.database.statement.ids;

import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;

public class GetObjectHash extends Query<HashId> {

	private ObjectIdentifier objId;
	private HashId.HashType type;

	public GetObjectHash(ObjectIdentifier objId, HashId.HashType type) {
		this.objId = objId;
		this.type = type;
	}

	/**
	 * Returns the first hash found, or null when the query returned no row.
	 */
	public HashId getResult() {
		if (!results.isEmpty()) {
			return results.get(0);
		}
		return null;
	}

	private static RowDef ROW = new RowDef(ColumnDef.BYTES);

	@Override
	protected RowDef getRowDefinition() {
		return ROW;
	}

	@Override
	protected HashId processRow(Row row) throws SQLException {
		return new HashId(type, row.getBytes(0));
	}

	@Override
	protected void buildSql() throws SQLException {
		String sql = "SELECT ";
		// For OBJECT_ID the bytes come from util.toBytes applied to the entity's object_id; every
		// other type reads hash_id from object_hash, filtered only by model and object id.
		switch (type) {
			case OBJECT_ID:
				sql = sql + "util.toBytes(object_id) FROM entity WHERE ";
				break;
			default:
				sql = sql + "hash_id FROM object_hash WHERE ";
				break;
		}
		// Both branches end in this WHERE clause, which is bound as model id and then object id.
		sql = sql + "model_id=? AND object_id=?";
		setInt(objId.getModelId());
		setInt(objId.getObjectId());
		setSql(sql);
	}

}
