/*
 * Declares, as abstract methods, the repository operations that other server services call beyond
 * those Repository already exposes. These cover repository objects and versions, attachments,
 * custom attributes, model info, user tags, comments, labels, worksheets, collections, lookups by
 * hash, business and data packaging entities, external viewers and content relationships. Nearly
 * every method takes a SessionHandle first and declares AuthenticationException,
 * AuthorizationException and ServiceException; getSingleConfigurationName and reloadAnnotations
 * are the only two that take no session. Results come back as this package's value types, such as
 * ModelInfo, ContextInfo, ContentTag, ContentAttachment, ContentRelationship and LineageEntity. A
 * subclass supplies every behavior; no shared state or call order is fixed here.
 */
package MITI.server.services.repository;

import MITI.sdk.mix.checksum.MixChecksum;
import MITI.server.services.common.AuthenticationException;
import MITI.server.services.common.AuthorizationException;
import MITI.server.services.common.IllegalNameException;
import MITI.server.services.common.LicenseException;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.attachment.Attachment;
import MITI.server.services.common.external.Attribute;
import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.external.CustomAttribute;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.external.EntityType;
import MITI.server.services.common.external.Relationship;
import MITI.server.services.common.filters.Page;
import MITI.server.services.common.ids.ContentIdentifier;
import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.AttributeValue;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.Tag;
import MITI.server.services.common.tag.TagStatus;
import MITI.server.services.common.tag.global.Label;
import MITI.server.services.common.tag.user.Comment;
import MITI.server.services.common.tag.user.UserCollection;
import MITI.server.services.common.tag.user.UserTag;
import MITI.server.services.common.tag.user.Worksheet;
import MITI.server.services.repository.database.DbAttribute;
import MITI.server.services.repository.database.DbEntity;
import MITI.server.services.repository.database.DbRelationship;
import MITI.server.services.repository.viewers.ExternalViewer;
import java.io.File;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;

/**
 * The repository service as the other services of the server call it.
 */
public abstract class RepositoryInternal extends Repository
{
	/**
	 * Takes id before rootId, whereas getVersionInContext takes its root id first. Both return a
	 * single ObjectIdentifier, and because both arguments are ObjectIdentifier, a swapped pair
	 * still compiles.
	 */
	public abstract ObjectIdentifier getInternalContentId(SessionHandle session, ObjectIdentifier id, ObjectIdentifier rootId) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract ObjectIdentifier getLatestMultiModelVersion(SessionHandle session, ObjectIdentifier id) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract ObjectIdentifier getVersionInContext(SessionHandle session, ObjectIdentifier rootId, ObjectIdentifier rootRepositoryVersionId) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Declares LicenseException, which createSystem does not. Both methods take the object type as
	 * a short and the parent last, and both return an ObjectIdentifier.
	 */
	public abstract ObjectIdentifier create(SessionHandle session, short type, String name, AttributeValue[] attrArray, ObjectIdentifier parentId) throws AuthenticationException, AuthorizationException, LicenseException, IllegalNameException, ServiceException;

	public abstract ObjectIdentifier createSystem(SessionHandle session, short type, String name, AttributeValue[] attrArray, ObjectIdentifier parentId) throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException;

	/**
	 * Takes a name yet declares neither IllegalNameException nor LicenseException, unlike create.
	 */
	public abstract ObjectIdentifier createVersion(SessionHandle session, ObjectIdentifier id, String name, AttributeValue[] attrArray) throws ServiceException, AuthenticationException, AuthorizationException;

	/**
	 * Takes parentId before id and then the name. copyContent, by contrast, takes the old
	 * container before the new one.
	 */
	public abstract ObjectIdentifier copyHarvestableContent(SessionHandle session, ObjectIdentifier parentId, ObjectIdentifier id, String name) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Takes any number of ids as varargs, so an array can be passed as well, with checkUpdate as a
	 * flag ahead of them. DeleteDependenciesException extends ServiceException, so a caller that
	 * catches ServiceException here also catches it.
	 */
	public abstract void delete(SessionHandle session, final boolean checkUpdate, final ObjectIdentifier... ids) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Takes a single id and no checkUpdate flag, unlike delete.
	 */
	public abstract void deleteSystem(SessionHandle session, ObjectIdentifier id) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * moveId comes first and targetId second; both are ObjectIdentifier, so swapping them still
	 * compiles.
	 */
	public abstract void move(SessionHandle session, ObjectIdentifier moveId, ObjectIdentifier targetId) throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException;

