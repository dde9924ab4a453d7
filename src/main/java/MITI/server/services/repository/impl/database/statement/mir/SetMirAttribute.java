package MITI.server.services.repository.impl.database.statement.mir;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.Update;

import java.sql.SQLException;

/**
 * <pre>
 * Updates a generic attribute for a given object id.
 * </pre>
 */
public class SetMirAttribute extends Update {

	/** Object id. */
	private ObjectIdentifier objId = null;
	/** Type to update. */
	private int type;
	/** Value to set. */
	private String value = null;

	/**
	 * Create query. 
	 * @param objId Object id.
	 * @param type Type to update.
	 * @param value Value to set.
	 */
	public SetMirAttribute(ObjectIdentifier objId, int type, String value) {

		this.objId = objId;
		this.type = type;
		this.value = value;
	}

	/**
	 * Updates only an existing row; if the object has no value for this attribute nothing changes.
	 */
	@Override
	protected void buildSql() throws SQLException {
		// Placeholder order is value first, then keys, and the setters follow it.
		setSql("UPDATE mir_meta_attribute SET val=? WHERE model_id=? AND class_id=? AND attribute_definition_id=?");
		setString(value);
		setInt(objId.getModelId());
		setInt(objId.getObjectId());
		setInt(type);
	}
	
}
