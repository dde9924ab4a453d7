package MITI.server.services.repository.impl.database.statement.editable;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.Update;

import java.sql.SQLException;

/**
 * This class renames an editable model object.
 */
public class SetObjectName extends Update {
    private ObjectIdentifier objId = null;
    private String name = null;

    /**
     * Constructor
     * @param objId -
     *          Identifier of the model object to rename.
     * @param name -
     *          The new name.
     */
    public SetObjectName(ObjectIdentifier objId, String name) {
        this.objId = objId;
        this.name = name;
    }

    @Override
    public void buildSql() throws SQLException {
        // Model id and object id together pick the row. When no entity matches, no row is changed
        // and nothing is reported here.
        setSql("UPDATE entity SET object_name=? WHERE model_id=? AND object_id=?");
        setString(name);
        setInt(objId.getModelId());
        setInt(objId.getObjectId());
    }
}