	/**
	 * Both containers are ObjectIdentifier, with the old one first; a swapped pair compiles
	 * unnoticed.
	 */
	public abstract void copyContent(final SessionHandle session, final ObjectIdentifier oldContainerId, final ObjectIdentifier newContainerId) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * All six attachment methods declare LicenseException. Five of them address one object by
	 * ContentIdentifier, while listAllContentAttachments takes an ObjectIdentifier instead. This
	 * method returns an Attachment rather than void.
	 */
	public abstract Attachment addContentAttachment(SessionHandle session, ContentIdentifier container, Attachment attachment) throws AuthenticationException, AuthorizationException, LicenseException, ServiceException;

	public abstract void renameContentAttachment(SessionHandle session, ContentIdentifier container, Attachment attachment) throws AuthenticationException, AuthorizationException, LicenseException, ServiceException;

	/**
	 * Selects the attachment by its int id together with its Attachment.Type, the same pair that
	 * getContentAttachment takes.
	 */
	public abstract void removeContentAttachment(SessionHandle session, ContentIdentifier container, int attachmentId, Attachment.Type attachmentType) throws AuthenticationException, AuthorizationException, LicenseException, ServiceException;

	/**
	 * Returns ContentAttachment values, each pairing an attachment with its object's
	 * ContentIdentifier, where listContentAttachments returns bare Attachment values for the
	 * single object it was given.
	 */
	public abstract Collection<ContentAttachment> listAllContentAttachments(SessionHandle session, ObjectIdentifier container) throws AuthenticationException, AuthorizationException, LicenseException, ServiceException;

	public abstract Collection<Attachment> listContentAttachments(SessionHandle session, ContentIdentifier container, Attachment.Type type) throws AuthenticationException, AuthorizationException, LicenseException, ServiceException;

	public abstract Attachment getContentAttachment(SessionHandle session, ContentIdentifier container, int attachmentId, Attachment.Type type) throws AuthenticationException, AuthorizationException, LicenseException, ServiceException;

	/**
	 * Takes name, ipath and description as three Strings in that order, so the compiler cannot
	 * catch them swapped.
	 */
	public abstract ObjectIdentifier createBookmark(SessionHandle session, ObjectIdentifier parent, String name, String ipath, String description) throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException;

	/**
	 * exportCustomAttributes and importCustomAttributes form a pair, each taking only a File
	 * beside the session.
	 */
	public abstract void exportCustomAttributes(SessionHandle session, File file) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract void importCustomAttributes(SessionHandle session, File file) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Overloaded: this form takes no filter, and the next takes an int named object.
	 */
	public abstract CustomAttribute[] listCustomAttributes(SessionHandle session) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract CustomAttribute[] listCustomAttributes(SessionHandle session, int object) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Takes a CustomAttribute and returns one, while createSystemCustomAttribute takes only a name
	 * and an int entity type and returns nothing.
	 */
	public abstract CustomAttribute createCustomAttribute(SessionHandle session, CustomAttribute attribute) throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException;

	public abstract void createSystemCustomAttribute(SessionHandle session, String name, int entityType) throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException;

	public abstract void deleteCustomAttribute(SessionHandle session, int attributeId) throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException;

	/**
	 * Overloaded: the attribute is looked up by int id here and by String name in the next form.
	 */
	public abstract CustomAttribute getCustomAttribute(SessionHandle session, int attributeId) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract CustomAttribute getCustomAttribute(SessionHandle session, String attributeName) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract void updateCustomAttribute(SessionHandle session, CustomAttribute attribute) throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException;

	/**
	 * isVersionReadOnly and setVersionReadOnly read and set the same boolean for a version;
	 * ModelInfo.isArchived documents a flag with that meaning.
	 */
	public abstract boolean isVersionReadOnly(SessionHandle session, ObjectIdentifier container) throws ServiceException, AuthenticationException, AuthorizationException;

