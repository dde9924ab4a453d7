/*
 * Lists the tags of one type attached to a model object. Each match comes back as a pair of tag id
 * and stored status from tag_model_object, and callers read the list through getResults.
 */
package MITI.server.services.repository.impl.database.statement.tag;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.Pair;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.Collection;

public class GetTagIds extends Query<Pair<Integer, Integer>> {
	private ObjectIdentifier objId;
	private int tagType;
	
	public GetTagIds(ObjectIdentifier objId, int tagType) {
		this.objId = objId;
		this.tagType = tagType;
	}
	
	public Collection<Pair<Integer, Integer>> getResults() {
		return results;
	}
	
	private static final RowDef ROW = new RowDef(ColumnDef.INT, ColumnDef.INT);
	protected RowDef getRowDefinition() {
		return ROW;
	}	
	
	protected Pair<Integer, Integer> processRow(Row row) throws SQLException {
		// The first element of the pair is tag_id. The second is the raw status number as stored,
		// not converted back to a TagStatus.
		return new Pair<Integer, Integer>(row.getInt(0), row.getInt(1));
	}
	
	protected void buildSql() throws SQLException {
		String sql = "SELECT t.tag_id, t.status FROM tag_model_object t WHERE t.model_id=? AND t.object_id=? AND t.tag_type=?";
		// The binding order model id, object id, tag type mirrors the placeholders in the WHERE
		// clause.
		setInt(objId.getModelId());
		setInt(objId.getObjectId());
		setInt(tagType);
		
		setSql(sql);
	}
}
