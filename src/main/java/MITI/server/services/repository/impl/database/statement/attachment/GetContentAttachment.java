/*
 * Reads a single attachment of a content object, keyed the same way as the delete, and can return
 * it together with its stored data. buildSql binds the four keys. processRow builds a base
 * Attachment from the name and metadata columns. When data was requested, it wraps that Attachment
 * as a FileAttachment or an Image. getResult returns the first row's object, or null when no row
 * matched.
 */
package MITI.server.services.repository.impl.database.statement.attachment;

import MITI.server.services.common.attachment.Attachment;
import MITI.server.services.common.attachment.FileAttachment;
import MITI.server.services.common.attachment.Image;
import MITI.server.services.common.ids.ContentIdentifier;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;

public class GetContentAttachment extends Query<Attachment>
{
    private ContentIdentifier objId;
    private int attachmentId;
    private Attachment.Type type;
    /**
     * When true, processRow reads the third column as a file and returns a typed subclass instead
     * of the plain Attachment.
     */
    private boolean data;

    public GetContentAttachment(ContentIdentifier objId, int attachmentId, Attachment.Type type, boolean data)
    {
        this.objId = objId;
        this.attachmentId = attachmentId;
        this.type = type;
        this.data = data;
    }
    
    public Attachment getResult()
    {
        if (!results.isEmpty())
            return results.get(0);
        return null;        
    }

    /**
     * Column order must match the SELECT list: name, then metadata, then data read as a file.
     */
    private RowDef ROW_FILE = new RowDef(new ColumnDef[]{ColumnDef.STRING, ColumnDef.STRING, ColumnDef.FILE});

    @Override
    protected RowDef getRowDefinition()
    {        
        return ROW_FILE;
    }
    
    @Override protected Attachment processRow(Row row) throws SQLException 
    {
        Attachment attachment = new Attachment(attachmentId, type, row.getString(0), row.getString(1));
        if (data)
        {
            switch (type) 
            {
            case FILE:  
                return new FileAttachment(attachment, row.getFile(2));
            case IMAGE: 
                return new Image(attachment, row.getFile(2));
            // With data requested, a type that has no case here yields null rather than the plain
            // attachment.
            default: return null;
            }    
        }
        
        return attachment;
    }

    protected void buildSql() throws SQLException 
    {
        setSql("SELECT attachment_name, metadata, data FROM content_attachment WHERE content_id=? AND hash_id=? AND attachment_id=? AND attachment_type=?");
        setInt(objId.getContentId().getObjectId());
        setBytes(objId.getHashId().getHash());
        setInt(attachmentId);
        setInt(type.ordinal());
    }
}
