/*
 * Profiles a model and writes it to the repository database, then stores its diagrams and preview
 * images. A saveContent overload first fills the profiler through profileModel, then creates the
 * diagram manager, then calls save. save walks the profiled model with this object as the visitor:
 * traverse filters objects, and pre_process writes entities, properties and links while it
 * collects diagrams and preview image values. After the walk, save writes hashes, lineage and
 * external links, checks the root and object validity, flushes, then writes diagrams and image
 * attachments. save closes the attachment statements when it ends, so each instance serves one
 * save.
 */
package MITI.server.services.repository.impl.database.serialization;

import MITI.MIRException;
import MITI.lineage.links.Link;
import MITI.messages.MIRRepositoryImpl.REPO;
import MITI.sdk.MIRDiagram;
import MITI.sdk.MIRModel;
import MITI.sdk.MIRObject;
import MITI.sdk.MIRPropertyType;
import MITI.sdk.MIRPropertyValue;
import MITI.sdk.MIR_Object;
import MITI.sdk.mix.MIRMixCache;
import MITI.sdk.mix.MIRObjectCache;
import MITI.server.services.common.attachment.Image;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.mir.ObjectDefinition;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.ModelInfo;
import MITI.server.services.repository.contents.ContentType;
import MITI.server.services.repository.impl.database.profiler.DbProfileLink;
import MITI.server.services.repository.impl.database.profiler.DbProfileObject;
import MITI.server.services.repository.impl.database.profiler.DbProfileProperty;
import MITI.server.services.repository.impl.database.profiler.DbProfiler;
import MITI.server.services.repository.impl.database.profiler.DbProfiles;
import MITI.util.Base64;
import MITI.util.Pair;
import MITI.util.database.MIRConnection;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.SortedSet;

/**
 * Model saver
 */
public class DbProfileWriter extends ExternalWriter implements MIR_Object.MIRGenericTraversalOperation<SQLException>
{
	private MIRConnection db;
	/**
	 * Holds the profiled objects, properties, links and object cache; filled by profileModel and
	 * read during traversal and save.
	 */
	private DbProfiler profiler = new DbProfiler();
	/**
	 * Stays null until a saveContent overload creates it after profiling; pre_process adds
	 * diagrams to it, so it must exist before the traversal starts.
	 */
	private DbDiagrams diagrams = null;
	/**
	 * Preview image property values with a non-empty value, gathered during traversal and written
	 * as attachments at the end of save.
	 */
	private ArrayList<MIRPropertyValue> images = new ArrayList<MIRPropertyValue>();
	/**
	 * Prepared once in the constructor; writeAttachment tries the update first and falls back to
	 * the insert.
	 */
	private PreparedStatement dbUpdateAttachment, dbInsertAttachment;
	/**
	 * Counts traversed objects that had a profile or lineage object, for progress logging.
	 */
	private int totalObjectsProcessed = 0;
	/**
	 * Progress is logged each time the count reaches a multiple of this, e.g. at 500, 1000 and
	 * 1500.
	 */
	private static final int BATCH_OBJECT_COUNT = 500;

