/*
 * Reads a backup XML file with a SAX parser and writes its contents into the repository database
 * under one model. Each element's local name selects a process method, which reads the element's
 * attributes, translates file ids through objIds, and passes the result to inherited write methods
 * or to the semantic link and steward batch statements. Object ids from the file are placed under
 * this reader's model id, while model and user ids are looked up under the root model in objIds.
 * External relationships are not written but collected for the caller to read through
 * getExternalRelationships after save. save closes all statements when it ends, so one reader
 * serves one parse.
 */
package MITI.server.services.repository.impl.database.serialization;

import MITI.sdk.util.HashUtil;
import MITI.server.services.authorization.Grantee;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.external.CustomAttribute;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.configuration.ConfigurationConstants;
import MITI.server.services.repository.ExternalRelationship;
import MITI.server.services.repository.ModelInfo;
import MITI.server.services.repository.Repository;
import MITI.server.services.repository.database.DbRelationship;
import MITI.server.services.repository.database.DbType;
import MITI.server.services.repository.impl.CustomAttributeCache;
import MITI.server.services.repository.impl.database.profiler.DbProfileLink;
import MITI.server.services.repository.impl.database.profiler.DbProfileObject;
import MITI.server.services.repository.impl.database.profiler.DbProfileProperty;
import MITI.util.database.ColumnDef;
import MITI.util.database.MIRConnection;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BackupReader extends ExternalWriter {
	private Entity content;
	private File file;
	private ModelInfo model;
	private ArrayList<ExternalRelationship> relationships;
	/**
	 * Maps ids found in the file to repository ids; when null, tags, custom attributes and
	 * external relationships are dropped and model ids pass through unchanged.
	 */
	private Map<ObjectIdentifier, ObjectIdentifier> objIds;
	private BatchStatement dbSemantic;
	private BatchStatement dbSteward;
	private CustomAttributeCache udps;
	/**
	 * Grantees grouped by name, then by type; used only for steward elements that carry no user
	 * id, or when objIds is null.
	 */
	private Map<String, Map<Integer,Grantee>> stewards;
	
	public BackupReader(MIRConnection con, Entity content, ObjectIdentifier modelId, File file, CustomAttributeCache udps, Grantee[] users, Map<ObjectIdentifier, ObjectIdentifier> objIds) throws SQLException {
		super(con);
		this.content = content;
		this.file = file;
		// The object id of the given identifier becomes the model part of the new identifier, with
		// object id 1; getObjId builds every file object id under this model id.
		this.model = new ModelInfo(new ObjectIdentifier(modelId.getObjectId(),1));
		this.relationships = new ArrayList<>();
		this.udps = udps;
		if (users!=null) {
			stewards = new HashMap<>();
			for(Grantee g: users) {
				// If two grantees share a name and type, the later one replaces the earlier in the
				// inner map.
				Map<Integer,Grantee> map = stewards.get(g.getName());
				if (map==null) {
					map = new TreeMap<>();
					stewards.put(g.getName(),map);
				}
				map.put(g.getType(),g);
			}
		}
		this.objIds = objIds;
		// The seven column types match, in order, the seven values passed by processSemanticLink.
		dbSemantic = createBatchStatement(con, "INSERT INTO semantic_link (model_id, src_content_id, src_object_hash_id, src_object_path, dst_content_id, dst_object_hash_id, dst_object_path) VALUES (?,?,?,?,?,?,?)", new ColumnDef[]{ColumnDef.INT,ColumnDef.INT,ColumnDef.BYTES,ColumnDef.STRING,ColumnDef.INT,ColumnDef.BYTES,ColumnDef.STRING});
		dbSteward = createBatchStatement(con, "INSERT INTO stewards (model_id, object_id, user_group_id) VALUES (?,?,?)", new ColumnDef[]{ColumnDef.INT,ColumnDef.INT,ColumnDef.INT});
	}

	public ModelInfo save() throws SQLException, ServiceException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill localName, which XmlHandler compares
			// against the element names; without it localName can be empty.
			factory.setNamespaceAware(true);
			// do not resolve external entities or DTDs from the backup file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			parser.parse(file, new XmlHandler());
			// Once parsing ends, hashes are written and every batch still pending is executed,
			// whatever the row count.
			writeHashes(true);
			flush(true);
			return model;
			
		} catch (IOException e) {
			throw new ServiceException(e.getMessage(),e);
		} catch (ParserConfigurationException e) {
			throw new ServiceException(e.getMessage(),e);
		} catch (SAXException e) {
			// SQL errors raised inside the handler arrive wrapped in a SAXException and are
			// rethrown here as the original SQLException.
			if (e.getCause()!=null && e.getCause() instanceof SQLException)
				throw (SQLException)e.getCause();
			throw new ServiceException(e.getMessage(),e);
		} finally {
			// Runs after success or failure, so the prepared statements are released even when
			// parsing stops part way.
			close();
		}
	}

	public Collection<ExternalRelationship> getExternalRelationships() {
		return relationships;
	}

	private class XmlHandler extends DefaultHandler {
		@Override
		public void startElement(String nsURI, String localName, String qName, Attributes attributes) throws SAXException {
			try {
				// Elements with any other name, including the document root, are ignored.
				if (localName.equals("M"))
					processModel(attributes);
				else if (localName.equals("E"))
					processEntity(attributes);
				else if (localName.equals("A"))
					processAttribute(attributes);
				else if (localName.equals("R"))
					processRelationship(attributes);
				else if (localName.equals("ER"))
					processExternalRelationship(attributes);
				else if (localName.equals("T"))
					processTag(attributes);
				else if (localName.equals("D"))
					processDiagram(attributes);
				else if (localName.equals("DPL"))
					processDataPackagingLink(attributes);
				else if (localName.equals("LL"))
					processLineageLink(attributes);
				else if (localName.equals("SL"))
					processSemanticLink(attributes);
				else if (localName.equals("W"))
					processSteward(attributes);
			} catch (SQLException e) {
				// SAX callbacks may only throw SAXException, so the SQL error is wrapped here and
				// unwrapped again in save.
				throw new SAXException(e);
			}
		}		
	}
	
	private void processModel(Attributes attributes) throws SQLException {
		model.setType(getInt(attributes, "mt"));
		model.setTechnicalProfileId(getInt(attributes, "tp"));
		model.setBusinessProfileId(getInt(attributes, "bp"));
		// A missing object count is treated as 0, which marks the model as not saved.
		Integer objectCount = getInt(attributes, "o");
		if (objectCount == null) objectCount = 0;
		model.setSaved(objectCount > 0);
		init(content.getEntityType().getId(), model.getType(), objectCount);
	}

	private void processEntity(Attributes attributes) throws SQLException {
		DbProfileObject obj = new DbProfileObject(getObjId(attributes,"o")); 
		obj.setSystemType(getInt(attributes, "st"));
		obj.setEntityId(getInt(attributes, "et"));
		obj.setBusinessId(getInt(attributes, "bt"));
		obj.setName(getString(attributes, "n"));
		writeEntity(obj, true);
	}

	private void processAttribute(Attributes attributes) throws SQLException {
		DbProfileProperty prop = new DbProfileProperty();
		prop.setSystemType(getInt(attributes, "st"));
		prop.setPropertyId(getInt(attributes, "at"));
		prop.setBusinessId(getInt(attributes, "bt"));
		prop.setPosition(getInt(attributes, "p"));
		prop.setVal(getString(attributes, "v"));
		// The value is adjusted by the first matching case: an external model reference is
		// replaced by its translated model id, or by an empty string when the id has no mapping; a
		// stitching id is cleared; a custom attribute is kept only if it can be mapped.
		DbProfileObject obj = getObject(getObjId(attributes, "o"));
		if (isExternalModel(obj,prop)) {
			Integer modelId = getModelId(attributes,"v");
			prop.setVal(modelId==null ? "": String.valueOf(modelId));
		} else if (isStitching(obj, prop)) {
			prop.setVal("");
		} else if (isCustomAttribute(obj, prop)) {
			// The key is (system type, property id); when the mapped custom attribute applies
			// neither to the entity id nor to the business id (-1 if absent), prop becomes null
			// and nothing is written.
			ObjectIdentifier id = objIds!=null ? objIds.get(new ObjectIdentifier(prop.getSystemType().intValue(), prop.getPropertyId().intValue())) : null;
			CustomAttribute udp = id!=null ? udps.get(id.getObjectId()) : null;
			if (udp!=null && (udp.appliesTo(obj.getEntityId()) || udp.appliesTo(obj.getBusinessId()!=null ? obj.getBusinessId(): -1))) {
				// Both the property id and the business id are replaced by the id of the custom
				// attribute in this repository.
				prop.setPropertyId(udp.getId());
				prop.setBusinessId(udp.getId());
			} else {
				prop = null;					
			}
		}
		if (prop!=null) writeProperty(obj,prop);
	}

	private boolean isExternalModel(DbProfileObject obj, DbProfileProperty prop) {
		if (obj.getSystemType()!=null) {
			// Objects of system type 6 or 4 both qualify only when the property has system type 6.
			if (obj.getSystemType().intValue() == 6) {
				return (prop.getSystemType()!=null && prop.getSystemType().intValue()==6);
			} else if (obj.getSystemType().intValue() == 4) {
				return (prop.getSystemType()!=null && prop.getSystemType().intValue()==6);
			}
		}
		return false;
	}

	private boolean isStitching(DbProfileObject obj, DbProfileProperty prop) {
		return obj.getSystemType()!=null && obj.getSystemType().intValue() == 4 &&
				prop.getPropertyId()!=null && prop.getPropertyId().intValue() == ConfigurationConstants.STITCHING_ID_ID;
	}

	private boolean isCustomAttribute(DbProfileObject obj, DbProfileProperty prop) {
		// Decided by the property's system type alone; obj is not consulted.
		return prop.getSystemType()!=null && prop.getSystemType().intValue() == 14;
	}
	
	private void processRelationship(Attributes attributes) throws SQLException {
		DbProfileLink link = new DbProfileLink(getObjId(attributes, "d"));
		link.setGroupId(getInt(attributes, "gt"));
		link.setLinkId(getInt(attributes, "rt"));
		link.setBusinessId(getInt(attributes, "bt"));
		link.setPosition(getInt(attributes, "p"));
		link.setSystemType(getInt(attributes, "st"));
		writeLink(getObjId(attributes, "s"), link);
	}

	private void processExternalRelationship(Attributes attributes) throws SQLException {
		// Relationships are collected only when objIds is present and the target model id in "m"
		// translates to a repository model.
		if (objIds!=null && getModelId(attributes,"m")!=null) {
			ExternalRelationship r = new ExternalRelationship();
			r.setSrcId(getObjId(attributes, "s"));
			Integer dstObjectId = getInt(attributes, "d");
			// A missing destination object id defaults to 1.
			r.setDstId(new ObjectIdentifier(getModelId(attributes,"m"), dstObjectId!=null ? dstObjectId : 1));
			DbType t = new DbType();
			t.setSystemType(getInt(attributes, "st")); 
			if (model.getType()==302 && t.getSystemType()!=null && t.getSystemType().intValue()==4) {
				// file relationship of a model of type 302: technical and business types stay unset
			} else {
				t.setTechnicalType(getInt(attributes, "rt"));
				t.setBusinessType(getInt(attributes, "bt"));
			}
			// The group id from "gt" is passed to the relationship type; the third argument stays
			// null.
			DbRelationship rt = new DbRelationship(t, getInt(attributes, "gt"), null);
			rt.setPosition(getInt(attributes, "p"));
			r.setRelationshipType(rt);
			relationships.add(r);
		}
	}

	private void processTag(Attributes attributes) throws SQLException {
		ObjectIdentifier src = getObjId(attributes, "o");
		// Tags whose type and id are not in objIds, or without objIds, are skipped.
		ObjectIdentifier tag = objIds!=null ? objIds.get(new ObjectIdentifier(getInt(attributes, "tt"), getInt(attributes, "t"))) : null;
		Integer tagSeq = getInt(attributes, "ts");
		if (tag!=null) {
			// A missing tag sequence is written as 0.
			writeTag(src, tag.getObjectId(), tag.getModelId(), tagSeq!=null ? tagSeq : 0);
			// A tag whose mapped model id is -6 also gets a lineage link of type 1, with the tag
			// as both source and owner and the tagged object as destination.
			if (tag.getModelId() == -6) {
				writeLineageLink(tag, src, tag, 1);
			}
		}
	}

	private void processDiagram(Attributes attributes) throws SQLException {
		writeDiagram(getObjId(attributes, "o"), getString(attributes, "v"));
	}
	
	private void processDataPackagingLink(Attributes attributes) throws SQLException {
		writeDataPackagingLink(getObjId(attributes, "s"), getObjId(attributes, "d"), getInt(attributes, "lt"), getInt(attributes, "f"));
	}
	
	private void processLineageLink(Attributes attributes) throws SQLException {
		writeLineageLink(getObjId(attributes, "s"), getObjId(attributes, "d"), getObjId(attributes, "o"), getInt(attributes, "lt"));
	}
	
	private void processSemanticLink(Attributes attributes) throws SQLException {
		// The link's own model id comes first; source and destination model ids are translated
		// with getModelId, hashes are parsed from hex, and empty paths become SQL nulls.
		dbSemantic.addBatch(model.getModelId(),getModelId(attributes,"sm"),getBytes(attributes, "soh"),getNullString(attributes, "sov"),getModelId(attributes,"dm"),getBytes(attributes, "doh"),getNullString(attributes, "dov"));
		// Passing false lets the inherited flush decide from the pending row count whether the
		// batches are executed now.
		flush(false);
	}
	
	private void processSteward(Attributes attributes) throws SQLException {
		ObjectIdentifier src = getObjId(attributes, "o");
		ObjectIdentifier obj = null;
		Integer uid = getInt(attributes,"u");
		// A user id is resolved through objIds under the root model; only without one, or without
		// objIds, is the name and type lookup in stewards used.
		if (uid!=null && objIds!=null)
			obj = objIds.get(new ObjectIdentifier(Repository.ROOT.getModelId(),uid));
		else if (stewards!=null) {
			Integer type = getInt(attributes,"t");
			String name = getString(attributes,"n");
			Map<Integer,Grantee> g = stewards.get(name);
			if (g!=null) {
				Grantee grt = g.get(type);
				if (grt!=null)
					obj = grt.getId();
			}
		}
		if (obj!=null) {
			// src carries this reader's model id from getObjId; the user group id is the object id
			// of the resolved grantee.
			dbSteward.addBatch(src.getModelId(),src.getObjectId(),obj.getObjectId()); 
			flush(false);
		}
	}
	
	private ObjectIdentifier getObjId(Attributes attributes, String name) { 
		// A missing attribute gives a null object id under the current model.
		return new ObjectIdentifier(model.getModelId(),getInt(attributes,name));
	}
	private Integer getModelId(Attributes attributes, String name) { 
		Integer id = getInt(attributes,name);
		// Missing and 0 ids are returned unchanged; any other id is translated through objIds,
		// e.g. 12 mapped to (root, 40) returns 40, and an id with no mapping returns null.
		if (objIds!=null && id!=null && id!=0) {
			ObjectIdentifier o = objIds.get(new ObjectIdentifier(Repository.ROOT.getModelId(),id)); 
			if (o!=null) 
				id = o.getObjectId();
			else
				id = null;
		}
		return id;
	}
	private byte[] getBytes(Attributes attributes, String name) {
		String value = attributes.getValue(name);
		if (value!=null && !value.isEmpty()) {
			// The attribute text is converted by HashUtil.fromHexString; absent or empty text
			// gives null.
			return HashUtil.fromHexString(value);
		} else {
			return null;
		}
	}
	private Integer getInt(Attributes attributes, String name) {
		String value = attributes.getValue(name);
		if (value!=null && !value.isEmpty()) {
			// Text that is not a number throws NumberFormatException, which is not wrapped and
			// leaves save unchanged.
			return Integer.parseInt(value);
		} else {
			return null;
		}
	}
	private String getString(Attributes attributes, String name) {
		String value = attributes.getValue(name);
		// Unlike getNullString, a missing attribute yields an empty string, and an empty value
		// stays empty.
		if (value==null) value = "";
		return value;
	}
	private String getNullString(Attributes attributes, String name) {
		String value = attributes.getValue(name);
		if (value!=null && !value.isEmpty())
			return value;
		else
			return null;
	}
}
