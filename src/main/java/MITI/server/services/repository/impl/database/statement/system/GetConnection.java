/*
 * Builds a single-row lookup of one entity of system type 4, found by its model and object ids.
 * The row holds the entity's ids and name, the values of its system type 10 and 6 attributes
 * converted with util.toInteger, its raw system type 9 value, and a flag column. The flag is 1
 * when the entity is the source of at least one relationship and NULL otherwise, because the
 * scalar subquery then finds no row. Decoding of the rows is left to QueryConnections.
 */
package MITI.server.services.repository.impl.database.statement.system;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.QueryConnections;

import java.sql.SQLException;

public class GetConnection extends QueryConnections {
	
	private ObjectIdentifier objId;
	
	public GetConnection(ObjectIdentifier objId) {
		this.objId = objId;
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
				.append("\tWHERE e.model_id=? AND e.object_id=? AND e.system_type=")
				.append(4)
				.toString();
		
		// The binds follow the placeholder order, model id then object id, matching e.model_id=?
		// AND e.object_id=?.
		setInt(objId.getModelId());
		setInt(objId.getObjectId());
		
		setSql(sql);
	}

}
