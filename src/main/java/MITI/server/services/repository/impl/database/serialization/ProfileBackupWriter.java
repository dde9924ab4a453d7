/*
 * Backs up one in-memory MIR model by profiling it with DbProfiler and replaying the profile
 * through the BackupWriter print hooks. The constructor builds the profile and keeps the
 * definitions of collected objects that the profiler actually profiled, setting diagrams aside.
 * The entity, attribute and relationship hooks all iterate that one list, so the three sections
 * cover the same objects. Lineage links are split: aggregations become data packaging links and
 * the rest become lineage links. The hooks for contents, external relationships, tags, stitchings,
 * stewards and semantic links emit nothing.
 */
package MITI.server.services.repository.impl.database.serialization;

import MITI.MIRException;
import MITI.lineage.links.Link;
import MITI.sdk.MIRDiagram;
import MITI.sdk.MIRModel;
import MITI.sdk.MIRObject;
import MITI.sdk.mix.MIRObjectCache;
import MITI.sdk.profiles.impl.MIRProfileId;
import MITI.sdk.util.ObjectCollector;
import MITI.server.services.common.external.CustomAttribute;
import MITI.server.services.common.external.EntityType;
import MITI.server.services.common.mir.ObjectDefinition;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.backup.BackupOptions;
import MITI.server.services.repository.backup.BackupWriter;
import MITI.server.services.repository.impl.ContextModelInfo;
import MITI.server.services.repository.impl.CustomAttributeCache;
import MITI.server.services.repository.impl.database.profiler.DbProfileLink;
import MITI.server.services.repository.impl.database.profiler.DbProfileObject;
import MITI.server.services.repository.impl.database.profiler.DbProfileProperty;
import MITI.server.services.repository.impl.database.profiler.DbProfiler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class ProfileBackupWriter extends BackupWriter<MIRException> {
	private CustomAttributeCache udps;
	private DbProfiler profiler = new DbProfiler();
	private DbDiagrams diagrams = null;
	private ArrayList<ObjectDefinition> objs = new ArrayList<>();

	public ProfileBackupWriter(ContextModelInfo contextModel, File backupPath, CustomAttributeCache udps, BackupOptions options,
			ObjectIdentifier modelId, MIRModel mirModel, MIRObjectCache cache) throws MIRException {
		super(contextModel, backupPath, options);
		this.udps = udps;
		profiler.add(contextModel.getType(), mirModel, null, modelId, cache);
		objs.clear();
		diagrams = new DbDiagrams(contextModel.getType(), profiler.getCache(), null);
		// Only collected objects that the profiler produced a profile object for are kept, so objs
		// never holds a definition whose profile lookup returns null.
		for (MIRObject obj : new ObjectCollector(new short[] { 33 }).collect(mirModel)) {
			ObjectDefinition objId = profiler.getObjectDefinition(obj);
			if (profiler.getProfileObject(objId) != null) {
				objs.add(objId);
				if (obj instanceof MIRDiagram)
					diagrams.add((MIRDiagram) obj);
			}
		}
	}

	@Override
	public Collection<Link> getLinks() {
		return profiler.getLineageLinks();
	}

	@Override
	protected Integer getObjectCount() {
		return profiler.getObjectCount();
	}

	@Override
	protected ObjectIdentifier[] printContents() {
		// Returns null rather than any object identifiers.
		return null;
	}

	@Override
	protected void printCustomAttributes() {
		for (CustomAttribute customAttribute : udps.list()) {
			for (EntityType type : customAttribute.getScopes()) {
				int profileId = MIRProfileId.getProfileId(type.getId());
				// A custom attribute is printed when any of its scopes maps to the model's
				// technical or business profile. The break stops it from being printed once per
				// matching scope.
				if (model.getTechnicalProfileId() == profileId || model.getBusinessProfileId() == profileId) {
					printCustomAttribute(customAttribute.getId(), customAttribute.getName());
					break;
				}
			}
		}
	}

	@Override
	protected void printEntities() {
		for (ObjectDefinition objectId : objs) {
			DbProfileObject obj = profiler.getProfileObject(objectId);
			// obj is non-null here because the constructor admitted only profiled objects.
			printEntity(obj.getId().getObjectId(), obj.getSystemType(), obj.getEntityId(), obj.getBusinessId(), obj.getName());
		}
	}

	@Override
	protected void printAttributes() throws MIRException {
		for (ObjectDefinition objectId : objs)
			for (DbProfileProperty prop : profiler.getProperties(objectId)) {
				printAttribute(objectId.getObjectId(), prop.getSystemType(), prop.getPropertyId(), prop.getBusinessId(), prop.getPosition(),
						prop.getVal());
			}
	}

	@Override
	protected void printRelationships() throws MIRException {
		for (ObjectDefinition objectId : objs)
			for (DbProfileLink link : profiler.getLinks(objectId)) {
				printRelationship(objectId.getObjectId(), link.getDstId().getObjectId(), link.getSystemType(), link.getGroupId(),
						link.getLinkId(), link.getBusinessId(), link.getPosition());
			}
	}

	@Override
	protected void printExternalRelationships() {
	}

	@Override
	protected void printTags() {
	}

	@Override
	protected void printStitchings() {
	}

	@Override
	protected void printDiagrams() {
		for (MIRDiagram diagram : diagrams.getDiagrams())
			printDiagram(profiler.getObjectDefinition(diagram).getObjectId(), 0, diagrams.get(diagram));
	}

	@Override
	protected void printDataPackagingLinks() {
		// Aggregation links become data packaging links only when their destination was profiled,
		// and they carry the destination's lineage flags.
		for (Link link : profiler.getLineageLinks())
			if (link.isAggregation() && profiler.getProfileObject(link.getDestinationId()) != null)
				printDataPackagingLink(link.getSourceId().getObjectId(), link.getDestinationId().getObjectId(), (int) link.getType(),
						profiler.getLineageFlags(link.getDestinationId()));
	}

	@Override
	protected void printLineageLinks() {
		// Non-aggregation links are printed without checking whether their endpoints were
		// profiled.
		for (Link link : profiler.getLineageLinks())
			if (!link.isAggregation())
				printLineageLink(link.getSourceId().getObjectId(), link.getDestinationId().getObjectId(), link.getLinkId().getObjectId(),
						(int) link.getType());
	}

	@Override
	protected void printStewards() {
	}

	@Override
	protected void printSemanticLinks() {
	}
}
