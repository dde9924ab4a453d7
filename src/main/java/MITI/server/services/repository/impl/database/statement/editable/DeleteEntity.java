package MITI.server.services.repository.impl.database.statement.editable;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.Call;
import MITI.util.database.DbUtil;
import MITI.util.database.MIRDataSource;
import MITI.util.database.Parameter;
import MITI.util.database.types.ObjIdRecord;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.TreeSet;

/**
 * This class deletes an entity of editable model objects.
 */
public class DeleteEntity extends Call {
    private int userId;
    private ObjectIdentifier objId;
    private TreeSet<Integer> dependentObjectTypes;

    /**
     * Constructor
     * @param userId -
     *          Identifier of the user requesting the delete.
     * @param objId -
     *          Identifier of the model object to delete.
     * @param dependentTypes -
     *          List of dependent object types.
     */
    public DeleteEntity(int userId, ObjectIdentifier objId, int[] dependentTypes) {
        this.userId = userId;
        this.objId = objId;
        // A null array leaves the set null, which then becomes the table parameter. The TreeSet
        // sorts the types and drops duplicates.
        if (dependentTypes != null) {
            dependentObjectTypes = new TreeSet<>();
            for (int i : dependentTypes)
                dependentObjectTypes.add(i);
        }
    }

    public ObjectIdentifier[] getResults() {
        // Returns null when no results were collected, not an empty array.
        if (results != null)
            return results.toArray(new ObjectIdentifier[results.size()]);
        return null;
    }

    @Override
    public void buildSql() throws SQLException {
        // PostgreSQL calls a function with three arguments and returns its rows as a result set.
        // Other databases use a procedure whose fourth parameter is an output array.
        if (db.getMIRDataSource().getDatabaseType() == MIRDataSource.DatabaseType.POSTGRESQL)
            setSql("select repo.deleteEntity(?, ?, ?)");
        else {
            setSql("{ call repo.deleteEntity(?, ?, ?, ?) }");
            createOutputParameter(Types.ARRAY, ObjIdRecord.class);
        }
        setInt(userId);
        setObjIdRecord(objId);
        setNumberTable(dependentObjectTypes);
    }

    @Override
    protected void processResults() throws SQLException {
        // PostgreSQL returns the deleted identifiers as a result set instead of an output parameter
        if (db.getMIRDataSource().getDatabaseType() == MIRDataSource.DatabaseType.POSTGRESQL) {
            try {
                Parameter parameter = createOutputParameter(Types.STRUCT, ObjIdRecord.class);
                parameter.setPosition(1);
                this.results = new ArrayList<>();
                rs = stmt.getResultSet();
                while (rs.next())
                    this.results.add((ObjectIdentifier) parameter.getValue(rs));
            } finally {
                DbUtil.close(rs);
            }
        } else {
            super.processResults();
        }
    }
}
