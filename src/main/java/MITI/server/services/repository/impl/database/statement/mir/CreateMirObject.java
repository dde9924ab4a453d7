/*
 * Inserts one mir_meta_class row that gives an object its type and its name.
 */
package MITI.server.services.repository.impl.database.statement.mir;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.Update;

import java.sql.SQLException;

/**
 * 
 * Creates a mirObject based on the given objId,objType, name.
 *
 */
public class CreateMirObject extends Update {
	
	private ObjectIdentifier objId;
	private int objType;
	private String name;

	public CreateMirObject(ObjectIdentifier objId, int objType, String name) {
		this.objId = objId;
		this.objType = objType;
		this.name = name;
	}

	@Override
	public void buildSql() throws SQLException {
		setSql("INSERT INTO mir_meta_class(model_id, class_id, class_definition_id, entity_type, object_name) VALUES (?, ?, ?, ?, ?)");
		setInt(objId.getModelId());
		setInt(objId.getObjectId());
		// objType is bound twice, which fills class_definition_id and entity_type with the same
		// value.
		setInt(objType);
		setInt(objType);
		setString(name);
	}

}