	public abstract boolean isEditableVersion(SessionHandle session, ObjectIdentifier container) throws ServiceException, AuthenticationException, AuthorizationException;

	/**
	 * Takes the whole stewards array in one call.
	 */
	public abstract void setStewards(SessionHandle session, ObjectIdentifier object, ObjectIdentifier[] stewards) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract boolean isLightweightContent(SessionHandle session, ObjectIdentifier versionId) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract void setVersionReadOnly(SessionHandle session, final ObjectIdentifier versionId, final boolean readOnly) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Has the same name-and-attributes shape as create, but addresses the version by containerId
	 * and returns an ObjectIdentifier.
	 */
	public abstract ObjectIdentifier copyVersion(SessionHandle session, final ObjectIdentifier containerId, String name, AttributeValue[] userAttributes) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract void revertVersion(SessionHandle session, final ObjectIdentifier versionId) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Needs no session and declares no checked exception, unlike every other method here.
	 */
	public abstract String getSingleConfigurationName();

	/**
	 * Returns the checksum as an SDK MixChecksum.
	 */
	public abstract MixChecksum getModelChecksum(SessionHandle handle, ObjectIdentifier identifier) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * listModelContents and listModels take the same pair of int arrays. The first returns Entity
	 * values; the second returns ModelInfo values carrying type, profiles and the saved, cached
	 * and archived flags.
	 */
	public abstract Entity[] listModelContents(SessionHandle handle, int[] technicalEntityTypes, int[] technicalProfileIds) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract Collection<ModelInfo> listModels(SessionHandle handle, int[] technicalEntityTypes, int[] technicalProfileIds) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * ModelInfo extends ObjectIdentifier, so this result can be passed straight back wherever an
	 * identifier is expected.
	 */
	public abstract ModelInfo getModelInfo(SessionHandle handle, ObjectIdentifier identifier) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Varargs: any number of identifiers in, one int out.
	 */
	public abstract int getObjectCount(SessionHandle handle, ObjectIdentifier... identifiers) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Takes the identifier and the ModelInfo separately, even though ModelInfo is itself an
	 * ObjectIdentifier.
	 */
	public abstract void addModelInfo(SessionHandle handle, ObjectIdentifier identifier, ModelInfo modelInfo) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * The four updateModelInfo methods come in add and remove pairs, each taking the model first
	 * and the sub-model or stitching second.
	 */
	public abstract void updateModelInfoAddModel(SessionHandle handle, ObjectIdentifier model, ObjectIdentifier subModel) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract void updateModelInfoRemoveModel(SessionHandle handle, ObjectIdentifier model, ObjectIdentifier subModel) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract void updateModelInfoAddStitching(SessionHandle handle, ObjectIdentifier model, ObjectIdentifier stitching) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract void updateModelInfoRemoveStitching(SessionHandle handle, ObjectIdentifier model, ObjectIdentifier stitching) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Returns ContextInfo values, each a copy of a ModelInfo plus its stitching ids and a parent
	 * that setParentId fills in; reverse is a plain flag.
	 */
	public abstract ContextInfo[] getContextInfo(SessionHandle handle, ObjectIdentifier identifier, boolean reverse) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Returns an int, the same type getText takes as its id.
	 */
	public abstract int saveText(SessionHandle handle, String text) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract String getText(SessionHandle handle, int id) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Takes a Calendar cut-off rather than an id.
	 */
	public abstract void deleteText(SessionHandle handle, Calendar deleteBefore) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * The object, tagId and tagType triple taken here is also what editUserTag and removeUserTag
	 * take.
	 */
	public abstract UserTag getUserTag(SessionHandle handle, ObjectIdentifier identifier, int tagId, int tagType) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Takes a Page and any number of int tag types as varargs; the overload below takes a
	 * collection of identifiers instead.
	 */
	public abstract Collection<UserTag> listUserTags(SessionHandle handle, ObjectIdentifier identifier, Page page, int...tagTypes) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract Collection<UserTag> listUserTags(SessionHandle handle, Collection<ObjectIdentifier> identifiers) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Takes a single tag type and a context, where countUserTags takes any number of tag types and
	 * no context.
	 */
	public abstract int countAllUserTags(SessionHandle handle, ObjectIdentifier identifier, int tagType, ObjectIdentifier context) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract int countUserTags(SessionHandle handle, ObjectIdentifier identifier, int...tagTypes) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Overloaded: this form builds a tag from an identifier, a tag type and text, and the next
	 * takes a whole UserTag; both return a UserTag.
	 */
	public abstract UserTag addUserTag(SessionHandle handle, ObjectIdentifier identifier, int tagType, String text) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract UserTag addUserTag(SessionHandle handle, UserTag userTag) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract void editUserTag(final SessionHandle handle, final ObjectIdentifier identifier, final int tagId, final int tagType, final String tagDescription) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract void removeUserTag(final SessionHandle handle, final ObjectIdentifier identifier, final int tagId, final int tagType) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract boolean isUserTagged(SessionHandle handle, ObjectIdentifier identifier, int tagType) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Both list methods return Comment arrays for one model identifier.
	 */
	public abstract Comment[] listCommentedTechnicalEntities(SessionHandle handle, ObjectIdentifier model) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract Comment[] listCommentedBusinessEntities (SessionHandle handle, ObjectIdentifier modelId) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract Comment[] getComments (SessionHandle handle, ObjectIdentifier objId) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Takes the author as an explicit int alongside the session.
	 */
	public abstract Comment addComment (final SessionHandle sessionId, final ObjectIdentifier objectId, final String text, final int authorId) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * editComment takes the object before the comment id, while deleteComment below takes the
	 * comment id first. Both return boolean.
	 */
	public abstract boolean editComment (SessionHandle handle, ObjectIdentifier objId, int commentId, String text) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract boolean deleteComment (SessionHandle handle, int commentId, ObjectIdentifier objId) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Takes no session but declares the same three exceptions as the session methods.
	 */
	public abstract void reloadAnnotations () throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract Collection<Label> listLabels (SessionHandle handle) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Overloaded: the label is found by name here and by int id in the next form.
	 */
	public abstract Label getLabel (SessionHandle handle, String name) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract Label getLabel (SessionHandle handle, int labelId) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Both forms return labels mapped to an Integer; only the technical form takes the
	 * shared-models flag.
	 */
	public abstract Map<Label, Integer> listTechnicalLabels (SessionHandle handle, ObjectIdentifier contextId, boolean sharedModels) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract Map<Label, Integer> listBusinessLabels (SessionHandle handle, ObjectIdentifier contextId) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * The technical form takes a boolean for shared models, and the business form takes an
	 * AttributeType array instead.
	 */
	public abstract Entity[] listLabeledTechnicalEntities (SessionHandle handle, String label, ObjectIdentifier contextId, boolean includeSharedModels) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract Entity[] listLabeledBusinessEntities (SessionHandle handle, String label, ObjectIdentifier contextId, AttributeType[] entityTypes) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * createLabel and addLabel declare DuplicateLabelException, a ServiceException subclass for a
	 * label name that already exists.
	 */
	public abstract Label createLabel (SessionHandle handle, String name) throws AuthenticationException, AuthorizationException, DuplicateLabelException, ServiceException;

