package MITI.server.services.repository.impl;

import MITI.MIRException;
import MITI.messages.MIRDbUtil.SVRUTL;
import MITI.sdk.util.HashUtil;
import MITI.sdk.util.PathUtil;
import MITI.server.services.Services;
import MITI.server.services.common.AuthenticationException;
import MITI.server.services.common.AuthorizationException;
import MITI.server.services.common.IllegalNameException;
import MITI.server.services.common.LicenseException;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.external.Attribute;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.ids.ContentIdentifier;
import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.Tag;
import MITI.server.services.common.tag.TagStatus;
import MITI.server.services.common.tag.global.GlobalTag;
import MITI.server.services.common.tag.user.FavoriteUserTag;
import MITI.server.services.common.tag.user.ShareableTag;
import MITI.server.services.common.tag.user.UserCollection;
import MITI.server.services.repository.ContentTag;
import MITI.server.services.repository.DuplicateLabelException;
import MITI.server.services.repository.ModelInfo;
import MITI.server.services.repository.Repository;
import MITI.server.services.repository.RepositoryInternal;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.statement.GetObjectByNativeId;
import MITI.server.services.repository.impl.database.statement.editable.ListContentTags;
import MITI.server.services.repository.impl.database.statement.ids.AddObjectIdHash;
import MITI.server.services.repository.impl.database.statement.ids.GetEntityByHash;
import MITI.server.services.repository.impl.database.statement.ids.GetObjectByHash;
import MITI.server.services.repository.impl.database.statement.ids.GetObjectHash;
import MITI.server.services.repository.impl.database.statement.ids.GetObjectsHash;
import MITI.server.services.repository.impl.database.statement.tag.ListTaggedContentObjects;
import MITI.server.services.repository.impl.database.statement.tag.ListTaggedContextObjects;
import MITI.server.services.repository.impl.database.statement.tag.TagContentObject;
import MITI.server.services.repository.impl.database.statement.tag.TagModelObject;
import MITI.server.services.repository.impl.database.statement.tag.UntagContentObject;
import MITI.server.services.repository.impl.database.statement.tag.UntagModelObject;
import MITI.server.services.repository.impl.database.statement.tag.UpdateTagContentObject;
import MITI.server.services.repository.impl.database.statement.tag.UpdateTagModelObject;
import MITI.server.services.repository.impl.database.statement.tag.user.CreateUserTag;
import MITI.server.services.repository.impl.database.statement.tag.user.DeleteUserTag;
import MITI.server.services.repository.impl.database.statement.tag.user.ListObjectTagIds;
import MITI.server.services.repository.impl.database.statement.tag.user.ListUserTagIds;
import MITI.server.services.repository.impl.database.statement.tag.user.UpdateUserTag;
import MITI.server.services.repository.impl.tag.user.CollectionCache;
import MITI.util.database.MIRConnection;
import MITI.util.database.Transaction;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implementation of the Repository Service
 */
public class RepositoryImpl extends RepositoryInternal {

	private RepositoryDataSource ds = null;
	private Services services = null;
	private ModelCache modelCache = null;
	private CollectionCache collectionCache = null;

	/**
	 * Drops, in place on the given tag, every shared-with grantee that the caller's session cannot
	 * resolve, so callers only see grantees they are allowed to see. The tag instance passed in is
	 * the one returned, so the removal is visible to whoever holds it.
	 */
	private <T extends ShareableTag> T buildTag(SessionHandle sessionId, T tag) throws AuthenticationException, AuthorizationException {
		Iterator<ObjectIdentifier> i = tag.getSharedWithGranteeIds().iterator();
		while (i.hasNext()) {
			if (services.getAuthorization().getGrantee(sessionId, i.next()) == null) {
				i.remove();
			}
		}
		return tag;
	}

	/**
	 * Collection methods
	 */

	@Override
	public Collection<UserCollection> listCollections(SessionHandle sessionId) throws AuthenticationException, AuthorizationException, ServiceException {
		return listCollections(sessionId, false);
	}

	@Override
	public Collection<UserCollection> listFavoriteCollections(SessionHandle sessionId) throws AuthenticationException, AuthorizationException, ServiceException {
		return listCollections(sessionId, true);
	}

