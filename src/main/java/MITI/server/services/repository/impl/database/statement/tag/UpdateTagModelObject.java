/*
 * Changes the status on an existing tag_model_object link between one tag and one model object. A
 * missing link is left absent rather than created.
 */
package MITI.server.services.repository.impl.database.statement.tag;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.Tag;
import MITI.server.services.common.tag.TagStatus;
import MITI.util.database.Update;

import java.sql.SQLException;

public class UpdateTagModelObject extends Update {
	private Tag tag;
	private ObjectIdentifier objId;
	private TagStatus status;
	
	public UpdateTagModelObject(Tag tag, ObjectIdentifier objId, TagStatus status) {
		this.tag = tag;
		this.objId = objId;
		this.status = status;
	}
	
	protected void buildSql() throws SQLException {
		String sql = "UPDATE tag_model_object SET status=? WHERE model_id=? AND object_id=? AND tag_id=? AND tag_type=?";
		// The status ordinal binds the SET placeholder, followed by model id, object id, tag id
		// and tag type in WHERE order.
		setInt(status.ordinal());
		setInt(objId.getModelId());
		setInt(objId.getObjectId());
		setInt(tag.getId());
		setInt(tag.getType());
		setSql(sql);
	}
}
