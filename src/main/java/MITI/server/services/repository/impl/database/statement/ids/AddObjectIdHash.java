/*
 * Inserts one object_hash row that ties an object's model id and object id to the bytes of a hash.
 */
package MITI.server.services.repository.impl.database.statement.ids;

import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.Insert;

import java.sql.SQLException;

public class AddObjectIdHash extends Insert {

	private ObjectIdentifier objId;
	private HashId hashId;

	public AddObjectIdHash(ObjectIdentifier objId, HashId hashId) {
		super(true);
		this.objId = objId;
		this.hashId = hashId;
	}

	@Override
	protected void buildSql() throws SQLException {
		setSql("INSERT INTO object_hash (model_id, object_id, hash_id) VALUES (?, ?, ?)");
		// Values are bound in the order of the column list: model id, object id, then the raw hash
		// bytes.
		setInt(objId.getModelId());
		setInt(objId.getObjectId());
		setBytes(hashId.getHash());
	}

}