	/**
	 * deleteLabel takes a context id and removeLabel takes an object id; both name the label by
	 * String.
	 */
	public abstract void deleteLabel (SessionHandle handle, String name, ObjectIdentifier contextId) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract Collection<Label> getLabels (SessionHandle handle, ObjectIdentifier objectId) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract Label addLabel (final SessionHandle sessionId, final String name, final ObjectIdentifier objectId) throws AuthenticationException, AuthorizationException, DuplicateLabelException, ServiceException;

	public abstract void removeLabel (final SessionHandle sessionId, final String name, final ObjectIdentifier objectId) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract int countWorksheets(SessionHandle handle, ObjectIdentifier objectId) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract Collection<Worksheet> listWorksheets (SessionHandle handle) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract Collection<Worksheet> listFavoriteWorksheets (SessionHandle handle) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract Collection<Worksheet> listPublicWorksheets (SessionHandle handle, ObjectIdentifier context, String text) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract Collection<Worksheet> listSystemWorksheets (SessionHandle handle) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract int countDefaultWorksheets(SessionHandle handle, ObjectIdentifier objectId) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Takes a Worksheet.Scope, as listSystemDefaultWorksheets does.
	 */
	public abstract Collection<Worksheet> listDefaultWorksheets (SessionHandle handle, Worksheet.Scope scope) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract Collection<Worksheet> listSystemDefaultWorksheets (SessionHandle handle, Worksheet.Scope scope) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract Worksheet getWorksheet (SessionHandle handle, int worksheetId) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Returns a Worksheet, while updateWorksheet takes one and returns nothing; both declare
	 * IllegalNameException.
	 */
	public abstract Worksheet createWorksheet (SessionHandle handle, Worksheet worksheet, boolean system) throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException;

