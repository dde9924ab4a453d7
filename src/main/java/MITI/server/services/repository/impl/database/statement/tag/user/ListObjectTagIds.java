/*
 * Lists the ids of the tags linked to one model object, optionally only those of given types. It
 * reads tag_model_object alone, so label tags and user tags alike are returned.
 */
package MITI.server.services.repository.impl.database.statement.tag.user;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.Collection;

public class ListObjectTagIds extends Query<Integer> {
	private ObjectIdentifier objId;
	private int[] types;
	
	public ListObjectTagIds(ObjectIdentifier objId, int[] types) {
		this.objId = objId;
		this.types = types;
	}

	public Collection<Integer> getResults() { return results; }
	
	private static RowDef ROW = new RowDef(ColumnDef.INT); 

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
		String sql = "SELECT o.tag_id FROM tag_model_object o WHERE o.model_id=? AND o.object_id=?";
		setInt(objId.getModelId());
		setInt(objId.getObjectId());
		// A null types array returns ids of every type. Only the id is selected, so the type of
		// each id is not reported.
		if (types != null) {
			sql += " AND " + inList("o.tag_type", types);
		}
		setSql(sql);
	}
}
