/*
 * Writes an attachment for a content object as an upsert. buildUpdateSql overwrites the metadata
 * and data of a row keyed by object id, hash, attachment id and type. buildInsertSql adds a row
 * whose id is the next number for that object, hash and type. The content is taken from a file or
 * a byte array captured at construction. processRow reads attachment_id back, and getResult
 * returns the first one, or 0 when no row came back.
 */
package MITI.server.services.repository.impl.database.statement.attachment;

import MITI.server.services.common.attachment.Attachment;
import MITI.server.services.common.ids.ContentIdentifier;
import MITI.util.database.ColumnDef;
import MITI.util.database.Row;
import MITI.util.database.RowDef;
import MITI.util.database.Upsert;

import java.io.File;
import java.sql.SQLException;

public class SaveContentAttachment extends Upsert
{
    private ContentIdentifier objId;
    private Attachment attachment;
    /**
     * Captured once in the constructor. When non-null, it takes precedence over data in both
     * statements.
     */
    private File file;
    private byte[] data;
    
    public SaveContentAttachment(ContentIdentifier objId, Attachment attachment)
    {
        this.objId = objId;
        this.attachment = attachment;
        this.file = attachment.getFile();
        this.data = attachment.getData();
    }
    
    public int getResult()
    {
        if (!results.isEmpty())
            return results.get(0);
        return 0;        
    }

    /**
     * A single INT column named attachment_id. processRow returns its value, and getResult exposes
     * it.
     */
    private static RowDef ROW = new RowDef(new ColumnDef[]{ColumnDef.INT("attachment_id")});

    @Override
    protected RowDef getRowDefinition()
    {
        return ROW;
    }

    @Override protected Integer processRow(Row row) throws SQLException 
    {
        return row.getInt(0);
    }

    public void buildUpdateSql() throws SQLException 
    {
        String sql = "UPDATE content_attachment SET metadata=?, data=? WHERE content_id=? AND hash_id=? AND attachment_id=? AND attachment_type=?";
        setString(attachment.getMetadata());
        if (file != null)
            setFile(file);
        else
            setBytes(data);
        
        setInt(objId.getContentId().getObjectId());
        setBytes(objId.getHashId().getHash());
        setInt(attachment.getId());
        setInt(attachment.getType().ordinal());
        setSql(sql);
    }

    public void buildInsertSql() throws SQLException
    {
        // The id is computed inside the INSERT as MAX(attachment_id)+1 over rows with the same
        // object, hash and type. COALESCE turns an empty set into 0, so the first attachment gets
        // 1, and the next one after ids 1 and 3 gets 4.
        String sql = "INSERT INTO content_attachment(" +
                "content_id, hash_id, attachment_id, attachment_type, attachment_name, metadata, data" +
                ") " +
                " VALUES (?, ?, COALESCE((SELECT MAX(attachment_id) FROM content_attachment WHERE content_id=? AND hash_id=? AND attachment_type=?), 0)+1, ?, ?, ?, ?)";

        // Object id and hash are bound twice: first for the inserted columns, then for the
        // subquery. The first type ordinal feeds the subquery and the second fills the
        // attachment_type column.
        setInt(objId.getContentId().getObjectId());
        setBytes(objId.getHashId().getHash());
        setInt(objId.getContentId().getObjectId());
        setBytes(objId.getHashId().getHash());
        setInt(attachment.getType().ordinal());
        setInt(attachment.getType().ordinal());
        setString(attachment.getName());
        setString(attachment.getMetadata());
        if (file != null)
            setFile(file);
        else
            setBytes(data);
        setSql(sql);
    }
}