	public abstract void updateWorksheet (final SessionHandle sessionId, final Worksheet worksheet) throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException;

	public abstract void deleteWorksheet (final SessionHandle sessionId, final int id) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * The favorite methods for worksheets and for collections each take only an int id beside the
	 * session.
	 */
	public abstract void addFavoriteWorksheet (SessionHandle handle, int worksheetId) throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException;

	public abstract void removeFavoriteWorksheet (SessionHandle handle, int worksheetId) throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException;

	public abstract Collection<UserCollection> listCollections(SessionHandle sessionId) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract Collection<UserCollection> listFavoriteCollections(SessionHandle sessionId) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract Collection<UserCollection> listPublicCollections(SessionHandle sessionId, ObjectIdentifier grantee, String query) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract UserCollection getCollection(SessionHandle sessionId, int id) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract Collection<UserCollection> getCollections(SessionHandle sessionId, ObjectIdentifier obj) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Takes the name and the label as two Strings, then the ids and the RefreshSettings, and
	 * returns a UserCollection.
	 */
	public abstract UserCollection addCollection(SessionHandle sessionId, String name, String label, Collection<ObjectIdentifier> ids, UserCollection.RefreshSettings rs) throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException;

	public abstract void updateCollection(SessionHandle sessionId, UserCollection tag) throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException;

	public abstract void deleteCollection(final SessionHandle sessionId, final int id) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract void addFavoriteCollection(SessionHandle sessionId, int id) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract void removeFavoriteCollection(SessionHandle sessionId, int id) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Overloaded: given only an id, it returns ContentIdentifier values; given a context as well,
	 * it returns ObjectIdentifier values.
	 */
	public abstract Collection<ContentIdentifier> listCollection(SessionHandle sessionId, int id) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract Collection<ObjectIdentifier> listCollection(SessionHandle sessionId, ObjectIdentifier context, int id) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract void clearCollection(final SessionHandle sessionId, final int id) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * addToCollection and removeFromCollection take the collection id and then any number of
	 * objects as varargs.
	 */
	public abstract void addToCollection(SessionHandle sessionId, int id, ObjectIdentifier... objs) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract void removeFromCollection(SessionHandle sessionId, int id, ObjectIdentifier... objs) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Returns ContentTag values, each naming its object by content id and hash.
	 */
	public abstract Collection<ContentTag> listContentTags(SessionHandle sessionId, ObjectIdentifier content) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * tagObject and untagObject both declare DuplicateLabelException; only tagObject takes a
	 * TagStatus.
	 */
	public abstract void tagObject(SessionHandle sessionId, Tag tag, ObjectIdentifier object, TagStatus status) throws AuthenticationException, AuthorizationException, DuplicateLabelException, ServiceException;

	public abstract void untagObject(SessionHandle sessionId, Tag tag, ObjectIdentifier object) throws AuthenticationException, AuthorizationException, DuplicateLabelException, ServiceException;

