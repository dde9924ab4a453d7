/*
 * Counts a user's tags of one type. For most types, each tag is counted once per object it is
 * linked to, either through the content links or through the model object links limited to the
 * given models.
 */
package MITI.server.services.repository.impl.database.statement.tag.user;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.Collection;

public class CountAllUserTags extends Query<Integer> {
	private ObjectIdentifier userId;
	private int type;
	private Collection<Integer> modelIds;

	public CountAllUserTags(ObjectIdentifier userId, int type, Collection<Integer> modelIds) {
		this.userId = userId;
		this.type = type;
		this.modelIds = modelIds;
	}
	
	/**
	 * Yields 0 unless exactly one row came back.
	 */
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
		String sql = "SELECT COUNT(t.tag_id) FROM user_tag t";
		// these tag types are counted without joining to the tagged objects
		if (type != -10 && type != -11 && type != -14 && type != -12 && type != -13 && type != -15) {
			// With modelIds null, the count goes through tag_content_object. Otherwise it goes
			// through tag_model_object joined to the id table built from modelIds, so a tag on
			// three objects in those models counts three.
			if (modelIds == null) {
				sql += "\tINNER JOIN tag_content_object o ON (o.tag_id=t.tag_id AND o.tag_type=t.tag_type)";
			}
			else {
				sql += "\tINNER JOIN tag_model_object o ON (o.tag_id=t.tag_id AND o.tag_type=t.tag_type) "
					+ "INNER JOIN " + idTable("m", modelIds) + " ON (m.id=o.model_id)";
			}
		}
		sql += "\tWHERE t.tag_type=? AND t.user_id=?";
		setInt(type);
		setInt(userId.getObjectId());
		setSql(sql);
	}
}
