/*
 * Deletes mir_meta_association rows, matching on the link id and on whichever of parent and child
 * is given. A null parent or child widens the match, and with both null every association of that
 * link definition is removed.
 */
package MITI.server.services.repository.impl.database.statement.mir;

import MITI.sdk.MIRMetaLink;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.Update;

import java.sql.SQLException;

/**
 * 
 * Deletes a mirRelationship linking the given objIds with the given linkType.
 *
 */
public class DeleteMirRelationship extends Update {

	private ObjectIdentifier parentId;
	private MIRMetaLink link;
	private ObjectIdentifier childId;

	public DeleteMirRelationship(ObjectIdentifier parentId, MIRMetaLink link, ObjectIdentifier childId) {
		this.parentId = parentId;
		this.link = link;
		this.childId = childId;
	}

	@Override
	public void buildSql() throws SQLException {
		String sql = "DELETE FROM mir_meta_association WHERE ";
		// link is used on every path, so it must not be null; this branch matches the
		// is_aggregation flag that CreateMirRelationship writes and ignores link.getID().
		if (parentId == null && link.getType() == 3 && childId != null) {
			// special case to remove ALL parent aggregations for child
			sql = sql + " to_model_id=? AND to_class_id=? AND is_aggregation=1";
			setInt(childId.getModelId());
			setInt(childId.getObjectId());
		} else {
			// The link id is bound first, and each optional condition binds its values right after
			// adding its placeholders, which keeps the parameters aligned with the text.
			sql = sql + " association_definition_id=?";
			setInt(link.getID());
			if (parentId != null) {
				sql = sql + " AND from_model_id=? AND from_class_id=?";
				setInt(parentId.getModelId());
				setInt(parentId.getObjectId());
			}
			if (childId != null) {
				sql = sql + " AND to_model_id=? AND to_class_id=?";
				setInt(childId.getModelId());
				setInt(childId.getObjectId());
			}
		}
		setSql(sql);
	}

}