	/**
	 * getObjectByHash is overloaded by its third argument, a ContentIdentifier here and a HashId
	 * below; both forms also take a context.
	 */
	public abstract ObjectIdentifier getObjectByHash(SessionHandle sessionId, ObjectIdentifier context, ContentIdentifier ci) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Takes any number of objects as varargs and returns a Map keyed by ObjectIdentifier with
	 * ContentIdentifier values.
	 */
	public abstract Map<ObjectIdentifier, ContentIdentifier> getObjectsHash(SessionHandle sessionId, ObjectIdentifier... objectIds) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract ObjectIdentifier getObjectByHash(SessionHandle sessionId, ObjectIdentifier context, HashId hash) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Takes the same arguments as the HashId form of getObjectByHash but returns an Entity.
	 */
	public abstract Entity getEntityByHash(SessionHandle sessionId, ObjectIdentifier context, HashId hash) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Returns one HashId for one object, while hashModel returns a Map of them for a model.
	 */
	public abstract HashId getObjectHash(SessionHandle sessionId, ObjectIdentifier objectId) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Takes the native id as a String, within a context.
	 */
	public abstract ObjectIdentifier getObjectByNativeId(SessionHandle sessionId, ObjectIdentifier context, String nativeId) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Returns the property type as a byte.
	 */
	public abstract byte getPropertyType(SessionHandle theSession, ObjectIdentifier theModelId, EntityType theEntityType, AttributeType theAttributeType) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * getBusinessEntities takes an array of ids and getBusinessEntity a single id; both take an
	 * AttributeType array.
	 */
	public abstract Entity[] getBusinessEntities(SessionHandle theSession, ObjectIdentifier[] theEntityIds, AttributeType[] theAttributeTypes) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract Entity getBusinessEntity(SessionHandle theSession, ObjectIdentifier theEntityId, AttributeType[] theAttributeTypes) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Takes an int array of profile ids between the entity id and the attribute types.
	 */
	public abstract Entity[] listBusinessEntities(SessionHandle theSession, ObjectIdentifier theEntityId, int [] theProfilesIds, AttributeType[] theAttributeTypes) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract Entity getParentBusinessEntity(SessionHandle theSession, ObjectIdentifier theEntityId) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Takes the attribute type as an int, as Repository.getMirAttribute does, and returns a single
	 * Attribute.
	 */
	public abstract Attribute getBusinessAttribute(SessionHandle theSession, ObjectIdentifier theSqlObjectId, int theAttributeType) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Takes a loadSource flag with the object id and returns a Collection rather than an array.
	 */
	public abstract Collection<Attribute> listBusinessAttributes(SessionHandle theSession, ObjectIdentifier theSqlObjectId, boolean loadSource) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract Relationship[] listBusinessRelationships(SessionHandle theSession, ObjectIdentifier theElementId, AttributeType[] theAttributeTypes) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract EntityType [] listBusinessGroups(SessionHandle theSession, ObjectIdentifier theElementId) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Overloaded: the second form adds a trailing boolean theGroup.
	 */
	public abstract Relationship [] listBusinessGroupRelationships(SessionHandle theSession, ObjectIdentifier theElementId, EntityType theGroupType, AttributeType[] theAttributeTypes) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract Relationship [] listBusinessGroupRelationships(SessionHandle theSession, ObjectIdentifier theElementId, EntityType theGroupType, AttributeType[] theAttributeTypes, boolean theGroup) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract Map<ObjectIdentifier, HashId> hashModel(SessionHandle theSession, ObjectIdentifier theModelId) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * getExternalViewer takes an object, while getExternalViewerTemplate and setExternalViewer
	 * take a control object, the setter adding the URL as a String.
	 */
	public abstract ExternalViewer getExternalViewer(SessionHandle theSession, ObjectIdentifier theObjectId) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract ExternalViewer getExternalViewerTemplate(SessionHandle theSession, ObjectIdentifier theControlObject) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract void setExternalViewer(SessionHandle theSession, ObjectIdentifier theControlObject, String theViewerUrl) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * getViewerUrl takes the target as an ObjectIdentifier, while hasViewerUrl takes it as an
	 * Entity.
	 */
	public abstract String getViewerUrl(SessionHandle theSession, ObjectIdentifier theSourceObject, ObjectIdentifier theTargetObject) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract boolean hasViewerUrl(SessionHandle theSession, ObjectIdentifier theSourceObject, Entity theTargetObject) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * getMirEntityByPath takes the path as an Entity array, while getRepositoryObjectByPath takes
	 * it as one String.
	 */
	public abstract Entity getMirEntityByPath(SessionHandle sessionId, ObjectIdentifier parentId, Entity[] path) throws ServiceException, AuthenticationException, AuthorizationException;

