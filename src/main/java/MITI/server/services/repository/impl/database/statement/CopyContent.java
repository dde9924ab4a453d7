package MITI.server.services.repository.impl.database.statement;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.Call;

import java.sql.SQLException;

/** Copies the content from one version to another. */
public class CopyContent extends Call {
 
    private ObjectIdentifier oldVersionId = null;
    private ObjectIdentifier newVersionId = null;
    
    /** @param oldVersionId the identifier of the source version.
     *  @param newVersionId the identifier of the destination version.
     */
    public CopyContent(ObjectIdentifier oldVersionId, ObjectIdentifier newVersionId) {
      this.oldVersionId = oldVersionId;
      this.newVersionId = newVersionId;
    }

    protected void buildSql() throws   SQLException {
      
      setSql("{ call repo.copyContent(?, ?) }");
      // The source version is bound before the destination, matching the parameter order of
      // repo.copyContent.
      setObjIdRecord(oldVersionId);
      setObjIdRecord(newVersionId);
    }


}
