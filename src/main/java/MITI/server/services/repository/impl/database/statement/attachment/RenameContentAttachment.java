/*
 * Changes the stored name of one attachment. The row is located by the content object id, the hash
 * bytes, and the attachment's own id and type ordinal.
 */
package MITI.server.services.repository.impl.database.statement.attachment;

import MITI.server.services.common.attachment.Attachment;
import MITI.server.services.common.ids.ContentIdentifier;
import MITI.util.database.Update;

import java.sql.SQLException;

public class RenameContentAttachment extends Update
{
    private ContentIdentifier objId;
    private Attachment attachment;
    
    public RenameContentAttachment(ContentIdentifier objId, Attachment attachment)
    {
        this.objId = objId;
        this.attachment = attachment;
    }

    public void buildSql() throws SQLException
    {
        String sql = "UPDATE content_attachment SET attachment_name=? WHERE content_id=? AND hash_id=? AND attachment_id=? AND attachment_type=?";

        // Binding order must follow the placeholders: the new name first, then the four keys of
        // the WHERE clause.
        setString(attachment.getName());
        
        setInt(objId.getContentId().getObjectId());
        setBytes(objId.getHashId().getHash());
        setInt(attachment.getId());
        setInt(attachment.getType().ordinal());
        setSql(sql);
    }
}
