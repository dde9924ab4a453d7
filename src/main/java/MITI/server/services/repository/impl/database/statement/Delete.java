package MITI.server.services.repository.impl.database.statement;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.Call;
import MITI.util.database.DbUtil;
import MITI.util.database.MIRDataSource;
import MITI.util.database.Parameter;
import MITI.util.database.types.ObjIdRecord;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;

public class Delete extends Call {

  private int userId;
  private Collection<ObjectIdentifier> objectIds;

  /**
   * @param userId
   *          the identifier of the user performing the deletion.
   * @param objectIds
   *          the identifiers of the objects to delete.
   */
  public Delete(int userId, Collection<ObjectIdentifier> objectIds) {
    this.userId = userId;
    this.objectIds = objectIds;
  }
  
  /** @return the result */
  public ObjectIdentifier[] getResults() {
    // Null when no results were collected.
    if (results != null)
      return results.toArray(new ObjectIdentifier[results.size()]);
    return null;
  }

  @Override
  public void buildSql() throws SQLException {
    // PostgreSQL takes two arguments and returns the deleted identifiers as rows; other databases
    // take a third output array parameter.
    if (db.getMIRDataSource().getDatabaseType() == MIRDataSource.DatabaseType.POSTGRESQL)
    {
      //PostgreSQL deleteClass is a function and needs to be called in its own way
      setSql("select repo.deleteClass(?, ?)");
      }
    else
    {
    setSql("{ call repo.deleteClass(?, ?, ?) }");
    createOutputParameter(Types.ARRAY, ObjIdRecord.class);
    }
    // Input parameters are bound after the SQL and output parameter are set, in the order user,
    // then object table.
    setInt(userId);
    setObjIdTable(objectIds);
  }
  @Override
  protected void processResults() throws SQLException {
    // The branch must match the one taken in buildSql, since the result shape differs per
    // database.
    if (db.getMIRDataSource().getDatabaseType() == MIRDataSource.DatabaseType.POSTGRESQL)
    {
      //PostgreSQL deleteClass is a function and not a stored procedure, thus we can not retrieve output parameters
      try {
      // The function returns its records in the result set, read from position 1
      Parameter p = createOutputParameter(Types.STRUCT, ObjIdRecord.class);
      
      // Each returned record is read from the first column of the result set.
      p.setPosition(1);
      
      results = new ArrayList<>();
      rs = stmt.getResultSet();
      while (rs.next()) {
        results.add((ObjectIdentifier) p.getValue(rs));
      }
    } finally {
      // The result set is closed even when reading a row fails.
      DbUtil.close(rs);
    }
    }
    else{
      // Other databases deliver the deleted identifiers through the output array parameter handled
      // by the base class.
      super.processResults() ;
    }
  }
}