	public DbProfileWriter(MIRConnection db) throws SQLException
	{
		super(db);

		this.db = db;

		// Both statements find the object through its object_hash row; the INSERT ... SELECT
		// inserts nothing when no hash row exists for the model and object.
		dbUpdateAttachment = db.prepareStatement("UPDATE content_attachment SET metadata=?, data=? WHERE content_id=? AND hash_id=(SELECT hash_id FROM object_hash WHERE model_id=? AND object_id=?) AND attachment_id=? AND attachment_type=?");
		dbInsertAttachment = db.prepareStatement("INSERT INTO content_attachment(content_id, hash_id, attachment_id, attachment_type, attachment_name, metadata, data) SELECT ?, hash_id, ?, ?, ?, ?, ? FROM object_hash WHERE model_id=? AND object_id=?");
	}
	/**
	 * Reads the model from a file; a modelId of 0 is replaced by the type computed from the model.
	 */
	public ModelInfo saveContent(Entity entity, ObjectIdentifier providerId, int modelId, File file, boolean verify) throws MIRException, SQLException
	{
		REPO.MSG_LOADING_MODEL.log();

		MIRModel model;
		MIRMixCache cache = new MIRMixCache();

		model = cache.readFile(file);
		if (modelId == 0)
			modelId = ContentType.computeType(model);

		// Both the verify case and type 405 return an unsaved ModelInfo rooted at object 1 of the
		// provider's model, without profiling or writing anything.
		if (verify)
		{
			ModelInfo modelInfo = new ModelInfo(new ObjectIdentifier(providerId.getObjectId(), 1));
			modelInfo.setType(modelId);
			modelInfo.setSaved(false);
			return modelInfo;
		}
		else if (modelId == 405)
		{
			ModelInfo modelInfo = new ModelInfo(new ObjectIdentifier(providerId.getObjectId(), 1));
			modelInfo.setType(modelId);
			modelInfo.setSaved(false);
			return modelInfo;
		}

		profileModel(entity, providerId, modelId, model, null, cache);

		// The diagram manager looks for stored diagram XML in a "diagrams" folder beside the file
		// before building one.
		diagrams = new DbDiagrams(modelId, profiler.getCache(), file);

		return save(entity, providerId, modelId);
	}
	/**
	 * Saves an in-memory model with its cross-model links; with no file, every diagram is built in
	 * memory.
	 */
	public ModelInfo saveContent(Entity entity, ObjectIdentifier providerId, int modelId, MIRModel model, Map<MIRObject, Pair<ObjectIdentifier, Boolean>> links, MIRObjectCache cache) throws MIRException, SQLException
	{
		profileModel(entity, providerId, modelId, model, links, cache);

		diagrams = new DbDiagrams(modelId, profiler.getCache(), null);

		return save(entity, providerId, modelId);
	}
	private void profileModel(Entity entity, ObjectIdentifier providerId, int modelId, MIRModel model, Map<MIRObject, Pair<ObjectIdentifier, Boolean>> links, MIRObjectCache cache) throws MIRException
	{
		REPO.MSG_PROFILING_MODEL.log(providerId.toString(), model.getName());

		profiler.add(modelId, model, links, providerId, cache);
	}
	private ModelInfo save(Entity entity, ObjectIdentifier providerId, int modelId) throws MIRException, SQLException
	{
		try
		{
			REPO.MSG_SAVING_MODEL.log();

			init(entity.getEntityType().getId(), modelId, profiler.getObjectCount());

			// Passed to writeHashes; it becomes false only when the entity row for the root
			// resource was renamed.
			boolean delete = true;
			// For these types the root resource is object 1 of the provider's model; its entity
			// name is updated from the profiled object, and on success it is registered through
			// addObject.
			if (modelId == 106 ||
			    modelId == 401 ||
			    modelId == 402 ||
			    modelId == 403)
			{
				ObjectIdentifier resourceId = new ObjectIdentifier(providerId.getObjectId(), 1);

				PreparedStatement stmt = null;
				DbProfileObject parentObject = profiler.getProfileObject(resourceId);

				try
				{
					stmt = db.prepareStatement("UPDATE entity SET object_name=? WHERE model_id=? AND object_id=?");

					stmt.setString(1, parentObject.getName());
					stmt.setInt(2, resourceId.getModelId());
					stmt.setInt(3, resourceId.getObjectId());

					if (stmt.executeUpdate() > 0)
					{
						addObject(parentObject);
						delete = false;
					}
				}
				finally
				{
					MITI.util.database.DbUtil.close(stmt);
				}
			}

			// Runs traverse and pre_process over the model; this must precede writeHashes and the
			// link loop, which rely on the objects written here.
			profiler.getModel().depthTraversal(this);

			writeHashes(delete);

			for (Link link : profiler.getLineageLinks())
			{
				if (link.isAggregation())
				{
					// An aggregation link is written as a data packaging link only when getObject
					// finds its destination.
					if (getObject(link.getDestinationId()) != null)
						writeDataPackagingLink(link.getSourceId(), link.getDestinationId(), link.getType(), profiler.getLineageFlags(link.getDestinationId()));
				}
				else
					writeLineageLink(link.getSourceId(), link.getDestinationId(), link.getLinkId(), link.getType());
			}

			ObjectIdentifier root = profiler.getRoot();

			// The root must be object 1 of the model numbered by the provider's object id, e.g.
			// provider object 42 requires root (42, 1); any other root aborts the save.
			if (root.getModelId() != providerId.getObjectId() || root.getObjectId() != 1)
			{
				throw new SQLException(REPO.ERR_SERIALIZATION_FAILED.getMessage());
			}

			// A single object not marked valid fails the whole save.
			for (DbProfileObject object : getObjects())
			{
				if (object != null && object.isValid() == false)
				{
					throw new SQLException(REPO.ERR_SERIALIZATION_FAILED.getMessage());
				}
			}

			for (Map.Entry<ObjectIdentifier, ArrayList<DbProfileLink>> e : profiler.getExternalLinks().entrySet())
			{
				for (DbProfileLink link : e.getValue())
				{
					writeExtraLink(e.getKey(), link);
				}
			}

			// Pending writes are flushed before diagrams and attachments are written.
			flush(true);

			REPO.MSG_PROCESSED_OBJECTS_COUNT.log(totalObjectsProcessed, profiler.getObjectCount());

			if (diagrams.isEmpty() == false)
			{
				REPO.MSG_SAVING_DIAGRAMS.log();

				// Starts at 1 so the log reads "1 of n" for the first diagram.
				int processed = 1;

				for (MIRDiagram diagram : diagrams.getDiagrams())
				{
					ObjectDefinition objectId = profiler.getObjectDefinition(diagram);

					// Each diagram is serialized either from its stored XML file or by building it
					// from the model.
					writeDiagram(objectId,diagrams.get(diagram));
					REPO.MSG_PROCESSED_OBJECTS_COUNT.log(processed++, diagrams.size());
				}
			}

			for (MIRPropertyValue value : images)
			{
				ObjectDefinition objectId = profiler.getObjectDefinition(value.getElement());
				// Images are attached only to elements that received a profile object.
				if (profiler.getProfileObject(objectId) != null)
					writeAttachment(entity, objectId, new Image(Base64.decode(value.getValue())));
			}

			ModelInfo modelInfo = new ModelInfo(root);
			modelInfo.setType(modelId);
			modelInfo.setTechnicalProfileId(profiler.getTechnicalProfileId());
			modelInfo.setBusinessProfileId(profiler.getBusinessProfileId());
			return modelInfo;
		}
		finally
		{
			// Runs on success and failure alike, closing the writer and both attachment
			// statements.
			close();
			MITI.util.database.DbUtil.close(dbUpdateAttachment);
			MITI.util.database.DbUtil.close(dbInsertAttachment);
		}
	}

