/*
 * Streams one model's profile into the repository tables as batched inserts, with one prepared
 * statement per table, and remembers each entity by its object ID. Entities, attributes and links
 * are queued as they are written. Links of system type 1 also record each destination's technical
 * and business parent. writeHashes later follows those parents to build a SHA-1 digest per entity
 * from its ancestor chain. An entity gets at most one object_hash row, so whichever hash is
 * written first for it wins. init must run before any call that indexes the per-object arrays.
 */
package MITI.server.services.repository.impl.database.serialization;

import MITI.sdk.util.HashUtil;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.contents.ContentType;
import MITI.server.services.repository.impl.database.profiler.DbProfileLink;
import MITI.server.services.repository.impl.database.profiler.DbProfileObject;
import MITI.server.services.repository.impl.database.profiler.DbProfileProperty;
import MITI.util.database.ColumnDef;
import MITI.util.database.MIRConnection;
import MITI.util.file.FileUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

public class ExternalWriter extends BatchWriter {
	private BatchStatement dbEntity;
	private BatchStatement dbProperty = null, dbLink = null, dbExtraLink = null;
	private BatchStatement dbTag = null, dbDataPackaging = null, dbLineage = null, dbDiagram = null, dbObjectHash = null;
	private int contentType, modelType;
	private DbProfileObject[] dbEntities;
	/**
	 * Indexed by child object ID, each holds the object ID of the child's parent. 0 means no
	 * parent was recorded, and computePath then looks up dbEntities[0]; when that is null, it
	 * starts a fresh digest.
	 */
	private int[] technicalParents, businessParents;

	public ExternalWriter(MIRConnection con) throws SQLException {
		dbEntity = createBatchStatement(con,
				"INSERT INTO entity(model_id, object_id, system_type, entity_type, business_type, object_name) VALUES(?,?,?,?,?,?)",
				ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.STRING);
		dbProperty = createBatchStatement(con,
				"INSERT INTO attribute(model_id, object_id, system_type, attribute_type, business_type, position, val) VALUES(?,?,?,?,?,?,?)",
				ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.STRING);
		dbLink = createBatchStatement(con,
				"INSERT INTO relationship(src_model_id, src_object_id, dst_model_id, dst_object_id, system_type, group_type, relationship_type, business_type, position) VALUES(?,?,?,?,?,?,?,?,?)",
				ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.INT,
				ColumnDef.INT, ColumnDef.INT);
		// The INSERT ... SELECT takes the destination from the entity table, so no relationship
		// row is produced when the destination model_id/object_id pair does not exist in entity at
		// execution time.
		dbExtraLink = createBatchStatement(con,
				"INSERT INTO relationship(src_model_id, src_object_id, dst_model_id, dst_object_id, system_type, group_type, relationship_type, business_type, position) SELECT ?, ?, model_id, object_id, ?, ?, ?, ?, ? FROM entity WHERE model_id=? and object_id=?",
				ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.INT,
				ColumnDef.INT, ColumnDef.INT);
		dbTag = createBatchStatement(con,
				"INSERT INTO tag_model_object(model_id, object_id, tag_id, tag_type, status) VALUES(?,?,?,?,?)",
				ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.INT);
		dbDiagram = createBatchStatement(con, "INSERT INTO diagram(model_id, object_id, is_editable, diagram, edit_level) VALUES(?,?,0,?,0)",
				ColumnDef.INT, ColumnDef.INT, ColumnDef.STRING);
		dbDataPackaging = createBatchStatement(con,
				"INSERT INTO data_packaging (model_id, src_object_id, dst_object_id, link_type, flags) VALUES (?,?,?,?,?)", ColumnDef.INT,
				ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.INT);
		dbLineage = createBatchStatement(con,
				"INSERT INTO mir_lineage_link (from_model_id, from_object_id, to_model_id, to_object_id, model_id, object_id, mapping_type) VALUES (?,?,?,?,?,?,?)",
				ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.INT);
		dbObjectHash = createBatchStatement(con, "INSERT INTO object_hash(model_id, object_id, hash_id) VALUES(?,?,?)", ColumnDef.INT,
				ColumnDef.INT, ColumnDef.BYTES);
	}

	/**
	 * Must precede writeEntity, writeLink and writeHashes, because they index the arrays by object
	 * ID. An ID above objectCount throws ArrayIndexOutOfBoundsException.
	 */
	protected void init(int contentType, int modelType, int objectCount) {
		this.contentType = contentType;
		this.modelType = modelType;
		dbEntities = new DbProfileObject[objectCount + 1]; // object ID's start from 1
		technicalParents = new int[objectCount + 1]; // object ID's start from 1
		businessParents = new int[objectCount + 1]; // object ID's start from 1
	}

