/*
 * Restores one content's rows from a content backup: save first resolves the content id from the
 * version, then a SAX pass turns each A, R, T, D or F element into a row queued on one of five
 * batch statements prepared in the constructor. Each element handler calls flush(false) after
 * queuing, except attachments, which execute at once. flush(true) follows the parse, and close
 * runs in every case. Database and file errors raised inside the handler travel out of the parser
 * wrapped in SAXException and are unwrapped in save.
 */
package MITI.server.services.repository.impl.database.serialization;

import MITI.messages.MIRRepositoryImpl.REPO;
import MITI.sdk.util.HashUtil;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.Repository;
import MITI.util.database.ColumnDef;
import MITI.util.database.DbUtil;
import MITI.util.database.MIRConnection;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Streams a content backup file, as DbBackupContentWriter writes it, into the content tables of the
 * content that holds the given version. Object hashes are kept; content ids, tags and custom
 * attributes are remapped through objIds the way BackupReader remaps them, and attachment bodies
 * are read from the "attachments" folder beside the file.
 */
public class BackupContentReader extends BatchWriter {
	private MIRConnection con;
	private ObjectIdentifier versionId;
	private File file;
	private Map<ObjectIdentifier, ObjectIdentifier> objIds;
	/**
	 * Set by save before parsing starts; every inserted row uses it as its content_id or
	 * src_content_id.
	 */
	private int contentId;
	private BatchStatement dbAttribute, dbRelationship, dbTag, dbDiagram, dbAttachment;

	public BackupContentReader(MIRConnection con, ObjectIdentifier versionId, File file, Map<ObjectIdentifier, ObjectIdentifier> objIds) throws SQLException {
		this.con = con;
		this.versionId = versionId;
		this.file = file;
		this.objIds = objIds;
		// The ColumnDef list gives the type of each placeholder in order, so hash columns take the
		// BYTES decoded from hex and the value columns take strings.
		dbAttribute = createBatchStatement(con, "INSERT INTO content_attribute(content_id, hash_id, system_type, attribute_type, val) VALUES(?,?,?,?,?)",
				ColumnDef.INT, ColumnDef.BYTES, ColumnDef.INT, ColumnDef.INT, ColumnDef.STRING);
		dbRelationship = createBatchStatement(con, "INSERT INTO content_relationship(src_content_id, src_hash_id, dst_content_id, dst_hash_id, system_type, hash_id, val) VALUES(?,?,?,?,?,?,?)",
				ColumnDef.INT, ColumnDef.BYTES, ColumnDef.INT, ColumnDef.BYTES, ColumnDef.INT, ColumnDef.BYTES, ColumnDef.STRING);
		dbTag = createBatchStatement(con, "INSERT INTO tag_content_object(content_id, tag_id, tag_type, hash_id, status) VALUES(?,?,?,?,?)",
				ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.BYTES, ColumnDef.INT);
		dbDiagram = createBatchStatement(con, "INSERT INTO content_diagram(content_id, hash_id, diagram) VALUES(?,?,?)",
				ColumnDef.INT, ColumnDef.BYTES, ColumnDef.STRING);
		dbAttachment = createBatchStatement(con, "INSERT INTO content_attachment(content_id, hash_id, attachment_id, attachment_type, attachment_name, metadata, data) VALUES(?,?,?,?,?,?,?)",
				ColumnDef.INT, ColumnDef.BYTES, ColumnDef.INT, ColumnDef.INT, ColumnDef.STRING, ColumnDef.STRING, ColumnDef.BYTES);
	}

	public void save() throws SQLException, ServiceException {
		try {
			// Must precede parsing, since every handler reads contentId; a version with no content
			// association fails here with ERR_INVALID_OBJECT before any row is queued.
			contentId = getContentId();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The handler compares localName, which a parser that is not namespace-aware may leave
			// empty, so without this no element would match.
			factory.setNamespaceAware(true);
			// do not resolve external entities or DTDs from the backup file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			parser.parse(file, new XmlHandler());
			flush(true);
		} catch (IOException e) {
			throw new ServiceException(e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			throw new ServiceException(e.getMessage(), e);
		} catch (SAXException e) {
			// An SQLException from a handler is rethrown unchanged, and an IOException from
			// reading an attachment body becomes a ServiceException carrying its own message
			// rather than the SAX wrapper's.
			if (e.getCause()!=null && e.getCause() instanceof SQLException)
				throw (SQLException)e.getCause();
			if (e.getCause()!=null && e.getCause() instanceof IOException)
				throw new ServiceException(e.getCause().getMessage(), e.getCause());
			throw new ServiceException(e.getMessage(), e);
		} finally {
			// Runs on success and on every failure path, including a failed getContentId.
			close();
		}
	}

	/**
	 * The repository content whose version is versionId (association 395 of the root model).
	 */
	private int getContentId() throws SQLException, ServiceException {
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			// Finds the from side of association definition 395 whose to side is the version
			// object in the root model.
			statement = con.prepareStatement("SELECT from_class_id FROM mir_meta_association WHERE to_model_id=? AND to_class_id=? AND association_definition_id=?");
			statement.setInt(1, Repository.ROOT.getModelId());
			statement.setInt(2, versionId.getObjectId());
			statement.setInt(3, 395);
			rs = statement.executeQuery();
			if (!rs.next())
				throw new ServiceException(REPO.ERR_INVALID_OBJECT.getMessage(versionId.toString()));
			return rs.getInt(1);
		} finally {
			DbUtil.close(rs);
			DbUtil.close(statement);
		}
	}

