/*
 * Sets the object_id counter of one model_info row, either to a given object id or to the largest
 * entity object id of the model.
 */
package MITI.server.services.repository.impl.database.statement.repository;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.Update;

import java.sql.SQLException;

public class UpdateModelInfoCounter extends Update {

	private ObjectIdentifier modelId;
	private ObjectIdentifier objId;
	
	public UpdateModelInfoCounter(ObjectIdentifier modelId, ObjectIdentifier objId) {
		this.modelId = modelId;
		this.objId = objId;
	}

	public void buildSql() throws SQLException {
		String sql = "UPDATE model_info SET object_id=";
		if(objId != null) {
			sql += "?";
			setInt(objId.getObjectId());
		} else {
			// MAX over no matching entities yields NULL, which is stored as is.
			sql += "(SELECT MAX(e.object_id) FROM entity e WHERE e.model_id=?)";
			setInt(modelId.getModelId());
		}
		sql += " WHERE model_id=?";
		// This bind follows the first so values match the placeholder order.
		setInt(modelId.getModelId());
		
		setSql(sql);
	}	
}
