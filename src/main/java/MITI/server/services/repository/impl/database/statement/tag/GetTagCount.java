/*
 * Counts the tag_model_object rows that link one model object to tags of one type. The single
 * COUNT(*) value is read as an int and exposed through getResult.
 */
package MITI.server.services.repository.impl.database.statement.tag;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;

public class GetTagCount extends Query<Integer> {
	private ObjectIdentifier objId;
	private int type;
	
	public GetTagCount(ObjectIdentifier objId, int type) {
		this.objId = objId;
		this.type = type;
	}
	
	public int getResult() {
		// Falls back to 0 when no result row is held.
		return results.isEmpty() ? 0 : results.get(0);
	}
	
	private static RowDef ROW = new RowDef(ColumnDef.INT);
	protected RowDef getRowDefinition() {
		return ROW;
	}
	
	protected Integer processRow(Row row) throws SQLException {
		return row.getInt(0);
	}

	protected void buildSql() throws SQLException {
		String sql =
			"SELECT COUNT(*) FROM tag_model_object o " +
			"WHERE o.model_id=? AND o.object_id=? AND o.tag_type=?";
		
		// Parameters bind in call order, so model id, object id and type must follow the three
		// placeholders. setSql may be called after the bindings.
		setInt(objId.getModelId());
		setInt(objId.getObjectId());
		setInt(type);
		setSql(sql);
	}
}