	public abstract Entity getRepositoryObjectByPath(SessionHandle sessionId, ObjectIdentifier parentId, String path) throws ServiceException, AuthenticationException, AuthorizationException;

	public abstract Entity getParentDataPackagingEntity(SessionHandle sessionId, ObjectIdentifier mirId) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Takes the path as an Entity array, the same type that getDataPackagingEntityPath returns.
	 */
	public abstract Entity getDataPackagingEntityByPath(SessionHandle sessionId, ObjectIdentifier parentId, Entity[] path) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract Entity[] getDataPackagingEntityPath(SessionHandle sessionId, ObjectIdentifier mirId) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Takes the same parameters as Repository.listDataPackagingEntities.
	 */
	public abstract Entity[] listDataPackagingBusinessEntities(SessionHandle sessionId, ObjectIdentifier parentId, int[] entityTypeIds, int[] linkTypeIds, AttributeType[] attributeTypes) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Returns LineageEntity values, Entity subclasses that carry an int flags field; the edge
	 * types and attribute types are int arrays here rather than AttributeType.
	 */
	public abstract LineageEntity[] listLineageEntities(SessionHandle sessionId, ObjectIdentifier rootId, int[] edgeTypes, int[] attributeTypes) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract Entity[] listDataPackagingRecursiveEntities(SessionHandle sessionId, ObjectIdentifier parentId, AttributeType[] attributeTypes) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Takes one DbEntity with arrays of DbAttribute and DbRelationship, and returns an
	 * ObjectIdentifier.
	 */
	public abstract ObjectIdentifier createEntity(SessionHandle sessionId, final ObjectIdentifier parentId, final DbEntity entity, final DbAttribute[] attributes, final DbRelationship[] rels) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * linkEntities and unlinkEntities share one signature: the from object, then the relationship
	 * array, then the to object.
	 */
	public abstract void linkEntities(final SessionHandle sessionId, final ObjectIdentifier fromObjId, final DbRelationship[] rels, final ObjectIdentifier toObjId) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract void unlinkEntities(final SessionHandle sessionId, final ObjectIdentifier fromObjId, final DbRelationship[] rels, final ObjectIdentifier toObjId) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Its seven arguments after the session match ContentRelationship's constructor by type and in
	 * order: identifier, two hashes, int, identifier, hash and String.
	 */
	public abstract void createContentRelationship(final SessionHandle sessionId, final ObjectIdentifier objectId, final HashId attrHashId, final HashId contentObjectHashId, final int contentObjectInfoType, final ObjectIdentifier targetObjectId, final HashId targetObjectHashId, final String name) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Update and delete take only the object, the attribute hash and the int type, with update
	 * adding a String name.
	 */
	public abstract void updateContentRelationship(SessionHandle sessionId, final ObjectIdentifier objectId, final HashId attrHashId, final int contentObjectInfoType, final String name) throws AuthenticationException, AuthorizationException, ServiceException;

	public abstract void deleteContentRelationship(SessionHandle sessionId, final ObjectIdentifier objectId, final HashId attrHashId, final int contentObjectInfoType) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Returns ContentRelationship values; besides the object id, it takes the containing object's
	 * hash and an int type.
	 */
	public abstract Collection<ContentRelationship> listContentRelationships( SessionHandle sessionId, ObjectIdentifier objectId, HashId containingObjectHashId, int typeId) throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * Takes an Entity and one DbAttribute, where Repository.set takes an ObjectIdentifier and an
	 * AttributeValue array.
	 */
	public abstract void setAttribute(SessionHandle sessionId, Entity objEntity, DbAttribute attribute) throws AuthenticationException, AuthorizationException, ServiceException;
}
