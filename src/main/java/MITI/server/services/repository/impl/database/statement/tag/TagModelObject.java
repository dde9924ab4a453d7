/*
 * Inserts a tag_model_object row that links a tag to one model object with a status. The five
 * bindings follow the order of the column list.
 */
package MITI.server.services.repository.impl.database.statement.tag;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.Tag;
import MITI.server.services.common.tag.TagStatus;
import MITI.util.database.Insert;

import java.sql.SQLException;

public class TagModelObject extends Insert {
	private Tag tag;
	private ObjectIdentifier objId;
	private TagStatus status;
	
	public TagModelObject(Tag tag, ObjectIdentifier objId, TagStatus status) {
		super(true);
		this.tag = tag;
		this.objId = objId;
		this.status = status;
	}
	
	protected void buildSql() throws SQLException {
		String sql = 
			"INSERT INTO tag_model_object(model_id, object_id, tag_id, tag_type, status)" +
			" VALUES (?, ?, ?, ?, ?)";
		
		setInt(objId.getModelId());
		setInt(objId.getObjectId());
		setInt(tag.getId());
		setInt(tag.getType());
		// Status is persisted as its ordinal, so the TagStatus constants must keep their order for
		// stored rows to read back correctly.
		setInt(status.ordinal());
		setSql(sql);
	}
}
