/*
 * Inserts one mir_meta_attribute row that stores a string value for an attribute type on an object
 * of a given class type.
 */
package MITI.server.services.repository.impl.database.statement.mir;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.Update;

import java.sql.SQLException;

/**
 * 
 * Creates a mirAttribute associated with the given mirObject.
 *
 */
public class CreateMirAttribute extends Update {
	
	private ObjectIdentifier objId;
	private int objType;
	private int attType;
	private String value;

	public CreateMirAttribute(ObjectIdentifier objId, int objType, int attType, String value) {
		this.objId = objId;
		this.objType = objType;
		this.attType = attType;
		this.value = value;
	}

	@Override
	public void buildSql() throws SQLException {
		// The binding order differs from the constructor's argument order: attType fills
		// attribute_definition_id before objType fills class_definition_id, so both calls must
		// stay in this order.
		setSql("INSERT INTO mir_meta_attribute(model_id, class_id, attribute_definition_id, class_definition_id, val) VALUES (?,?,?,?,?)");
		setInt(objId.getModelId());
		setInt(objId.getObjectId());
		setInt(attType);
		setInt(objType);
		setString(value);
	}

}
