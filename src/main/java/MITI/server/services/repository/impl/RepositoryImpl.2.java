package MITI.server.services.repository.impl;
import MITI.messages.MIRDbUtil.SVRUTL;
import MITI.messages.MIRRepositoryImpl.REPO;
import MITI.sdk.MIRElementType;
import MITI.sdk.MIRMetaAttribute;
import MITI.sdk.MIRMetaClass;
import MITI.sdk.MIRMetaLink;
import MITI.sdk.MIR_Object;
import MITI.server.services.Services;
import MITI.server.services.authorization.AuthorizationInternal;
import MITI.server.services.common.AuthenticationException;
import MITI.server.services.common.AuthorizationException;
import MITI.server.services.common.IllegalNameException;
import MITI.server.services.common.LicenseException;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.external.Attribute;
import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.mir.AttributeValue;
import MITI.server.services.common.mir.ObjectDefinition;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.Connection;
import MITI.server.services.repository.ContextInfo;
import MITI.server.services.repository.DeleteDependenciesException;
import MITI.server.services.repository.Dependency;
import MITI.server.services.repository.Repository;
import MITI.server.services.repository.RepositoryInternal;
import MITI.server.services.repository.RepositoryUtil;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.statement.Delete;
import MITI.server.services.repository.impl.database.statement.mir.CheckUniqueName;
import MITI.server.services.repository.impl.database.statement.mir.CreateMirAttribute;
import MITI.server.services.repository.impl.database.statement.mir.CreateMirObject;
import MITI.server.services.repository.impl.database.statement.mir.CreateMirRelationship;
import MITI.server.services.repository.impl.database.statement.mir.SetMirCustomAttribute;
import MITI.server.services.repository.impl.database.statement.repository.GetInternalContentId;
import MITI.server.services.schedule.internal.ScheduleInternal;
import MITI.server.services.search.internal.SearchInternal;
import MITI.util.DateUtil;
import MITI.util.database.MIRConnection;
import MITI.util.database.Transaction;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class RepositoryImpl extends RepositoryInternal {

	private RepositoryDataSource ds = null;
	private Services services = null;
	private ModelCache modelCache = null;

	@Override
	public ObjectIdentifier getInternalContentId(SessionHandle session, ObjectIdentifier id, ObjectIdentifier rootId)
			throws AuthenticationException, AuthorizationException, ServiceException {
		checkRepositoryObject(id);
		// Read access is checked on rootId when given, otherwise on id.
		if (rootId != null) {
			checkRepositoryObject(rootId);
			checkReadObject(session, rootId);
		} else
			checkReadObject(session, id);
		GetInternalContentId query = new GetInternalContentId(id, rootId);
		ds.executeStatement(query);
		return query.getResult();
	}

	@Override
	public ObjectIdentifier getLatestMultiModelVersion(SessionHandle session, ObjectIdentifier id)
			throws AuthenticationException, AuthorizationException, ServiceException {
		checkRepositoryObject(id);
		checkReadObject(session, id);
		// Returns null when the model is not cached or has no root content. Otherwise it returns
		// the first listed version of the root content whose model ids include this model.
		ContextModelInfo contextModel = modelCache.getModel(id);
		if (contextModel != null) {
			ObjectIdentifier rootContentId = contextModel.getRootContentId();
			if (rootContentId != null) {
				for (ObjectIdentifier modelId : modelCache.listVersions(rootContentId)) {
					if (modelCache.getModel(modelId).getModelIds().contains(contextModel.getModelId()))
						return modelId;
				}
			}
		}
		return null;
	}

	@Override
	public ObjectIdentifier getVersionInContext(SessionHandle session, ObjectIdentifier rootId, ObjectIdentifier rootRepositoryVersionId) throws AuthenticationException, AuthorizationException, ServiceException {
		checkRepositoryObject(rootId);
		checkReadObject(session, rootId);
		TreeSet<Long> rootModelIds = new TreeSet<Long>();
		// Model ids are gathered from the whole context of rootId. The first version of
		// rootRepositoryVersionId whose object id is among them is returned, otherwise null.
		for (ContextInfo info : getContextInfo(rootId, -1))
			rootModelIds.add(info.getModelId());
		for (ObjectIdentifier modelId : modelCache.listVersions(rootRepositoryVersionId)) {
			if (rootModelIds.contains(modelId.getObjectId())) 
				return modelId;	
		}
		return null;
	}
	

	/**
	 * Rules: name must not be null. A blank name is accepted only for result types 331 and 293.
	 * "." and ".." are always rejected. A slash is rejected for types derived from 158 or 31,
	 * except type 311. The uniqueness check under the parent id and link type ignores excludeId
	 * and is skipped for 330, 293 and 311.
	 */
	private void checkName(ObjectIdentifier id, int linkType, ObjectIdentifier excludeId, int resultType, String name)
			throws IllegalNameException, ServiceException {
		if (name.trim().isEmpty()) {
			if ((resultType != 331) && (resultType != 293))
				throw new IllegalNameException(SVRUTL.ERR_NAME_IS_EMPTY.getMessage());
		} else {
			if (name.equals(".") || name.equals(".."))
				throw new IllegalNameException(SVRUTL.ERR_NAME_ALREADY_EXISTS.getMessage());
			if (name.contains("/") && (resultType != 311)) {
				if (MIR_Object.isInstanceOf((short) resultType, (short) 158)
						|| MIR_Object.isInstanceOf((short) resultType, (short) 31))
					throw new IllegalNameException(SVRUTL.ERR_NAME_CONTAINS_SLASH.getMessage());
			}
		}
		if ((resultType != 330) && (resultType != 293)
				&& (resultType != 311)) {
			CheckUniqueName checkUniqueNameStmt = new CheckUniqueName(id, linkType, name, excludeId);
			ds.executeStatement(checkUniqueNameStmt);
			if (!checkUniqueNameStmt.isUnique())
				throw new IllegalNameException(SVRUTL.ERR_NAME_ALREADY_EXISTS.getMessage());
		}
	}

	@Override
	public ObjectIdentifier create(SessionHandle session, short type, String name, AttributeValue[] attrArray,
			ObjectIdentifier parentId) throws AuthenticationException, AuthorizationException, LicenseException,
			IllegalNameException, ServiceException {
		if (!RepositoryUtil.isUserObject(type))
			throw new ServiceException(REPO.ERR_INVALID_ELEMENT_TYPE.getMessage(MIRElementType.getName(type)));
		ObjectDefinition id = createInternal(session, parentId, name, type, attrArray);
		// Only user objects are audited. createSystem creates without an audit entry.
		services.getAudit().create(session, parentId, id, type, name);
		return id;
	}

	@Override
	public ObjectIdentifier createSystem(SessionHandle session, short type, String name, AttributeValue[] attrArray,
			ObjectIdentifier parentId) throws AuthenticationException, AuthorizationException, IllegalNameException,
			ServiceException {
		if (!RepositoryUtil.isSystemObject(type))
			throw new ServiceException(REPO.ERR_INVALID_ELEMENT_TYPE.getMessage(MIRElementType.getName(type)));
		return createInternal(session, parentId, name, type, attrArray);
	}

	@Override
	public ObjectIdentifier createVersion(SessionHandle session, ObjectIdentifier id, String name,
			AttributeValue[] attrArray)
			throws ServiceException, AuthenticationException, AuthorizationException {
		checkRepositoryObject(id);
		short objectType = getObjectType(id);
		ObjectDefinition objectDef = new ObjectDefinition(id, objectType);
		short versionType = getVersionType(objectType);
		if (versionType == -1)
			throw new ServiceException(REPO.ERR_INVALID_ELEMENT_TYPE.getMessage(MIRElementType.getName(objectType)));
		// Source names are copied only when the caller supplies neither attribute 174 nor 287, and
		// never for type 311. A caller 174 value also replaces the name argument. Entries with a
		// null value or flagged as UDP are dropped.
		boolean copyAttrs = (objectType != 311);
		HashSet<AttributeValue> attributes = new HashSet<AttributeValue>();
		if (attrArray != null) {
			for (AttributeValue attrValue : attrArray) {
				if (attrValue.getValue() != null && !attrValue._isUdp()) {
					if (attrValue.getId() == 174) {
						name = attrValue.getValue();
						copyAttrs = false;
					} else if (attrValue.getId() == 287)
						copyAttrs = false;
					attributes.add(attrValue);
				}
			}
		}
		if (copyAttrs) {
			// carry the source object's names over to the new version
			ObjectDefinition definition = singleGet(session, id, null);
			// Name 174 is stored as 287 and attribute 65 as 288 on the version. For example, a
			// source named "Sales" gives a version whose 287 is "Sales".
			for (AttributeValue value : definition.getAttributes()) {
				if (value.getType() == 174)
					attributes.add(new AttributeValue((short) 287, value.getValue()));
				else if (value.getType() == 65)
					attributes.add(new AttributeValue((short) 288, value.getValue()));
			}
		}

		// 429 is "false" only for types 308 and 311. 428 is always "true".
		attributes.add(new AttributeValue((short) 429,
				((objectType == 308) || (objectType == 311)) ? "false"
						: "true"));
		attributes.add(new AttributeValue((short) 428, "true"));

		ObjectDefinition version = createInternal(session, id, name, versionType,
				attributes.toArray(new AttributeValue[attributes.size()]));

		// Versions of type 311 are not audited.
		if (objectType != 311)
			services.getAudit().create(session, id, version, versionType, name);
		return version;
	}

	/**
	 * Type 168 versions as 169; every other type versions as 31.
	 */
	private short getVersionType(short type) {
		if (type == 168)
			return 169;
		return 31;
	}

	private ObjectDefinition createInternal(SessionHandle session, ObjectIdentifier parentId, String name,
			short objectType, AttributeValue[] AttributesArray)
			throws ServiceException, AuthenticationException, AuthorizationException {
		return createInternal(session, parentId, name, objectType, convertAttributes(objectType, AttributesArray));
	}

	private ObjectDefinition createInternal(SessionHandle session, ObjectIdentifier parentId, String name,
			short objectType, Attribute... attributes)
			throws ServiceException, AuthenticationException, AuthorizationException {
		// Application-admin and security-admin types need the matching admin session. Type 293
		// needs only read access on the parent. Anything else needs admin rights on the parent.
		checkRepositoryObject(parentId);
		if (RepositoryUtil.isApplicationAdminObject(objectType))
			checkApplicationAdminSesion(session);

		else if (RepositoryUtil.isSecurityAdminObject(objectType))
			checkSecurityAdminSesion(session);

		else if (objectType == 293)
			checkReadObject(session, parentId);
		else
			checkAdminObject(session, parentId);
		final short parentObjectType = getObjectType(parentId);
		Transaction<ObjectDefinition> transaction = new Transaction<ObjectDefinition>() {
			@Override
			protected ObjectDefinition run(MIRConnection connection)
					throws SQLException, AuthenticationException, AuthorizationException, ServiceException {
				ObjectIdentifier id = modelCache.getNextObjectId(Repository.ROOT);
				short parentToChildType = new ObjectDefinition(parentId, parentObjectType).getObjectType();
				short childType = objectType;
				MIRMetaLink link = RepositoryDBUtil.getAggregationLink(parentToChildType, childType);
				checkName(parentId, link.getID(), null, childType, name);
				String createTime = DateUtil.formatSimpleDate(System.currentTimeMillis(), true);
				MIRMetaClass metaClass = MIRMetaClass.getByElementType(childType);
				// custom attributes are ordered after the built-in ones
				TreeMap<AttributeType, Attribute> allAttributes = new TreeMap<AttributeType, Attribute>(new Comparator<AttributeType>() {
					@Override
					public int compare(AttributeType o1, AttributeType o2) {
						if ((o1.getSystemType() == 14)
								|| (o2.getSystemType() == 14)) {
							if (o1.getSystemType() == o2.getSystemType())
								return o1.getId() - o2.getId();
							if (o1.getSystemType() == 14)
								return 1;
							return -1;
						}
						return o1.getId() - o2.getId();
					}
				});
				for (byte attributeid = 0; attributeid < metaClass.getAttributeCount(); attributeid++) {
					MIRMetaAttribute metaAttibute = metaClass.getAttribute(attributeid);
					// Attributes owned by element type 33 are not seeded, so a caller value for
					// them is rejected above.
					if (metaAttibute.getOwner().getElementType() == 33)
						continue;
					Attribute attribute = new Attribute(new AttributeType(metaAttibute.getID()),
							metaAttibute.getDefaultValue().toString());
					allAttributes.put(attribute.getType(), attribute);
				}
				// Custom attributes are added as given. Attribute 174 is skipped because the name
				// is written separately below. Any other attribute must already be a seeded
				// default of the meta class, or the transaction fails with
				// ERR_INVALID_ATTRIBUTE_TYPE.
				for (Attribute attr : attributes) {
					if (attr.getType().getSystemType() == 14)
						allAttributes.put(attr.getType(), attr);

					else if (attr.getType().getId() != 174) {
						Attribute targetAttr = allAttributes.get(attr.getType());
						if (targetAttr != null)
							targetAttr.setValue(attr.getValue());
						else
							throw new ServiceException(
									REPO.ERR_INVALID_ATTRIBUTE_TYPE.getMessage(attr.getType().toString()));
					}
				}
				// The object row comes first, then its name attribute 174, then the aggregation
				// link to the parent, then every attribute, all inside this transaction.
				ds.executeStatement(new CreateMirObject(id, (short) childType, name));
				ds.executeStatement(
						new CreateMirAttribute(id, (short) childType, 174, name));
				ds.executeStatement(new CreateMirRelationship(parentId, link, id));
				for (Attribute attr : allAttributes.values()) {
					// Attributes 147 and 225 always take the creation time, overriding both
					// defaults and caller values.
					if ((attr.getType().getId() == 147)
							|| (attr.getType().getId() == 225))
						attr.setValue(createTime);
					if (attr.getType().getSystemType() == 14)
						ds.executeStatement(new SetMirCustomAttribute(id, (short) childType, attr.getType().getId(),
								attr.getValue()));
					else
						ds.executeStatement(new CreateMirAttribute(id, (short) childType, attr.getType().getId(),
								attr.getValue()));
				}
				updateLastModificationTime(id);
				updateSearch(id);
				return new ObjectDefinition(id, objectType, name);
			}
		};
		return ds.executeTransaction(transaction);
	}

	@Override
	public ObjectIdentifier copyHarvestableContent(SessionHandle session, ObjectIdentifier parentId, ObjectIdentifier id,
			String name) throws AuthenticationException, AuthorizationException, ServiceException {
		checkReadObject(session, id);
		Entity entity = getMirEntity(session, id,
				new AttributeType[] { new AttributeType(207),
						new AttributeType(382),
						new AttributeType(525),
						new AttributeType(464),
						new AttributeType(385)
				} );
		// Only type 308 content can be copied. The copy goes through the same name check, so
		// copying into the source's own parent under its name fails as a duplicate.
		if (entity.getEntityType().getId() != 308)
			throw new ServiceException(REPO.ERR_COPY_INVALID_CONTENT_TYPE.getMessage());
		Transaction<ObjectIdentifier> transactionCopy = new Transaction<ObjectIdentifier>() {
			@Override
			protected ObjectIdentifier run(MIRConnection connection)
					throws SQLException, AuthenticationException, AuthorizationException, ServiceException {
				// With no parentId the copy is placed beside the source. Only these five
				// attributes are carried over. An existing 899 link is recreated to the same
				// target.
				ObjectDefinition copy = createInternal(session, parentId == null ? getParentMirEntity(session, id).getId() : parentId,
						name, (short) entity.getEntityType().getId(),
						entity.getAttribute(new AttributeType(207)),
						entity.getAttribute(new AttributeType(382)),
						entity.getAttribute(new AttributeType(525)),
						entity.getAttribute(new AttributeType(464)),
						entity.getAttribute(new AttributeType(385)));
				ObjectDefinition use = getUnaryLink(session, id, (short) 899, null);
				if (use != null)
					linkInternal(session, copy, use, MIRMetaLink.getByAssociationType((short) 899));
				return copy;
			}
		};
		return ds.executeTransaction(transactionCopy);
	}

	@Override
	public void delete(SessionHandle session, final boolean checkUpdate, final ObjectIdentifier... ids)
			throws AuthenticationException, AuthorizationException, ServiceException {
		// Parents are looked up before deletion because the audit entries need them afterwards.
		// Every type is checked before anything is deleted, so one invalid id rejects the whole
		// call.
		final TreeMap<Entity, Entity> entityMap = new TreeMap<Entity, Entity>();
		for (Entity entity : getMirEntities(session, ids, null)) {
			entityMap.put(entity, getParentMirEntity(session, entity.getId()));
			if (!RepositoryUtil.isUserObject((short) entity.getEntityType().getId())
					&& !MIR_Object.isInstanceOf((short) entity.getEntityType().getId(), (short) 31))
				throw new ServiceException(REPO.ERR_INVALID_ELEMENT_TYPE.getMessage(entity.getEntityType().getDisplayName()));
		}
		deleteInternal(session, checkUpdate, Arrays.asList(ids));
		for (Map.Entry<Entity, Entity> entry : entityMap.entrySet())
			services.getAudit().delete(session, entry.getValue().getId(), entry.getKey());
	}

	@Override
	public void deleteSystem(SessionHandle session, ObjectIdentifier id)
			throws AuthenticationException, AuthorizationException, ServiceException {
		short objectType = getObjectType(id);
		if (!RepositoryUtil.isSystemObject(objectType))
			throw new ServiceException(REPO.ERR_INVALID_ELEMENT_TYPE.getMessage(MIRElementType.getName(objectType)));
		deleteInternal(session, false, Collections.singleton(id));
	}

	private void deleteInternal(final SessionHandle session, final boolean checkUpdate,
			final Collection<ObjectIdentifier> ids) throws AuthenticationException, AuthorizationException, ServiceException {
		for (ObjectIdentifier id : ids) {
			checkRepositoryObject(id);
			short type = getObjectType(id);
			if (RepositoryUtil.isApplicationAdminObject(type))
				checkApplicationAdminSesion(session);
			else if (RepositoryUtil.isSecurityAdminObject(type))
				checkSecurityAdminSesion(session);
			else if (type == 293)
				checkReadObject(session, id);
			else
				checkAdminObject(session, id);
			// Negative object ids are system objects and are never deleted.
			if (id.getObjectId() < 0 )
				throw new ServiceException(REPO.ERR_DELETE_SYSTEM_OBJECT.getMessage());
		}
		Collection<Dependency> dependencies = listDependencies(session, ids, true, false, true, true);
		TreeSet<ObjectIdentifier> dependant = new TreeSet<ObjectIdentifier>();
		for (Dependency dep : dependencies)
			if (dep.preventsDelete())
				dependant.add(dep.getDstContent().getId());
		// A blocking dependency aborts the delete unless checkUpdate is true and the session can
		// update every dependent content. Even then, only configuration-model dependencies are
		// cleared here, by removing the source version from the configuration.
		if (!dependant.isEmpty()) {
			if (!checkUpdate || !services.getAuthorization().canUpdateObjects(session,
					dependant.toArray(new ObjectIdentifier[dependant.size()]))) {
				throw new DeleteDependenciesException(REPO.ERR_CANNOT_DELETE_OBJECT.getMessage());
			} else {
				for (Dependency dep : dependencies) {
					if (dep.preventsDelete() && (dep.getType() == Dependency.DependencyType.CONFIGURATION_MODEL)) {
						services.getConfiguration().delete(session, dep.getDstVersion().getId(),
								new ObjectIdentifier[] { dep.getSrcVersion().getId() });
					}
				}
			}
		}
		// Only ids the statement reports as deleted get model, search, schedule and authorization
		// cleanup. When results are null, nothing is cleaned.
		Delete delete = new Delete(session.getUserId(), ids);
		ds.executeStatement(delete);
		ObjectIdentifier[] results = delete.getResults();
		TreeSet<ObjectIdentifier> deleted = new TreeSet<ObjectIdentifier>();
		if (results != null)
			for (ObjectIdentifier id : results) {
				ContextModelInfo model = modelCache.getModel(id);
				if (model != null) {
					((SearchInternal) services.getSearch()).deleteModel(model);
					modelCache.deleteModel(id);
				}
				((ScheduleInternal) services.getSchedule()).deleteAllSchedules(session, id);
				((SearchInternal) services.getSearch()).deleteObject(id);
				deleted.add(id);
			}
		// drop connections of surviving mapping models that pointed at deleted content
		for (Dependency dep : dependencies) {
			// Covers every version of the surviving mapping model and removes only connections to
			// the deleted source content.
			if ((dep.getType() == Dependency.DependencyType.MAPPING_MODEL) && dep.isReverse()
					&& deleted.contains(dep.getSrcContent().getId()) && !deleted.contains(dep.getDstContent().getId())) {
				for (ObjectIdentifier id : modelCache.listVersions(dep.getDstContent().getId())) {
					for (Connection conn : listConnections(session, id))
						if (dep.getSrcContent().getId().equals(conn.getContentId()))
							deleteConnection(session, conn.getId(), false);
				}
			}
		}

		((AuthorizationInternal) services.getAuthorization()).delete(session, deleted);
	}

	@Override
	public void move(SessionHandle session, ObjectIdentifier moveId, ObjectIdentifier targetId)
			throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException {
		checkRepositoryObject(moveId);
		checkRepositoryObject(targetId);
		short moveType = getObjectType(moveId);
		// Only types derived from 158 can be moved. The old parent is read first because the audit
		// needs it after the move.
		if (!MIR_Object.isInstanceOf(moveType, (short) 158))
			throw new ServiceException(REPO.ERR_MOVE_OBJECT_TYPE.getMessage(MIRElementType.getName(moveType)));
		Entity oldParent = getParentMirEntity(session, moveId);
		moveInternal(session, moveId, targetId);

		Entity moved = getMirEntity(session, moveId, null);
		services.getAudit().move(session, moved, oldParent.getId(), targetId);
	}

}
