/*
 * Lists every attachment of one content object, across all hash ids and types. Each attachment is
 * paired with the full ContentIdentifier it belongs to. buildSql filters only on the object id.
 * processRow rebuilds the identifier from the row's hash bytes and the id given to the
 * constructor, and decodes the stored type ordinal back into Attachment.Type.
 */
package MITI.server.services.repository.impl.database.statement.attachment;

import MITI.server.services.common.attachment.Attachment;
import MITI.server.services.common.ids.ContentIdentifier;
import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.ContentAttachment;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.Collection;

public class ListAllContentAttachments extends Query<ContentAttachment>
{
    private ObjectIdentifier contentId;

    public ListAllContentAttachments(ObjectIdentifier contentId)
    {
        this.contentId = contentId;
    }

    public Collection<ContentAttachment> getResults() 
    {
        return results;
    }
    
    /**
     * Columns follow the SELECT order: hash bytes, attachment id, type ordinal, name, metadata.
     */
    private RowDef ROW = new RowDef(new ColumnDef[]{ColumnDef.BYTES, ColumnDef.INT, ColumnDef.INT, ColumnDef.STRING, ColumnDef.STRING});

    @Override
    protected RowDef getRowDefinition() {        
        return ROW;
    }
    
    @Override protected ContentAttachment processRow(Row row) throws SQLException 
    {
        // Every hash read back is tagged TECHNICAL_PATH, whatever hash type the identifier had
        // when the row was written.
        ContentIdentifier identifier = new ContentIdentifier(contentId, new HashId(HashId.HashType.TECHNICAL_PATH, row.getBytes(0)));
        // values()[ordinal] inverts the ordinal stored on write. An ordinal outside the enum's
        // range throws ArrayIndexOutOfBoundsException.
        Attachment attachment = new Attachment(row.getInt(1), Attachment.Type.values()[row.getInt(2)], row.getString(3), row.getString(4));
        return new ContentAttachment(identifier, attachment);
    }

    public void buildSql() throws SQLException 
    {
        setSql("SELECT hash_id, attachment_id, attachment_type, attachment_name, metadata FROM content_attachment WHERE content_id=?");
        setInt(contentId.getObjectId());
    }
}
