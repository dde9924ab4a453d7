/*
 * Lists the entities of one model whose object_hash row holds the given hash, joining object_hash
 * to entity and handing the rows to ListEntities to map.
 */
package MITI.server.services.repository.impl.database.statement.ids;

import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListEntities;

import java.sql.SQLException;

public class GetEntityByHash extends ListEntities {

	private ObjectIdentifier modelId;
	private HashId hashId;

	public GetEntityByHash(ObjectIdentifier modelId, HashId hashId) {
		super(null);
		this.modelId = modelId;
		this.hashId = hashId;
	}

	@Override
	protected void buildSql() throws SQLException {
		// A business-path hash selects business_type as the third column and every other hash type
		// selects entity_type, so the row shape is the same either way.
		String sql = "SELECT e.model_id, e.object_id, e." + (hashId.getType() == HashId.HashType.BUSINESS_PATH ? "business_type" : "entity_type") + ", e.system_type, e.object_name" +
					"\tFROM object_hash o" +
						"\t\tINNER JOIN entity e ON (e.model_id=o.model_id AND e.object_id=o.object_id)" +
					"\tWHERE o.model_id=? AND o.hash_id=?";
		// Only the model part of modelId scopes the search; the two bound values match the two
		// placeholders in order.
		setInt(modelId.getModelId());
		setBytes(hashId.getHash());
		setSql(sql);
	}

}