	/**
	 * Upserts one image attachment keyed by content id, object hash, attachment id and attachment
	 * type. The type is stored as its enum ordinal, so reordering that enum changes the meaning of
	 * stored rows. The update binds the data as bytes while the insert binds it as a stream.
	 */
	private void writeAttachment(Entity entity, ObjectIdentifier objectId, Image image) throws SQLException
	{
		dbUpdateAttachment.setString(1, image.getMetadata());
		dbUpdateAttachment.setBytes(2, image.getData());
		dbUpdateAttachment.setInt(3, entity.getId().getObjectId());	// content_id
		dbUpdateAttachment.setInt(4, objectId.getModelId());		// model_id
		dbUpdateAttachment.setInt(5, objectId.getObjectId());		// object_id
		dbUpdateAttachment.setInt(6, image.getId());				// attachment_id
		dbUpdateAttachment.setInt(7, image.getType().ordinal());	// attachment_type

		if (dbUpdateAttachment.executeUpdate() == 0)
		{
			dbInsertAttachment.setInt(1, entity.getId().getObjectId());	// content_id
			dbInsertAttachment.setInt(2, image.getId());				// attachment_id
			dbInsertAttachment.setInt(3, image.getType().ordinal());	// attachment_type
			dbInsertAttachment.setString(4, image.getName());			// attachment_name
			dbInsertAttachment.setString(5, image.getMetadata());		// metadata
			dbInsertAttachment.setBinaryStream(6, new ByteArrayInputStream(image.getData()));	// data
			dbInsertAttachment.setInt(7, objectId.getModelId());		// model_id
			dbInsertAttachment.setInt(8, objectId.getObjectId());		// object_id

			dbInsertAttachment.executeUpdate();
		}
	}