	/**
	 * Shared by the plain and favorite listings. The flag picks both the tag type queried and the
	 * variant asked of the cache.
	 */
	private Collection<UserCollection> listCollections(SessionHandle sessionId, boolean favorite) throws AuthenticationException, AuthorizationException, ServiceException {
		ArrayList<UserCollection> tags = new ArrayList<UserCollection>();
		// -12: favorite collection tag type, -10: collection tag type
		ListUserTagIds l = new ListUserTagIds(favorite ? -12 : -10, sessionId.getUserId());
		ds.executeStatement(l);
		for (Integer tId : l.getResults()) {
			UserCollection tag = collectionCache.get(sessionId.getUserId(), tId, favorite);
			if (isVisibleUserTag(sessionId, tag)) {
				tags.add(buildTag(sessionId, tag));
			}
		}
		return tags;
	}

	@Override
	public Collection<UserCollection> listPublicCollections(SessionHandle sessionId, ObjectIdentifier grantee, String query) throws AuthenticationException, AuthorizationException, ServiceException {
		ArrayList<UserCollection> tags = new ArrayList<UserCollection>();
		// A null grantee is passed to the cache as id 0.
		for (UserCollection tag : collectionCache.list(grantee != null ? grantee.getObjectId() : 0, query, true)) {
			if (isVisibleUserTag(sessionId, tag)) {
				tags.add(buildTag(sessionId, tag));
			}
		}
		return tags;
	}

	@Override
	public UserCollection getCollection(SessionHandle sessionId, int id) throws AuthenticationException, AuthorizationException, ServiceException {
		UserCollection tag = collectionCache.get(sessionId.getUserId(), id, true);
		if (isVisibleUserTag(sessionId, tag)) {
			return buildTag(sessionId, tag);
		} else {
			return null;
		}
	}
	
	@Override
	public Collection<UserCollection> getCollections(SessionHandle sessionId, ObjectIdentifier obj) throws AuthenticationException, AuthorizationException, ServiceException {
		checkReadObject(sessionId, obj);
		ArrayList<UserCollection> tags = new ArrayList<UserCollection>();
		ListObjectTagIds l = new ListObjectTagIds(obj, new int[] { -10 });
		ds.executeStatement(l);
		for (Integer tId : l.getResults()) {
			UserCollection tag = collectionCache.get(sessionId.getUserId(), tId, false);
			if (isVisibleUserTag(sessionId, tag)) {
				tags.add(buildTag(sessionId, tag));
			}
		}
		return tags;
	}

	@Override
	public UserCollection addCollection(SessionHandle sessionId, String name, String label, Collection<ObjectIdentifier> ids, UserCollection.RefreshSettings rs) throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException {
		// Only the name is set on the probe, so the cache lookup checks for a name clash within
		// this user's collections.
		UserCollection search = new UserCollection(0);
		search.setName(name);
		UserCollection result = collectionCache.get(sessionId.getUserId(), search);
		if (result != null) {
			throw new IllegalNameException(SVRUTL.ERR_NAME_ALREADY_EXISTS.getMessage());
		}
		// The owner is expressed as an identifier in the root model whose object id is the user
		// id.
		UserCollection tag = collectionCache.addCollection(name, label, ids, rs, new ObjectIdentifier(Repository.ROOT.getModelId(), sessionId.getUserId()));
		services.getAudit().addTag(sessionId, tag.getId(), tag.getType(), null, name);
		return tag;
	}

	@Override
	public void updateCollection(SessionHandle sessionId, UserCollection tag) throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException {
		updateCollection(sessionId, tag, true);
	}
	
