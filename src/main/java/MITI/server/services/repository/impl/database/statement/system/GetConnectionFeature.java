/*
 * Finds the destination of a system type 0 relationship that leaves the given source object,
 * keeping only destinations whose system type 6 attribute compares equal, through util.compare, to
 * the serialized hash id. Each row becomes an ObjectIdentifier built from the destination model
 * and object ids in its first two columns.
 */
package MITI.server.services.repository.impl.database.statement.system;

import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;

public class GetConnectionFeature extends Query<ObjectIdentifier> {
	
	private ObjectIdentifier connectionId;
	private HashId hashId;
	
	public GetConnectionFeature(ObjectIdentifier connectionId, HashId hashId){
		this.connectionId = connectionId;
		this.hashId = hashId;
	}

	/**
	 * With several matching destinations only the first row is returned, in whatever order the
	 * database yields it because the SQL has no ORDER BY; with none, null.
	 */
	public ObjectIdentifier getResult() {
		return !results.isEmpty() ? results.get(0) : null;
	}

	/**
	 * Two INT columns are declared, and processRow reads indexes 0 and 1 as the destination model
	 * and object ids.
	 */
	private static final RowDef ROW = new RowDef(new ColumnDef[] { ColumnDef.INT, ColumnDef.INT });
	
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
		String sql = 
				"SELECT r.dst_model_id, r.dst_object_id, (SELECT a.val FROM attribute a WHERE a.model_id=r.dst_model_id AND a.object_id=r.dst_object_id AND a.system_type="
				+ 6
				+ ")" 
				+ "\tFROM relationship r"
				+ "\t\tINNER JOIN attribute a ON (a.model_id=r.dst_model_id AND a.object_id=r.dst_object_id AND a.system_type="
				+ 6
				+ ")"
				+ "\tWHERE r.src_model_id=? AND r.src_object_id=? AND r.system_type=" 
				+ 0
				+ " AND util.compare(a.val,?)=0";
		setInt(connectionId.getModelId());
		setInt(connectionId.getObjectId());
		// Third bind, after the source model and object ids, fills the util.compare(a.val,?)
		// placeholder with the hash's serialized text.
		setString(hashId.serialize());
		setSql(sql);
	}

}