	/**
	 * Only start tags are handled, so all data lives in attributes; the root element and any other
	 * names fall through without effect.
	 */
	private class XmlHandler extends DefaultHandler {
		@Override
		public void startElement(String nsURI, String localName, String qName, Attributes attributes) throws SAXException {
			try {
				if (localName.equals("A"))
					processAttribute(attributes);
				else if (localName.equals("R"))
					processRelationship(attributes);
				else if (localName.equals("T"))
					processTag(attributes);
				else if (localName.equals("D"))
					processDiagram(attributes);
				else if (localName.equals("F"))
					processAttachment(attributes);
			} catch (SQLException | IOException e) {
				// startElement may only throw SAXException, hence the wrapping that save undoes.
				throw new SAXException(e);
			}
		}
	}

	private void processAttribute(Attributes attributes) throws SQLException {
		Integer systemType = getInt(attributes, "st");
		Integer attributeType = getInt(attributes, "at");
		// Custom attribute values (system type 14) follow their custom attribute's new id, and are
		// dropped when it has none.
		if (objIds!=null && systemType!=null && systemType.intValue() == 14) {
			// The key is (14, backed-up custom attribute id); if objIds maps (14, 7) to an
			// identifier with object id 42, the row is stored with attribute_type 42.
			ObjectIdentifier id = objIds.get(new ObjectIdentifier(systemType, attributeType));
			if (id == null)
				return;
			attributeType = id.getObjectId();
		}
		dbAttribute.addBatch(contentId, getBytes(attributes, "o"), systemType, attributeType, getString(attributes, "v"));
		flush(false);
	}

	private void processRelationship(Attributes attributes) throws SQLException {
		Integer dstContentId = getInt(attributes, "m");
		// A relationship to a content that was not restored is dropped.
		if (objIds!=null && dstContentId!=null && dstContentId!=0) {
			// Target contents are root-model objects, so the key is (root model id, backed-up
			// content id).
			ObjectIdentifier id = objIds.get(new ObjectIdentifier(Repository.ROOT.getModelId(), dstContentId));
			if (id == null)
				return;
			dstContentId = id.getObjectId();
		}
		dbRelationship.addBatch(contentId, getBytes(attributes, "s"), dstContentId, getBytes(attributes, "d"), getInt(attributes, "st"), getBytes(attributes, "o"), getString(attributes, "v"));
		flush(false);
	}

	private void processTag(Attributes attributes) throws SQLException {
		Integer tagId = getInt(attributes, "t");
		Integer tagType = getInt(attributes, "tt");
		// Tags are found by type and id in objIds, as BackupReader finds them; unmapped tags are
		// skipped.
		if (objIds!=null) {
			ObjectIdentifier tag = objIds.get(new ObjectIdentifier(tagType, tagId));
			if (tag == null)
				return;
			tagId = tag.getObjectId();
			// The mapped identifier carries the new tag type in its model id slot and the new tag
			// id in its object id slot.
			tagType = tag.getModelId();
		}
		Integer status = getInt(attributes, "ts");
		// A missing ts attribute stores status 0.
		dbTag.addBatch(contentId, tagId, tagType, getBytes(attributes, "o"), status!=null ? status : 0);
		flush(false);
	}

	private void processDiagram(Attributes attributes) throws SQLException {
		dbDiagram.addBatch(contentId, getBytes(attributes, "o"), getString(attributes, "v"));
		flush(false);
	}

	/**
	 * The body is the file attachments/&lt;hash in hex&gt;/&lt;attachment id&gt;_&lt;type&gt; beside
	 * the backup file.
	 */
	private void processAttachment(Attributes attributes) throws SQLException, IOException {
		Integer attachmentId = getInt(attributes, "f");
		Integer attachmentType = getInt(attributes, "t");
		// The folder name is the raw "o" text as written in the file, not the decoded bytes; for
		// o="ab12", f=3, t=1 the body is attachments/ab12/3_1.
		File body = new File(file.getParentFile(), "attachments/" + attributes.getValue("o") + "/" + attachmentId + "_" + attachmentType);
		dbAttachment.addBatch(contentId, getBytes(attributes, "o"), attachmentId, attachmentType, getString(attributes, "n"), getString(attributes, "v"), Files.readAllBytes(body.toPath()));
		// Bodies can be large: they are not held for a batch.
		dbAttachment.executeBatch();
	}

	/**
	 * A missing or empty attribute yields null rather than an empty array.
	 */
	private byte[] getBytes(Attributes attributes, String name) {
		String value = attributes.getValue(name);
		if (value!=null && !value.isEmpty()) {
			return HashUtil.fromHexString(value);
		} else {
			return null;
		}
	}
	private Integer getInt(Attributes attributes, String name) {
		String value = attributes.getValue(name);
		if (value!=null && !value.isEmpty()) {
			// Non-numeric text throws NumberFormatException, which the handler's catch does not
			// wrap, so it leaves save as is.
			return Integer.parseInt(value);
		} else {
			return null;
		}
	}
	private String getString(Attributes attributes, String name) {
		String value = attributes.getValue(name);
		// Unlike getInt and getBytes, a missing attribute becomes an empty string, so the value
		// columns filled from here are never given null.
		if (value==null) value = "";
		return value;
	}
}
