package MITI.server.services.repository.impl.database.statement.mir;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.Update;

import java.sql.SQLException;

/**
 * <pre>
 * Renames an existing obj.
 * </pre>
 */
public class SetMirObjectName extends Update {

	/** Object id. */
	private ObjectIdentifier objId = null;
	/** New object name. */
	private String name = null;

	/**
	 * Create query.
	 * 
	 * @param objId Object id.
	 * @param name New object name.
	 */
	public SetMirObjectName(ObjectIdentifier objId, String name) {

		this.objId = objId;
		this.name = name;
	}

	/**
	 * Changes the name only; an unknown id updates no row.
	 */
	@Override
	protected void buildSql() throws SQLException {
		setSql("UPDATE mir_meta_class SET object_name=? WHERE model_id=? AND class_id=?");
		setString(name);
		setInt(objId.getModelId());
		setInt(objId.getObjectId());
	}
	
}