	// traversal event starts here

	@Override
	public boolean traverse(MIRObject object)	// Filtering method for crawler.
	{
		// Objects the profiler rejects are not visited.
		return profiler.isValidObject(object);
	}
	@Override
	public void pre_process(MIRObject object, boolean first) throws MIRException, SQLException	// MIRObject traversing function.
	{
		// Only the first visit of an object is handled.
		if (first == true)
		{
			ObjectDefinition objectId = profiler.getObjectDefinition(object);
			DbProfileObject profileObject = profiler.getProfileObject(objectId);
			if (profileObject != null)
			{
				Collection<DbProfileProperty> properties = profiler.getProperties(objectId);
				writeEntity(profileObject, true);

				// Tables whose business type is the data-model table entity type also get their
				// paired profile object written.
				if (profileObject.getBusinessId() != null && profileObject.getBusinessId() == DbProfiles.getBizDmTableEntityType())
				{
					writeEntity(profiler.getOtherProfileObject(profileObject), true);
				}

				// properties
				for (DbProfileProperty prop : properties)
				{
					writeProperty(profileObject, prop);
				}

				// related links
				for (DbProfileLink link : profiler.getLinks(objectId))
				{
					DbProfileObject dstObject = profiler.getProfileObject(link.getDstId());

					// The destination entity is written, with the flag false, before the link that
					// points to it.
					writeEntity(dstObject, false);
					writeLink(objectId, link);
				}

				// Diagrams are only queued here; they are serialized after the flush in save.
				if (object instanceof MIRDiagram)
				{
					diagrams.add((MIRDiagram)object);
				}
			}
			else if (profiler.isLineageObject(objectId))
			{
				// Objects without a profile object but known to the profiler as lineage objects
				// are written with their properties and no links.
				profileObject = profiler.getLineageObject(objectId);

				writeEntity(profileObject, true);

				// properties
				for (DbProfileProperty prop : profiler.getProperties(objectId))
				{
					writeProperty(profileObject, prop);
				}
			}

			if (profileObject != null)
			{
				totalObjectsProcessed++;
				if (totalObjectsProcessed % BATCH_OBJECT_COUNT == 0)
				{
					REPO.MSG_PROCESSED_OBJECTS_COUNT.log(totalObjectsProcessed,profiler.getObjectCount());
				}
			}

			// Checked for every first visit, whether or not the object had a profile object.
			if (object instanceof MIRPropertyType)
			{
				MIRPropertyType mprop = (MIRPropertyType)object;
				// Only property types with usage "Image" and name "Preview" qualify; their values
				// are later decoded from Base64.
				if ("Image".equals(mprop.getUsage()) && "Preview".equals(mprop.getName()))
				{
					// The raw cast treats the instantiated values as property values; empty values
					// are skipped so no empty image is stored.
					for (MIRPropertyValue value : (SortedSet<MIRPropertyValue>)(SortedSet)mprop.getInstanciatedPropertyValues())
					{
						if (value.getValue().isEmpty() == false)
							images.add(value);
					}
				}
			}
		}
	}
	@Override
	public void post_process(MIRObject object)
	{
	}
}
