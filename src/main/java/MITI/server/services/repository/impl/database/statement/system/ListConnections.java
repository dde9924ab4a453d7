/*
 * Lists every entity of system type 4 in one model, with the same columns GetConnection reads for
 * a single entity. These are the ids and name, the system type 10 and 6 attributes as integers,
 * system type 9 as raw text, and a 1 or NULL flag telling whether the entity is the source of any
 * relationship.
 */
package MITI.server.services.repository.impl.database.statement.system;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.QueryConnections;

import java.sql.SQLException;

public class ListConnections extends QueryConnections {
	
	private ObjectIdentifier modelId;
	
	public ListConnections(ObjectIdentifier modelId) {
		this.modelId = modelId;
	}
	
	@Override
	protected void buildSql() throws SQLException {
		String sql = new StringBuilder()
				.append("SELECT e.model_id, e.object_id, e.object_name, ")
				.append("\t(SELECT util.toInteger(a.val) FROM attribute a WHERE a.model_id=e.model_id AND a.object_id=e.object_id AND a.system_type=")
				.append(10)
				.append("), ")
				.append("\t(SELECT util.toInteger(a.val) FROM attribute a WHERE a.model_id=e.model_id AND a.object_id=e.object_id AND a.system_type=")
				.append(6)
				.append("), ")
				.append("\t(SELECT a.val FROM attribute a WHERE a.model_id=e.model_id AND a.object_id=e.object_id AND a.system_type=")
				.append(9)
				.append("), ")
				.append("\t(SELECT 1 ")
				.append(getFromDual())
				.append(" WHERE EXISTS (SELECT * FROM relationship r WHERE r.src_model_id=e.model_id AND r.src_object_id=e.object_id))")
				.append("\tFROM entity e")
				.append("\tWHERE e.model_id=? AND e.system_type=")
				.append(4)
				.toString();
		
		// Only the model part of the identifier is bound, since the SQL has a single e.model_id
		// placeholder and its object id is not used.
		setInt(modelId.getModelId());
		
		setSql(sql);
	}

}
