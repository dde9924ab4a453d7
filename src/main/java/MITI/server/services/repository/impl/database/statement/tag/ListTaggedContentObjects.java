/*
 * Finds every content object carrying a given tag id and type in tag_content_object. Each row
 * becomes a ContentIdentifier built from the content id and the stored hash bytes.
 */
package MITI.server.services.repository.impl.database.statement.tag;

import MITI.server.services.common.ids.ContentIdentifier;
import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.Repository;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.Collection;

public class ListTaggedContentObjects extends Query<ContentIdentifier> {
	private int tagId;
	private int tagType;
	
	public ListTaggedContentObjects(int tagId, int tagType) {
		this.tagId = tagId;
		this.tagType = tagType;
	}
	
	public Collection<ContentIdentifier> getResults() {
		return results;
	}

	private static final RowDef ROW = new RowDef(ColumnDef.INT, ColumnDef.BYTES); 
	protected RowDef getRowDefinition() {
		return ROW;
	}	
	
	/**
	 * Every result is placed in the model of Repository.ROOT, whatever the row holds. Column 0
	 * becomes the object id, and column 1's bytes are wrapped as a NATIVE_ID hash.
	 */
	protected ContentIdentifier processRow(Row row) throws SQLException {
		return new ContentIdentifier(
			new ObjectIdentifier(Repository.ROOT.getModelId(), row.getInt(0)), 
			new HashId(HashId.HashType.NATIVE_ID, row.getBytes(1)));
	}
	
	protected void buildSql() throws SQLException {
		String sql = "SELECT t.content_id, t.hash_id FROM tag_content_object t WHERE t.tag_id=? AND t.tag_type=?";
		
		// Tag id binds first and tag type second, matching the placeholder order.
		setInt(tagId);
		setInt(tagType);
		setSql(sql);
	}
}