	protected void addObject(DbProfileObject object) {
		// Stores a new DbProfileObject built from the argument rather than the argument itself, so
		// later changes to the caller's object do not reach this table.
		dbEntities[object.getId().getObjectId()] = new DbProfileObject(object);
	}

	protected DbProfileObject getObject(ObjectIdentifier id) {
		return dbEntities[id.getObjectId()];
	}

	protected DbProfileObject[] getObjects() {
		return dbEntities;
	}

	/**
	 * Returns the digest of the path from the root down to entity and caches it in messageDigests.
	 * Before it hashes the entity, it computes and caches the parent's digest, recursing up the
	 * chain.
	 */
	private MessageDigest computePath(DbProfileObject entity, int[] parentObjects, MessageDigest[] messageDigests) {
		MessageDigest md = null;
		try {
			// A reference comparison selects the ID kind: the business ID when walking business
			// parents, the entity ID otherwise.
			Integer id = parentObjects == businessParents ? entity.getBusinessId() : Integer.valueOf(entity.getEntityId());
			DbProfileObject parent = dbEntities[parentObjects[entity.getId().getObjectId()]];
			if (parent == null) {
				// No recorded parent, so the entity is a root and its path starts from an empty
				// SHA-1 digest.
				md = MessageDigest.getInstance("SHA1");
			} else {
				md = messageDigests[parent.getId().getObjectId()];
				if (md == null)
					computePath(parent, parentObjects, messageDigests);
				md = messageDigests[parent.getId().getObjectId()];
			}
			if ((md != null) && (id != null) && (id != 0)) {
				md = (MessageDigest) md.clone();
				md.update((String.valueOf(id) + "," + entity.getName() + '\u2028').getBytes(FileUtil.UTF8));
				messageDigests[entity.getId().getObjectId()] = md;
			}
		} catch (CloneNotSupportedException | NoSuchAlgorithmException e) {
		}
		// When the ID is null or 0, nothing is stored for this entity and the parent's digest, or
		// the fresh root digest, is returned as it is.
		return md;
	}

	private byte[] toBytes(MessageDigest md) {
		try {
			// digest() resets a MessageDigest, so it runs on a clone and the cached state stays
			// usable for descendants.
			return md == null ? null : ((MessageDigest) md.clone()).digest();
		} catch (CloneNotSupportedException shouldNeverHappen) {
			return null;
		}
	}

	protected void writeHashes(boolean isExternal) throws SQLException {
		// Non-editable models hash each entity's business path, then its technical path. Since
		// writeHash keeps only the first hash, the technical hash is written only when no business
		// hash was. Editable models instead hash the object ID, skipping object ID 1 unless
		// isExternal is set.
		if (!ContentType.isEditableModel(modelType)) {
			MessageDigest technicalPaths[] = new MessageDigest[dbEntities.length], businessPaths[] = new MessageDigest[dbEntities.length];
			for (DbProfileObject entity : dbEntities)
				if (entity != null) {
					if (entity.getBusinessId() != null) {
						MessageDigest md = businessPaths[entity.getId().getObjectId()];
						if (md == null)
							md = computePath(entity, businessParents, businessPaths);
						writeHash(entity, toBytes(md));
					}
					if (entity.getEntityId() != 0) {
						MessageDigest md = technicalPaths[entity.getId().getObjectId()];
						if (md == null)
							md = computePath(entity, technicalParents, technicalPaths);
						writeHash(entity, toBytes(md));
					}
				}
		} else
			for (DbProfileObject entity : dbEntities)
				if (entity != null && (isExternal || entity.getId().getObjectId() > 1) && entity.getEntityId() != 0)
					writeHash(entity, HashUtil.hash(entity.getId().getObjectId()));
	}

	/**
	 * For a positive object ID already in the table, an update replaces the stored entity, and
	 * either way no row is inserted. An update of an unseen ID stores the entity as given, while a
	 * plain write stores a new copy. IDs of 0 or below are inserted without being tracked.
	 */
	protected void writeEntity(DbProfileObject entity, boolean isUpdate) throws SQLException {
		if (entity.getId().getObjectId() > 0) {
			boolean duplicate = dbEntities[entity.getId().getObjectId()] != null;
			if (isUpdate)
				dbEntities[entity.getId().getObjectId()] = entity;
			if (duplicate)
				return;
			if (!isUpdate)
				addObject(entity);
		}
		dbEntity.addBatch(entity.getId().getModelId(), entity.getId().getObjectId(), entity.getSystemType(), entity.getEntityId(),
				entity.getBusinessId(), entity.getName());
		flush(false);
	}

