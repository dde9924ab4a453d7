/*
 * Counts the user tags linked to one model object, optionally only those whose type is in a given
 * list. The single count row is read back through getResult, which gives 0 if there is not exactly
 * one row.
 */
package MITI.server.services.repository.impl.database.statement.tag.user;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;

public class CountUserTags extends Query<Integer> {
	private ObjectIdentifier objId;
	private int[] types;
	
	public CountUserTags(ObjectIdentifier objId, int[] types) {
		this.objId = objId;
		this.types = types;
	}
	
	public int getResult() { return results.size() == 1 ? results.get(0) : 0; }
	
	private static final RowDef ROW = new RowDef(ColumnDef.INT); // count

	@Override
	protected RowDef getRowDefinition() {
		return ROW;
	}

	@Override
	protected Integer processRow(Row row) throws SQLException {
		return row.getInt(0);
	}

	@Override
	public void buildSql() throws SQLException {
		String sql = "SELECT COUNT(*)\tFROM tag_model_object o\t\tINNER JOIN user_tag t ON (t.tag_id=o.tag_id AND t.tag_type=o.tag_type)\tWHERE o.model_id=? AND o.object_id=?";
		// Model id, then object id, matching the two ? marks in the base text.
		setInt(objId.getModelId());
		setInt(objId.getObjectId());
		// A null types array counts tags of every type.
		if (types != null) {
			sql += " AND " + inList("o.tag_type", types);
		}
		setSql(sql);
	}
}
