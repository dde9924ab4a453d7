/*
 * Maps a tag to objects inside a chosen set of models. The models from modelIds are joined through
 * mir_meta_association to content ids tagged in tag_content_object, and each tag row's hash is
 * then matched in object_hash of the same model to yield model and object ids.
 */
package MITI.server.services.repository.impl.database.statement.tag;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.Collection;

public class ListTaggedContextObjects extends Query<ObjectIdentifier> {
	private int tagId;
	private int tagType;
	private Collection<Integer> modelIds;
	
	public ListTaggedContextObjects(int tagId, int tagType, Collection<Integer> modelIds) {
		this.tagId = tagId;
		this.tagType = tagType;
		this.modelIds = modelIds;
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
		String sql =
			"SELECT h.model_id, h.object_id" +
			"\tFROM " + idTable("m", modelIds) +
			"\t\tINNER JOIN mir_meta_association c ON (c.to_model_id=-1 AND c.to_class_id=m.id AND c.association_definition_id=" + 395 + ")" +
			"\t\tINNER JOIN tag_content_object t ON (t.tag_id=? AND t.tag_type=? AND t.content_id=c.from_class_id)" +
			"\t\tINNER JOIN object_hash h ON (h.model_id=m.id AND h.hash_id=t.hash_id)";
		
		// These two bindings fill the placeholders in the tag_content_object join.
		setInt(tagId);
		setInt(tagType);
		setSql(sql);
	}
}
