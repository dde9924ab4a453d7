/*
 * Lists every model object directly tagged with a given tag id and type. Rows of tag_model_object
 * become ObjectIdentifier values of model id and object id.
 */
package MITI.server.services.repository.impl.database.statement.tag;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.Collection;

public class ListTaggedModelObjects extends Query<ObjectIdentifier> {
	private int tagId;
	private int tagType;
	
	public ListTaggedModelObjects(int tagId, int tagType) {
		this.tagId = tagId;
		this.tagType = tagType;
	}
	
	public Collection<ObjectIdentifier> getResults() {
		return results;
	}

	private static final RowDef ROW = new RowDef(ColumnDef.INT, ColumnDef.INT); 
	protected RowDef getRowDefinition() {
		return ROW;
	}	
	
	protected ObjectIdentifier processRow(Row row) throws SQLException {
		return new ObjectIdentifier(row.getInt(0), row.getInt(1));
	}
	
	protected void buildSql() throws SQLException {
		String sql = "SELECT t.model_id, t.object_id FROM tag_model_object t WHERE t.tag_id=? AND t.tag_type=?";
		
		// Unlike the context-object query, no model filter applies, so matches from every model
		// are returned. Binding follows placeholder order: tag id, then tag type.
		setInt(tagId);
		setInt(tagType);
		setSql(sql);
	}
}
