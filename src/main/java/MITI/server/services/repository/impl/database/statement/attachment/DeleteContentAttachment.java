/*
 * Deletes one row from content_attachment. The row is matched on content object id, hash bytes,
 * attachment id and the attachment type's enum ordinal. buildSql sets the statement text and then
 * binds the four values in placeholder order.
 */
package MITI.server.services.repository.impl.database.statement.attachment;

import MITI.server.services.common.attachment.Attachment;
import MITI.server.services.common.ids.ContentIdentifier;
import MITI.util.database.Update;

import java.sql.SQLException;

public class DeleteContentAttachment extends Update
{
    private ContentIdentifier objId;
    private int attachmentId;
    private Attachment.Type type;
    
    public DeleteContentAttachment(ContentIdentifier objId, int attachmentId, Attachment.Type type)
    {
        this.objId = objId;
        this.attachmentId = attachmentId;
        this.type = type;
    }

    public void buildSql() throws SQLException
    {
        setSql("DELETE FROM content_attachment WHERE content_id=? AND hash_id=? AND attachment_id=? AND attachment_type=?");
        setInt(objId.getContentId().getObjectId());
        setBytes(objId.getHashId().getHash());
        setInt(attachmentId);
        // The type is stored as its ordinal, so reordering the Attachment.Type constants would
        // change which rows match.
        setInt(type.ordinal());
    }
}
