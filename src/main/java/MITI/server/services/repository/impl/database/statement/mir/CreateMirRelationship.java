/*
 * Inserts one mir_meta_association row that links a parent object to a child through a meta link,
 * recording both identifiers, the link id and an aggregation flag.
 */
package MITI.server.services.repository.impl.database.statement.mir;

import MITI.sdk.MIRMetaLink;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.Insert;

import java.sql.SQLException;

/**
 * 
 * Creates a mirRelationship linking the given objIds with the given linkType.
 *
 */
public class CreateMirRelationship extends Insert {

	private ObjectIdentifier parentId;
	private MIRMetaLink link;
	private ObjectIdentifier childId;

	public CreateMirRelationship(ObjectIdentifier parentId, MIRMetaLink link, ObjectIdentifier childId) {
		super(true);
		this.parentId = parentId;
		this.link = link;
		this.childId = childId;
	}

	@Override
	public void buildSql() throws SQLException {
		// Values are bound in the order of the column list: parent model and class ids, link id,
		// child model and class ids, then the flag.
		setSql("INSERT INTO mir_meta_association(from_model_id, from_class_id, association_definition_id, to_model_id, to_class_id, is_aggregation) VALUES (?,?,?,?,?,?)");
		setInt(parentId.getModelId());
		setInt(parentId.getObjectId());
		setInt(link.getID());
		setInt(childId.getModelId());
		setInt(childId.getObjectId());
		// link type 3 marks an aggregation
		setInt(link.getType() == 3 ? 1 : 0);
	}

}