	/**
	 * The audit flag is false when called from clear, add and remove, so those only bump the
	 * modification time without a separate edit audit entry.
	 */
	private void updateCollection(final SessionHandle sessionId, UserCollection tag, final boolean audit) throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException {
		// A name match is only a conflict when it belongs to a different collection. Renaming a
		// collection to its own name passes.
		UserCollection search = collectionCache.get(sessionId.getUserId(), tag);
		if ((search != null) && (search.getId() != tag.getId())) {
			throw new IllegalNameException(SVRUTL.ERR_NAME_ALREADY_EXISTS.getMessage());
		}
		
		// Edits are applied to the cached instance, not to the argument. If the id is unknown, the
		// call silently does nothing.
		final UserCollection finalTag = collectionCache.get(sessionId.getUserId(), tag.getId(), false);
		if (finalTag != null) {
			// Only the text is copied from the argument. Any other field changed on it is ignored
			// here.
			finalTag.setText(tag.getText());
			Transaction t = new Transaction<Void>() {
				@Override
				protected Void run(MIRConnection conn) throws SQLException, AuthenticationException, AuthorizationException, ServiceException {
					// The timestamp is set inside the transaction so the stored row and the cached
					// instance carry the same value.
					finalTag.setModificationTime(System.currentTimeMillis());
					ds.executeStatement(new UpdateUserTag(finalTag.getId(), finalTag.getType(), finalTag.getModificationTime(), finalTag.getText()));
					collectionCache.update(finalTag);
					if (audit) {
						services.getAudit().editTag(sessionId, finalTag.getId(), finalTag.getType(), null, finalTag.getName());
					}
					return null;
				}
			};
			ds.executeTransaction(t);
		}
	}

	@Override
	public void deleteCollection(final SessionHandle sessionId, final int id) throws AuthenticationException, AuthorizationException, ServiceException {
		final UserCollection collection = collectionCache.get(sessionId.getUserId(), id, false);
		if (collection != null) {
			Transaction t = new Transaction<Void>() {
				@Override
				protected Void run(MIRConnection conn) throws AuthenticationException, AuthorizationException, LicenseException, ServiceException, MIRException, SQLException {
					// Order inside one transaction: remove model and content tagging, then the
					// favorite rows for this id, then the collection row, and only then evict from
					// the cache and audit.
					ds.executeStatement(new UntagModelObject(collection, null));
					ds.executeStatement(new UntagContentObject(collection, 0, null));
					// The favorite tag is built with user id 0, unlike addFavoriteCollection,
					// which uses the caller's id.
					ds.executeStatement(new DeleteUserTag(FavoriteUserTag.buildCollection(id, 0)));
					ds.executeStatement(new DeleteUserTag(collection));
					collectionCache.delete(collection);
					services.getAudit().removeTag(sessionId, collection.getId(), collection.getType(), null, collection.getName());
					return null;
				}
			};
			ds.executeTransaction(t);
		}
	}

	@Override
	public void addFavoriteCollection(SessionHandle sessionId, int id) throws AuthenticationException, AuthorizationException, ServiceException {
		if (isVisibleUserTag(sessionId, collectionCache.get(sessionId.getUserId(), id, true))) {
			ds.executeStatement(new CreateUserTag(FavoriteUserTag.buildCollection(id, sessionId.getUserId())));
		}
	}

	@Override
	public void removeFavoriteCollection(SessionHandle sessionId, int id) throws AuthenticationException, AuthorizationException, ServiceException {
		ds.executeStatement(new DeleteUserTag(FavoriteUserTag.buildCollection(id, sessionId.getUserId())));
	}

