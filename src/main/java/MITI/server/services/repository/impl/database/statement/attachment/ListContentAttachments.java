/*
 * Lists the attachments of one type stored under one content object and hash id, without their
 * data. buildSql binds the object id, the hash bytes and the type ordinal. processRow turns each
 * row into an Attachment that carries the requested type.
 */
package MITI.server.services.repository.impl.database.statement.attachment;

import MITI.server.services.common.attachment.Attachment;
import MITI.server.services.common.ids.ContentIdentifier;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.Collection;

public class ListContentAttachments extends Query<Attachment>
{
    private ContentIdentifier objId = null;
    private Attachment.Type type;
    
    public ListContentAttachments(ContentIdentifier objId, Attachment.Type type)
    {
        this.objId = objId;
        this.type = type;
    }

    public Collection<Attachment> getResults() 
    {
        return results;
    }
    
    /**
     * Columns follow the SELECT list in order, so indexes 2 and 3 below are the name and the
     * metadata.
     */
    private RowDef ROW = new RowDef(new ColumnDef[]{ColumnDef.INT, ColumnDef.INT, ColumnDef.STRING, ColumnDef.STRING});

    @Override
    protected RowDef getRowDefinition() 
    {        
        return ROW;
    }
    
    @Override protected Attachment processRow(Row row) throws SQLException 
    {
        // The type comes from the constructor argument. Because the query filters on that same
        // type, it equals the stored value of every returned row.
        return new Attachment(row.getInt(0), type, row.getString(2), row.getString(3));
    }

    public void buildSql() throws SQLException 
    {
        setSql("SELECT attachment_id, attachment_type, attachment_name, metadata FROM content_attachment WHERE content_id=? AND hash_id=? AND attachment_type=?");
        setInt(objId.getContentId().getObjectId());
        setBytes(objId.getHashId().getHash());
        setInt(type.ordinal());
    }
}
