/*
 * Tells whether a given user has put a tag of a given type on one model object. It counts matching
 * link rows and tests whether the count is above zero.
 */
package MITI.server.services.repository.impl.database.statement.tag.user;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;

public class IsUserTagged extends Query<Boolean> {
	private ObjectIdentifier objId;
	private int type;
	private int userId;

	public IsUserTagged(ObjectIdentifier objId, int type, int userId) {
		this.objId = objId;
		this.type = type;
		this.userId = userId;
	}
	
	/**
	 * No row at all is read as false.
	 */
	public boolean getResult() { return results.isEmpty() ? false : results.get(0); }
	
	private static RowDef ROW = new RowDef(ColumnDef.INT); // count

	@Override
	protected RowDef getRowDefinition() {
		return ROW;
	}

	@Override
	protected Boolean processRow(Row row) throws SQLException {
		return row.getInt(0) > 0;
	}

	@Override
	protected void buildSql() throws SQLException {
		String sql = "SELECT COUNT(*) "
			+ "FROM tag_model_object o "
			+ "INNER JOIN user_tag t ON (t.tag_id=o.tag_id AND t.tag_type=o.tag_type)  "
			+ "WHERE o.model_id=? AND o.object_id=? AND o.tag_type=? AND t.user_id=?";
		setSql(sql);
		// The four values follow the ? marks in order: model id, object id, tag type, user id.
		setInt(objId.getModelId());
		setInt(objId.getObjectId());
		setInt(type);
		setInt(userId);
	}
}
