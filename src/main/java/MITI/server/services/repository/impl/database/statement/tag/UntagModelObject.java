/*
 * Removes tag_model_object links for one tag. The removal covers either a single object or, when
 * no object is given, all objects.
 */
package MITI.server.services.repository.impl.database.statement.tag;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.Tag;
import MITI.util.database.Update;

import java.sql.SQLException;

public class UntagModelObject extends Update {
	private Tag tag;
	private ObjectIdentifier objId;
	
	public UntagModelObject(Tag tag, ObjectIdentifier objId) {
		this.tag = tag;
		this.objId = objId;
	}
	
	protected void buildSql() throws SQLException {
		String sql = "DELETE FROM tag_model_object WHERE tag_id=? AND tag_type=?";
		
		setInt(tag.getId());
		setInt(tag.getType());
		
		// A null objId leaves only the tag filters in place, so the tag is deleted from every
		// model object.
		if (objId != null) {
			sql += " AND model_id=? AND object_id=?";
			
			setInt(objId.getModelId());
			setInt(objId.getObjectId());
		}
		
		setSql(sql);
	}
}
