/*
 * Writes one content's rows from the content_attribute, content_relationship, tag_content_object,
 * content_diagram and content_attachment tables into a UTF-8 XML file, one self-closing element
 * per row inside a Backup root. It also copies each attachment's binary data into a folder beside
 * that file. backup() calls open(), then every section in turn, then close(); the sections and the
 * print helpers all write through the writer field that open() creates. Each section runs one
 * query keyed by the content's object id and maps SQL NULLs to Java null through the get helpers.
 * It then reports whether it found any rows, so backup() can drop a file that holds nothing.
 */
package MITI.server.services.repository.impl.database.serialization;

import MITI.sdk.util.HashUtil;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.XmlUtil;
import MITI.util.database.DbUtil;
import MITI.util.database.MIRConnection;
import MITI.util.file.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DbBackupContentWriter
{
	private MIRConnection db;
	private File file;
	private ObjectIdentifier contentId;
	private PrintWriter writer;

	public DbBackupContentWriter(MIRConnection db, ObjectIdentifier contentId, File file)
	{
		this.db = db;
		this.contentId = contentId;
		this.file = file;
	}

	/**
	 * Errors are thrown after the file is closed. The file is deleted only when every section
	 * reported no rows.
	 */
	public void backup() throws SQLException, FileNotFoundException
	{
		// The sections are combined with &= rather than &&, so each one is still called after an
		// earlier one has found rows; with && the later sections would be skipped once empty
		// became false.
		boolean empty = true;
		try
		{
			open();
			// Each section returns true when it wrote nothing, so one non-empty section keeps the
			// file. If a section throws, the remaining ones are skipped.
			empty &= printAttributes();
			empty &= printRelationships();
			empty &= printTags();
			empty &= printDiagrams();
			empty &= printContentAttachments();
		}
		finally
		{
			close();
		}
		if (empty) {file.delete();}
	}

	private void open() throws FileNotFoundException
	{
		// Autoflush is on, so each println pushes output to the file; attribute fragments written
		// with print stay buffered until the element's closing println.
		writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), FileUtil.UTF8), true);
		writer.println("<?xml version='1.0' encoding='utf-8'?>");
		writer.println("<Backup>");
	}

	private void close()
	{
		// The writer is null only if open() never succeeded, and then there is no stream to
		// finish.
		if (writer != null)
		{
			writer.println("</Backup>");
			writer.flush();
			writer.close();
		}
	}

	protected boolean printAttributes() throws SQLException
	{
		boolean empty = true;
		
		PreparedStatement statement = null;
		ResultSet rs = null;
		try
		{
			statement = db.prepareStatement("SELECT hash_id, system_type, attribute_type, val" +
					" FROM content_attribute" +
					" WHERE content_id=?");
			statement.setInt(1, contentId.getObjectId());
			
			rs = statement.executeQuery();
			while(rs.next())
			{
				empty = false;
				startElement("A");
				// Hash ids are written as hex text and integers as decimal. A NULL in either kind
				// of column leaves the attribute out, whereas a NULL text column still yields an
				// empty attribute.
				printByteValue("o", getBytes(rs, 1));
				printIntValue("st", getInt(rs, 2));
				printIntValue("at", getInt(rs, 3));
				printValue("v", getString(rs, 4));
				endElement();
			}
		}
		finally
		{
			DbUtil.close(rs);
			DbUtil.close(statement);
		}
		
		return empty;
	}

	protected boolean printRelationships() throws SQLException
	{
		boolean empty = true;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try
		{
			// Rows are selected by source content, so each R element is one outgoing relationship,
			// with the destination content id written as m.
			statement = db.prepareStatement("SELECT src_hash_id, dst_content_id, dst_hash_id, system_type, hash_id, val" +
					" FROM content_relationship" +
					" WHERE src_content_id=?");
			statement .setInt(1, contentId.getObjectId());
			
			rs = statement.executeQuery();
			while(rs.next())
			{
				empty = false;
				startElement("R");
				printByteValue("s", getBytes(rs, 1));
				printIntValue("m", getInt(rs, 2));
				printByteValue("d", getBytes(rs, 3));
				printIntValue("st", getInt(rs, 4));
				printByteValue("o", getBytes(rs, 5));
				printValue("v", getString(rs, 6));
				endElement();
			}
		}
		finally
		{
			DbUtil.close(rs);
			DbUtil.close(statement);
		}
		
		return empty;
	}

	protected boolean printTags() throws SQLException
	{
		boolean empty = true;
		
		PreparedStatement statement = null;
		ResultSet rs = null;
		try
		{
			statement = db.prepareStatement("SELECT tag_id, tag_type, hash_id, status" +
					" FROM tag_content_object" +
					" WHERE content_id=?");
			statement.setInt(1, contentId.getObjectId());
			
			rs = statement.executeQuery();
			while(rs.next())
			{
				empty = false;
				startElement("T");
				printIntValue("t", getInt(rs, 1));
				printIntValue("tt", getInt(rs, 2));
				printByteValue("o", getBytes(rs, 3));
				printIntValue("ts", getInt(rs, 4));
				endElement();
			}
		}
		finally
		{
			DbUtil.close(rs);
			DbUtil.close(statement);
		}
		
		return empty;
	}

	protected boolean printDiagrams() throws SQLException
	{
		boolean empty = true;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try
		{
			statement = db.prepareStatement("SELECT hash_id, diagram" +
					" FROM content_diagram" +
					" WHERE content_id=?");
			statement.setInt(1, contentId.getObjectId());
			
			rs = statement.executeQuery();
			while(rs.next())
			{
				empty = false;
				startElement("D");
				printByteValue("o", getBytes(rs, 1));
				printValue("v", getString(rs, 2));
				endElement();
			}
		}
		finally
		{
			DbUtil.close(rs);
			DbUtil.close(statement);
		}
		
		return empty;
	}

	protected boolean printContentAttachments() throws SQLException
	{
		boolean empty = true;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try
		{
			statement = db.prepareStatement("SELECT hash_id, attachment_id, attachment_type, attachment_name, metadata, data" +
					" FROM content_attachment" +
					" WHERE content_id=?");
			statement.setInt(1, contentId.getObjectId());
			
			rs = statement.executeQuery();
			while(rs.next())
			{
				// Each attachment goes to <parent of the backup file>/attachments/<hex
				// hash_id>/<attachment_id>_<attachment_type>; for attachment id 12 of type 3 the
				// file is named 12_3. An existing folder is reused.
				File parent = this.file.getParentFile();
				File attachmentFolder = new File(parent, "attachments/" + HashUtil.toHexString(getBytes(rs, 1)));
				attachmentFolder.mkdirs();
				File attachment = new File(attachmentFolder, rs.getInt(2)+"_"+rs.getInt(3));
				getFile(attachment, rs, 6);
				// When the data column is NULL, getFile writes nothing, so the row gets an F
				// element only if a file already exists at that path.
				if (attachment.isFile())
				{
					empty = false;
					startElement("F");
					printByteValue("o", getBytes(rs, 1));
					printIntValue("f", getInt(rs, 2));
					printIntValue("t", getInt(rs, 3));
					printValue("n", getString(rs, 4));
					printValue("v", getString(rs, 5));
					endElement();
				}
			}
			
		}
		finally
		{
			DbUtil.close(rs);
			DbUtil.close(statement);
		}
		
		return empty;
	}

	private byte[] getBytes(ResultSet rs, int column) throws SQLException
	{
		byte[] result = rs.getBytes(column);
		// rs.getBytes already yields null for SQL NULL; the wasNull check mirrors getInt.
		if (!rs.wasNull()) {return result;}
		return null;
	}
	
	private Integer getInt(ResultSet rs, int column) throws SQLException
	{
		// rs.getInt returns 0 for SQL NULL, so wasNull is what separates a stored 0 (returned as
		// 0) from NULL (returned as null).
		int result = rs.getInt(column);
		if (!rs.wasNull()) {return result;}
		return null;
	}

	/**
	 * The text is read in 4000-char chunks to the end of the stream; a read error fails the
	 * backup.
	 */
	private String getString(ResultSet rs, int column) throws SQLException
	{
		Reader value = rs.getCharacterStream(column);
		if (value != null)
		{
			StringBuilder result = new StringBuilder();
			char[] buffer = new char[4000];
			int length;
			do
			{
				try
				{
					length = value.read(buffer, 0, buffer.length);
					// read returns -1 only at end of stream, and this guard keeps that -1 from
					// reaching append.
					if (length > 0) {result.append(buffer, 0, length);}
				}
				catch(IOException ioex)
				{
					throw new SQLException(ioex);
				}
			}
			while (length != -1);
			
			// A failure while closing is ignored because the full text has already been read.
			try {value.close();} catch(IOException ioex) {}
			
			return result.toString();
		}
		
		return null;
	}

	private void getFile(File file, ResultSet rs, int column) throws SQLException
	{
		// A NULL value yields a null stream, and then no file is created.
		InputStream in = rs.getBinaryStream(column);
		if (in != null)
		{
			int bufferSize = 1024;
			BufferedInputStream bi = null;
			BufferedOutputStream bo = null;
			try
			{
				bi = new BufferedInputStream(in);
				bo = new BufferedOutputStream(new FileOutputStream(file));

				byte[] buffer = new byte[bufferSize];
				int length;
				// Copies in 1024-byte chunks until the stream reports end of data.
				while((length = bi.read(buffer, 0, bufferSize)) != -1)
				{
					bo.write(buffer, 0, length);
				}
			}
			catch(FileNotFoundException fnfex)
			{
				// Only the message is carried into the SQLException, so callers see file errors as
				// SQLExceptions without the original cause.
				throw new SQLException(fnfex.getMessage());
			}
			catch(IOException ioex)
			{
				throw new SQLException(ioex.getMessage());
			}
			finally
			{
				// The nested finally closes the output even if closing the input throws; closing
				// bo also flushes its buffer into the file.
				try
				{
					if (bi != null) {bi.close();}
				}
				catch(IOException ioex) {}
				finally
				{
					try
					{
						if (bo != null) {bo.close();}
					}
					catch(IOException ioex) {}
				}
			}
		}
	}
	
	private void startElement(String element)
	{
		// startElement leaves the tag open. The print helpers then append attributes, and
		// endElement closes the tag with "/>" and a newline.
		writer.print("<");
		writer.print(element);
	}

	private void endElement()
	{
		writer.println("/>");
	}

	private void printByteValue(String name, byte[] value)
	{
		if (value != null) {printValue(name, HashUtil.toHexString(value));}
	}

	private void printIntValue(String name, Integer value)
	{
		if (value != null) {printValue(name, String.valueOf(value));}
	}

	private void printValue(String name, String value)
	{
		writer.print(" ");
		writer.print(name);
		writer.print("=\"");
		// Values pass through XmlUtil.escapeXml before being placed between the quotes; a null
		// value writes an empty attribute, name="".
		if (value != null) {writer.print(XmlUtil.escapeXml(value));}
		writer.print("\"");
	}
}
