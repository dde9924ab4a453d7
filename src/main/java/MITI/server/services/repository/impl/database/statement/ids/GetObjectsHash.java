/*
 * Fetches the stored hashes for a batch of objects by joining an inline table of their identifiers
 * against object_hash, and pairs each object with its hash as a ContentIdentifier.
 */
package MITI.server.services.repository.impl.database.statement.ids;

import MITI.server.services.common.ids.ContentIdentifier;
import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.Collection;

public class GetObjectsHash extends Query<ContentIdentifier> {

	private ObjectIdentifier[] objIds;

	public GetObjectsHash(ObjectIdentifier... objIds) {
		this.objIds = objIds;
	}

	/**
	 * Holds one entry per matching object_hash row, so an object with several rows appears several
	 * times and an object with none is absent.
	 */
	public Collection<ContentIdentifier> getResults() {
		return results;
	}

	private static RowDef ROW = new RowDef(ColumnDef.INT, ColumnDef.INT, ColumnDef.BYTES);

	@Override
	protected RowDef getRowDefinition() {
		return ROW;
	}

	@Override
	protected ContentIdentifier processRow(Row row) throws SQLException {
		ObjectIdentifier identifier = new ObjectIdentifier(row.getInt(0), row.getInt(1));
		// Each hash is labelled TECHNICAL_PATH, whatever kind of hash the stored row holds.
		HashId id = new HashId(HashId.HashType.TECHNICAL_PATH, row.getBytes(2));
		return new ContentIdentifier(identifier, id);
	}

	@Override
	protected void buildSql() throws SQLException {
		// objIdTable builds the derived table aliased o from objIds, and no placeholders are bound
		// by this method.
		String sql = "SELECT h.model_id, h.object_id, h.hash_id FROM " + objIdTable("o", objIds) +
					" INNER JOIN object_hash h ON (h.model_id=o.model_id AND h.object_id=o.object_id)";
		setSql(sql);
	}

}