	/**
	 * A null hash is skipped without marking the entity, so a later call can still supply one.
	 */
	private void writeHash(DbProfileObject entity, byte[] hash) throws SQLException {
		if (entity.isHashed() || hash == null)
			return;
		entity.setHashed(true);
		dbObjectHash.addBatch(entity.getId().getModelId(), entity.getId().getObjectId(), hash);
		flush(false);
	}

	/**
	 * When the attribute qualifies for value hashing, the entity's hash comes from the value text.
	 * Because that marks the entity hashed, any path or ID hash from a later writeHashes is
	 * ignored for it.
	 */
	protected void writeProperty(DbProfileObject entity, DbProfileProperty property) throws SQLException {
		dbProperty.addBatch(entity.getId().getModelId(), entity.getId().getObjectId(), property.getSystemType(), property.getPropertyId(),
				property.getBusinessId(), property.getPosition(), property.getVal());

		// Hash by attribute value, except for some model and content types
		if (property.getSystemType() != null && property.getSystemType() == 4 && !property.getVal().isEmpty()
				&& modelType != 107 && contentType != 311)
			writeHash(entity, HashUtil.hash(property.getVal()));
		flush(false);
	}

	protected void writeLink(ObjectIdentifier entityId, DbProfileLink link) throws SQLException {
		dbLink.addBatch(entityId.getModelId(), entityId.getObjectId(), link.getDstId().getModelId(), link.getDstId().getObjectId(),
				link.getSystemType(), link.getGroupId(), link.getLinkId(), link.getBusinessId(), link.getPosition());
		// Only system type 1 links on non-editable models feed the parent arrays. A later link to
		// the same destination overwrites the recorded parent, and links must be written before
		// writeHashes to take effect.
		if (link.getSystemType() == 1 && !ContentType.isEditableModel(modelType)) {
			if (link.getLinkId() != null)
				technicalParents[link.getDstId().getObjectId()] = entityId.getObjectId();
			if (link.getBusinessId() != null)
				businessParents[link.getDstId().getObjectId()] = entityId.getObjectId();
		}
		flush(false);
	}

	/**
	 * The bind order follows the SQL: source IDs first, then the link attributes, then the
	 * destination IDs used in the WHERE clause.
	 */
	protected void writeExtraLink(ObjectIdentifier parentId, DbProfileLink link) throws SQLException {
		dbExtraLink.addBatch(parentId.getModelId(), parentId.getObjectId(), link.getSystemType(), link.getGroupId(), link.getLinkId(),
				link.getBusinessId(), link.getPosition(), link.getDstId().getModelId(), link.getDstId().getObjectId());
		flush(false);
	}

	protected void writeTag(ObjectIdentifier entityId, int tagId, int type, int status) throws SQLException {
		dbTag.addBatch(entityId.getModelId(), entityId.getObjectId(), tagId, type, status);
		flush(false);
	}

	protected void writeDiagram(ObjectIdentifier entityId, String text) throws SQLException {
		// All pending batches are flushed first, and the diagram batch is executed at once, so
		// each diagram goes to the database on its own.
		flush(true); // flush before diagrams
		dbDiagram.addBatch(entityId.getModelId(), entityId.getObjectId(), text);
		dbDiagram.executeBatch();
	}

	protected void writeDataPackagingLink(ObjectIdentifier sourceId, ObjectIdentifier destinationId, int linkType, int flags)
			throws SQLException {
		// Only the source model ID is bound, because data_packaging has a single model_id column.
		dbDataPackaging.addBatch(sourceId.getModelId(), sourceId.getObjectId(), destinationId.getObjectId(), linkType, flags);
		flush(false);
	}

	protected void writeLineageLink(ObjectIdentifier fromStitching, ObjectIdentifier toStitching, ObjectIdentifier objectId, int mappingType)
			throws SQLException {
		dbLineage.addBatch(fromStitching.getModelId(), fromStitching.getObjectId(), toStitching.getModelId(), toStitching.getObjectId(),
				objectId.getModelId(), objectId.getObjectId(), mappingType);
		flush(false);
	}
}