	@Override
	public Collection<ContentIdentifier> listCollection(SessionHandle sessionId, int id) throws AuthenticationException, AuthorizationException, ServiceException {
		if (isVisibleUserTag(sessionId, collectionCache.get(sessionId.getUserId(), id, true))) {
			ListTaggedContentObjects l = new ListTaggedContentObjects(id, -10);
			ds.executeStatement(l);
			return l.getResults();
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public Collection<ObjectIdentifier> listCollection(SessionHandle sessionId, ObjectIdentifier context, int id) throws AuthenticationException, AuthorizationException, ServiceException {
		if (isVisibleUserTag(sessionId, collectionCache.get(sessionId.getUserId(), id, true))) {
			ListTaggedContextObjects l = new ListTaggedContextObjects(id, -10, getContextModels(context, true));
			ds.executeStatement(l);
			return l.getResults();
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public void clearCollection(final SessionHandle sessionId, final int id) throws AuthenticationException, AuthorizationException, ServiceException {
		final UserCollection collection = collectionCache.get(sessionId.getUserId(), id, false);
		if (collection != null) {
			Transaction t = new Transaction<Void>() {
				@Override
				protected Void run(MIRConnection conn) throws AuthenticationException, AuthorizationException, LicenseException, ServiceException, MIRException, SQLException {
					ds.executeStatement(new UntagModelObject(collection, null));
					ds.executeStatement(new UntagContentObject(collection, 0, null));
					updateCollection(sessionId, collection, false);
					return null;
				}
			};
			ds.executeTransaction(t);
		}
	}

	@Override
	public void addToCollection(SessionHandle sessionId, int id, ObjectIdentifier... objs) throws AuthenticationException, AuthorizationException, ServiceException {
		// All objects are checked before any tagging, so one unreadable object aborts the call
		// with nothing changed.
		checkReadObjects(sessionId, objs);
		UserCollection collection = collectionCache.get(sessionId.getUserId(), id, false);
		if (collection != null) {
			for (ObjectIdentifier o : objs) {
				// APPROVED makes tagObject both insert and update the tag rows.
				tagObject(sessionId, collection, o, TagStatus.APPROVED);
			}
			// Refreshes the modification time once for the whole batch, without an edit audit
			// entry.
			updateCollection(sessionId, collection, false);
		}
	}

	@Override
	public void removeFromCollection(SessionHandle sessionId, int id, ObjectIdentifier... objs) throws AuthenticationException, AuthorizationException, ServiceException {
		checkReadObjects(sessionId, objs);
		UserCollection collection = collectionCache.get(sessionId.getUserId(), id, false);
		if (collection != null) {
			for (ObjectIdentifier o : objs) {
				untagObject(sessionId, collection, o);
			}
			updateCollection(sessionId, collection, false);
		}
	}

	/**
	 * Tag methods
	 */

	@Override
	public Collection<ContentTag> listContentTags(SessionHandle sessionId, ObjectIdentifier content) throws AuthenticationException, AuthorizationException, ServiceException {
		checkReadObject(sessionId, content);
		ListContentTags l = new ListContentTags(content, null);
		ds.executeStatement(l);
		return l.getResults();
	}

	@Override
	public void tagObject(SessionHandle sessionId, Tag tag, ObjectIdentifier object, TagStatus status) throws AuthenticationException, AuthorizationException, DuplicateLabelException, ServiceException {
		// Objects of the root model are looked up through Repository.ROOT itself. Nothing is
		// written when the context model is not saved, and no error is raised.
		ContextModelInfo contextModel = modelCache.getModel(object.getModelId() == Repository.ROOT.getModelId() ? Repository.ROOT : object);
		if (contextModel.isSaved()) {
			// REJECTED skips the insert and only updates an existing row. PROPOSED only inserts.
			// APPROVED does both, so an existing row also gets its status set.
			if (status != TagStatus.REJECTED) {
				ds.executeStatement(new TagModelObject(tag, object, status));
			}
			if (status != TagStatus.PROPOSED) {
				ds.executeStatement(new UpdateTagModelObject(tag, object, status));
			}
			// Root-model objects have no content hash, so they are tagged at model level only.
			if (object.getModelId() != Repository.ROOT.getModelId()) {
				HashId hash = getObjectHash(sessionId, object);
				if (status != TagStatus.REJECTED) {
					ds.executeStatement(new TagContentObject(tag, contextModel.getRepoContentId().getObjectId(), hash, status));
				}
				if (status != TagStatus.PROPOSED) {
					ds.executeStatement(new UpdateTagContentObject(tag, contextModel.getRepoContentId().getObjectId(), hash, status));
				}
			}
			// only global tags (types -3 and -6) are audited
			if ((status == TagStatus.APPROVED) && ((tag.getType() == -3) || (tag.getType() == -6))) {
				// The cast relies on tags of types -3 and -6 always being GlobalTag instances.
				services.getAudit().addTag(sessionId, tag.getId(), tag.getType(), object, ((GlobalTag) tag).getName());
			}
		}
	}

	@Override
	public void untagObject(SessionHandle sessionId, Tag tag, ObjectIdentifier object) throws AuthenticationException, AuthorizationException, DuplicateLabelException, ServiceException {
		ContextModelInfo contextModel = modelCache.getModel(object.getModelId() == Repository.ROOT.getModelId() ? Repository.ROOT : object);
		if (contextModel.isSaved()) {
			ds.executeStatement(new UntagModelObject(tag, object));
			if (object.getModelId() != Repository.ROOT.getModelId()) {
				HashId hash = getObjectHash(sessionId, object);
				ds.executeStatement(new UntagContentObject(tag, contextModel.getRepoContentId().getObjectId(), hash));
			}
			// Unlike tagObject, removal of a global tag is audited whatever its status was.
			if ((tag.getType() == -3) || (tag.getType() == -6)) {
				services.getAudit().removeTag(sessionId, tag.getId(), tag.getType(), object, ((GlobalTag) tag).getName());
			}
		}
	}

	/**
	 * Object methods
	 */

	
	@Override
	public ObjectIdentifier getObjectByHash(SessionHandle sessionId, ObjectIdentifier context, ContentIdentifier ci) throws AuthenticationException, AuthorizationException, ServiceException {
		checkReadObject(sessionId, context);
		checkReadObject(sessionId, ci.getContentId());
		// Null when the content is not present in the given context. The hash lookup is then
		// skipped.
		ObjectIdentifier contextVersion = getVersionInContext(sessionId, context, ci.getContentId());
		if (contextVersion != null) {
			return getObjectByHash(sessionId, contextVersion, ci.getHashId());
		} else {
			return null;
		}
	}
	
	@Override
	public Map<ObjectIdentifier, ContentIdentifier> getObjectsHash(SessionHandle sessionId, ObjectIdentifier... communitas) throws AuthenticationException, AuthorizationException, ServiceException {
		// Keyed by content id, so duplicate inputs collapse into one entry. A null or empty input
		// returns an empty map without any permission check.
		TreeMap<ObjectIdentifier, ContentIdentifier> result = new TreeMap<ObjectIdentifier, ContentIdentifier>();
		if ((communitas != null) && (communitas.length > 0)) {
			checkReadObjects(sessionId, communitas);
			GetObjectsHash l = new GetObjectsHash(communitas);
			ds.executeStatement(l);
			for (ContentIdentifier ci : l.getResults()) {
				ObjectIdentifier contentId = ci.getContentId();
				// The returned identifier swaps the content id for the repository content id of
				// its model, keeping the hash.
				ObjectIdentifier repoId = modelCache.getModel(contentId).getRepoContentId();
				result.put(contentId, new ContentIdentifier(repoId, ci.getHashId()));
			}
		}
		return result;
	}
	
	@Override
	public ObjectIdentifier getObjectByHash(SessionHandle sessionId, ObjectIdentifier context, HashId hash) throws AuthenticationException, AuthorizationException, ServiceException {
		GetObjectByHash l = new GetObjectByHash(getRootModelId(sessionId, context), hash);
		ds.executeStatement(l);
		return l.getResult();
	}

	@Override
	public Entity getEntityByHash(SessionHandle sessionId, ObjectIdentifier context, HashId hash) throws AuthenticationException, AuthorizationException, ServiceException {
		GetEntityByHash l = new GetEntityByHash(getRootModelId(sessionId, context), hash);
		ds.executeStatement(l);
		return l.getResult();
	}

	@Override
	public HashId getObjectHash(SessionHandle sessionId, ObjectIdentifier communitas) throws AuthenticationException, AuthorizationException, ServiceException {
		HashId hash = null;
		ModelInfo contextModel = modelCache.getModel(communitas.getModelId() == Repository.ROOT.getModelId() ? Repository.ROOT : communitas);
		// Editable models hash the object id directly. That hash is computed on every call and
		// never stored.
		if (contextModel._isEditableModel()) {
			hash = new HashId(HashId.HashType.OBJECT_ID, HashUtil.hash(communitas.getObjectId()));
		} else {
			// Other models prefer the native id hash and fall back to the technical path hash. The
			// result is null when neither can be derived.
			hash = getObjectHash(sessionId, communitas, HashId.HashType.NATIVE_ID);
			if (hash == null) {
				hash = getObjectHash(sessionId, communitas, HashId.HashType.TECHNICAL_PATH);
			}
		}
		return hash;
	}

	private HashId getObjectHash(SessionHandle sessionId, ObjectIdentifier communitas, HashId.HashType hashType) throws AuthenticationException, AuthorizationException, ServiceException {
		GetObjectHash l = new GetObjectHash(communitas, hashType);
		ds.executeStatement(l);
		HashId hash = l.getResult();
		// A stored hash wins. On a miss the hash is computed and persisted, so later calls hit the
		// stored value.
		if (hash == null) {
			hash = computeObjectHash(sessionId, communitas, hashType);
		}
		return hash;
	}

	private HashId computeObjectHash(SessionHandle sessionId, ObjectIdentifier communitas, HashId.HashType hashType) throws AuthenticationException, AuthorizationException, ServiceException {
		HashId hashNew = null;
		Entity[] entityPath;
		if (hashType == HashId.HashType.NATIVE_ID) {
			// system attribute 4 holds the native id
			Attribute nativeId = getSystemAttribute(sessionId, communitas, 4);
			// A missing or empty native id yields null and stores nothing.
			if ((nativeId != null) && !nativeId.getValue().isEmpty()) {
				hashNew = new HashId(HashId.HashType.NATIVE_ID, HashUtil.hash(nativeId.getValue()));
				ds.executeStatement(new AddObjectIdHash(communitas, hashNew));
			}
		} else {
			entityPath = getTechnicalEntityPath(sessionId, communitas);
			// The technical path hash is stored whenever the path is non-empty, but it is returned
			// only when TECHNICAL_PATH was asked for.
			if (entityPath.length > 0) {
				HashId hashNewTP = new HashId(HashId.HashType.TECHNICAL_PATH, HashUtil.hash(PathUtil.serializeEntityPathToString(entityPath, true)));
				ds.executeStatement(new AddObjectIdHash(communitas, hashNewTP));
				if (hashType == HashId.HashType.TECHNICAL_PATH) {
					hashNew = hashNewTP;
				}
			} else {
				// The business path is tried only when the technical path is empty. Its hash is
				// stored, but it is returned only when BUSINESS_PATH was asked for. A
				// TECHNICAL_PATH request that ends here therefore returns null after storing a
				// business path hash.
				entityPath = getBusinessEntityPath(sessionId, communitas, communitas, true);
				if (entityPath.length > 0) {
					HashId hashNewBP = new HashId(HashId.HashType.BUSINESS_PATH, HashUtil.hash(PathUtil.serializeEntityPathToString(entityPath, true)));
					ds.executeStatement(new AddObjectIdHash(communitas, hashNewBP));
					if (hashType == HashId.HashType.BUSINESS_PATH) {
						hashNew = hashNewBP;
					}
				}
			}
		}
		return hashNew;
		}
	
	@Override
	public ObjectIdentifier getObjectByNativeId(SessionHandle sessionId, ObjectIdentifier context, String nativeId) throws AuthenticationException, AuthorizationException, ServiceException {
		checkReadObject(sessionId, context);
		ObjectIdentifier foundId = getObjectByHash(sessionId, context, new HashId(HashId.HashType.NATIVE_ID, HashUtil.hash(nativeId)));
		// The hash lookup misses for objects whose native id hash was never stored. The direct
		// native id query covers those.
		if (foundId == null) {
			GetObjectByNativeId l = new GetObjectByNativeId(getRootModelId(sessionId, context), nativeId);
			ds.executeStatement(l);
			foundId = l.getResult();
			// Storing the hash after a direct hit lets the next lookup succeed on the hash path.
			// Editable models are skipped because their hashes are built from object ids.
			if ((foundId != null) && (!getModelInfo(sessionId, foundId)._isEditableModel())) {
				computeObjectHash(sessionId, foundId, HashId.HashType.NATIVE_ID);
			}
		}
		return foundId;
	}

}
