package MITI.server.services.repository.impl.database.statement.editable;

import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.Update;

import java.sql.SQLException;

/**
 * This class creates a hash for a given model object
 */
public class CreateObjectHash extends Update {
    private ObjectIdentifier objId;
    private HashId hashId;

    /**
     * Constructor
     * @param objId -
     *          Identifier of the object to create the hash of.
     * @param hashId -
     *          Hash id of the object to create the hash of.
     */
    public CreateObjectHash(ObjectIdentifier objId, HashId hashId) {
        this.objId = objId;
        this.hashId = hashId;
    }

    /**
     * Build the SQL statement for hash creation.
     * @throws SQLException - if database error occurs
     */
    @Override
    public void buildSql() throws SQLException {
        // Inserts one row that maps the object to its hash bytes.
        setSql("INSERT INTO object_hash(model_id, object_id, hash_id) VALUES (?, ?, ?)");
        setInt(objId.getModelId());
        setInt(objId.getObjectId());
        setBytes(hashId.getHash());
    }
}
