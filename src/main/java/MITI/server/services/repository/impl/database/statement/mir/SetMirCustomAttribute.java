package MITI.server.services.repository.impl.database.statement.mir;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.Upsert;

import java.sql.SQLException;

/**
 * <pre>
 * Insert/updates a value for a udp on a given object id.
 * </pre>
 */
public class SetMirCustomAttribute extends Upsert {

	/** Object id. */
	private ObjectIdentifier objId;
	/** Object type. */
	private int objType;
	/** UDP to update. */
	private int udpId;
	/** Value to set. */
	private String value;

	/**
	 * Create query.
	 * 
	 * @param objId Object id.
	 * @param objType Object type.
	 * @param udpId UDP to update.
	 * @param value Value to set.
	 */
	public SetMirCustomAttribute(ObjectIdentifier objId, int objType, int udpId, String value) {

		this.objId = objId;
		this.objType = objType;
		this.udpId = udpId;
		this.value = value;
	}

	/**
	 * Tried first by the upsert; the insert runs when the update touches no row.
	 */
	@Override
	public void buildUpdateSql() throws SQLException {
		setSql("UPDATE mir_custom_attribute SET val=? WHERE model_id=? AND class_id=? AND udp_id=?");
		setString(value);
		setInt(objId.getModelId());
		setInt(objId.getObjectId());
		setInt(udpId);
	}

	@Override
	public void buildInsertSql() throws SQLException {
		// Copies the id and name from custom_attribute; if udpId does not exist there, nothing is
		// inserted.
		setSql("INSERT INTO mir_custom_attribute(model_id, class_id, udp_id, udp_name, class_definition_id, val) SELECT ?, ?, id, name, ?, ? FROM custom_attribute WHERE id=?");
		setInt(objId.getModelId());
		setInt(objId.getObjectId());
		// objType fills class_definition_id on insert only; updates leave it unchanged.
		setInt(objType);
		setString(value);
		setInt(udpId);
	}

}
