package MITI.server.services.repository.impl;
import MITI.messages.MIRDbUtil.SVRUTL;
import MITI.messages.MIRRepositoryImpl.REPO;
import MITI.sdk.MIRElementType;
import MITI.sdk.MIR_Object;
import MITI.server.services.Services;
import MITI.server.services.authorization.AuthorizationInternal;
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
import MITI.server.services.common.ids.ContentIdentifier;
import MITI.server.services.common.mir.AttributeValue;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.ContentAttachment;
import MITI.server.services.repository.ModelInfo;
import MITI.server.services.repository.RepositoryInternal;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.statement.CopyContent;
import MITI.server.services.repository.impl.database.statement.DeleteModel;
import MITI.server.services.repository.impl.database.statement.attachment.DeleteContentAttachment;
import MITI.server.services.repository.impl.database.statement.attachment.GetContentAttachment;
import MITI.server.services.repository.impl.database.statement.attachment.ListAllContentAttachments;
import MITI.server.services.repository.impl.database.statement.attachment.ListContentAttachments;
import MITI.server.services.repository.impl.database.statement.attachment.RenameContentAttachment;
import MITI.server.services.repository.impl.database.statement.attachment.SaveContentAttachment;
import MITI.server.services.repository.profiles.RepositoryProfiles;
import MITI.server.services.repository.serialization.CustomAttributeSerializer;
import MITI.server.services.search.internal.SearchInternal;
import MITI.util.database.MIRConnection;
import MITI.util.database.Transaction;
import MITI.util.file.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;

/**
 * Repository service over RepositoryDataSource. Models and custom attributes are read through
 * ModelCache and CustomAttributeCache. Most public methods validate identifiers first and check
 * authorization second.
 */
public class RepositoryImpl extends RepositoryInternal {
    private RepositoryDataSource ds = null;
    private Services services = null;
    private ModelCache modelCache = null;
    private CustomAttributeCache caCache = null;

    @Override
    public void copyContent(final SessionHandle session, final ObjectIdentifier oldContainerId, final ObjectIdentifier newContainerId) throws AuthenticationException,
            AuthorizationException, ServiceException {
        checkRepositoryObject(oldContainerId);
        short oldType = getObjectType(oldContainerId);
        if (!MIR_Object.isInstanceOf(oldType, (short) 31)) {
            throw new ServiceException(REPO.ERR_INVALID_ELEMENT_TYPE.getMessage(new Object[]{MIRElementType.getName(oldType)}));
        }
        checkRepositoryObject(newContainerId);
        short newType = getObjectType(newContainerId);
        if (!MIR_Object.isInstanceOf(newType, (short) 31)) {
            throw new ServiceException(REPO.ERR_INVALID_ELEMENT_TYPE.getMessage(new Object[]{MIRElementType.getName(newType)}));
        }
        // Both containers must be of exactly the same element type, not merely both instances of
        // type 31.
        if (oldType != newType) {
            throw new ServiceException(REPO.ERR_TYPE_MISMATCH.getMessage(new Object[]{MIRElementType.getName(oldType), MIRElementType.getName(newType)}));
        }
        
        // Type checks come before authorization, so a wrong type fails with ServiceException
        // whatever the caller's rights. The source needs read access and the target needs manage
        // access.
        checkReadObject(session, oldContainerId);
        checkAdminObject(session, newContainerId);
        // Content is copied only into an empty target. Existing content is never overwritten here.
        if (hasContent(session, newContainerId)) {
            throw new ServiceException(REPO.ERR_NON_EMPTY_VERSION.getMessage(new Object[] {newContainerId.toString()}));
        }
        
        ModelInfo model = getModelInfo(session, oldContainerId);
        // A source with no model info is a silent no-op: nothing is copied and no error is raised.
        if (model != null) {
            // The copy statement and the cache copy run inside one transaction. The search index
            // is fed only after it returns, with the ModelInfo the cache built for the new
            // container.
            Transaction<ModelInfo> t = new Transaction<ModelInfo>() {
                @Override
                protected ModelInfo run(MIRConnection con) throws AuthenticationException, AuthorizationException, ServiceException {
                    ds.executeStatement(new CopyContent(oldContainerId, newContainerId));
                    return modelCache.copyModel(oldContainerId, newContainerId);
                }
            };
            model = (ModelInfo)ds.executeTransaction(t);
            ((SearchInternal)services.getSearch()).addModel(model);
        }
    }

    @Override
    public Attachment addContentAttachment(SessionHandle session, ContentIdentifier container, Attachment attachment) throws AuthenticationException, AuthorizationException,
            LicenseException, ServiceException {
        checkObject(container);
        checkRepositoryObject(container.getContentId());
        checkWriteObject(session, container.getContentId());
        
        SaveContentAttachment statement = new SaveContentAttachment(container, attachment);
        ds.executeStatement(statement);
        int id = statement.getResult();

        // A non-zero id re-reads the container's attachments of the same type and picks the one
        // matching on both name and hash. If several match, the last one listed wins. If none
        // match, the argument is returned as given. The listing repeats the read check on the
        // container.
        if (id != 0) {
            for (Attachment att : listContentAttachments(session, container, attachment.getType())) {
                if (att.getName().equals(attachment.getName()) && att.getHash().equals(attachment.getHash())) {
                    attachment = att;
                }
            }
        } else {
            // With id 0, a new Attachment is built that keeps only type, name and metadata from
            // the argument.
            attachment = new Attachment(id, attachment.getType(), attachment.getName(), attachment.getMetadata());
        }
        // The audit entry records whichever attachment object is returned.
        services.getAudit().addAttachment(session, container, attachment);
        return attachment;
    }
    
    @Override
    public void renameContentAttachment(SessionHandle session, ContentIdentifier container, Attachment attachment) throws AuthenticationException, AuthorizationException,
            LicenseException, ServiceException {
        checkObject(container);
        checkRepositoryObject(container.getContentId());
        checkWriteObject(session, container.getContentId());
        
        RenameContentAttachment statement = new RenameContentAttachment(container, attachment);
        ds.executeStatement(statement);
    }
 
    @Override
    public void removeContentAttachment(SessionHandle session, ContentIdentifier container, int attachmentId, Attachment.Type attachmentType) throws AuthenticationException, AuthorizationException,
            LicenseException, ServiceException {
        checkObject(container);
        checkRepositoryObject(container.getContentId());
        checkWriteObject(session, container.getContentId());
        
        // The attachment is fetched before deletion so the audit entry can carry its details. An
        // id that is not found is a silent no-op with no audit entry.
        GetContentAttachment stmtGet = new GetContentAttachment(container, attachmentId, attachmentType, false);
        ds.executeStatement(stmtGet);
        Attachment attachment = stmtGet.getResult();
        
        if (attachment != null) {
            DeleteContentAttachment statement = new DeleteContentAttachment(container, attachmentId, attachmentType);
            ds.executeStatement(statement);
            services.getAudit().removeAttachment(session, container, attachment);
        }
    }
    @Override
    public Collection<ContentAttachment> listAllContentAttachments(SessionHandle session, ObjectIdentifier container) throws AuthenticationException, AuthorizationException,
            LicenseException, ServiceException {
        checkRepositoryObject(container);
        checkReadObject(session, container);
        ListAllContentAttachments statement = new ListAllContentAttachments(container);
        ds.executeStatement(statement);
        return statement.getResults();
    }

    @Override
    public Collection<Attachment> listContentAttachments(SessionHandle session, ContentIdentifier container, Attachment.Type type) throws AuthenticationException, AuthorizationException,
            LicenseException, ServiceException {
        checkObject(container);
        checkRepositoryObject(container.getContentId());
        checkReadObject(session, container.getContentId());
        
        ListContentAttachments statement = new ListContentAttachments(container, type);
        ds.executeStatement(statement);
        return statement.getResults();
    }

    @Override
    public Attachment getContentAttachment(SessionHandle session, ContentIdentifier container, int attachmentId, Attachment.Type type) throws AuthenticationException, AuthorizationException,
            LicenseException, ServiceException {
        checkObject(container);
        checkRepositoryObject(container.getContentId());
        checkReadObject(session, container.getContentId());
        
        GetContentAttachment statement = new GetContentAttachment(container, attachmentId, type, true);
        ds.executeStatement(statement);
        return statement.getResult();
    }

    @Override
    public ObjectIdentifier createBookmark(SessionHandle session, ObjectIdentifier parent, String name, String ipath, String description) throws AuthenticationException, AuthorizationException,
            IllegalNameException, ServiceException {
        checkWriteObject(session, parent);
        // Null path or description is stored as an empty string, so both attributes are always
        // present on a new bookmark.
        AttributeValue[] attributes = new AttributeValue[] { new AttributeValue((short) 441, ipath != null ? ipath : ""),
                new AttributeValue((short) 442, description != null ? description : "") };
        // Only write access to the parent is checked here.
        return createInternal(session, parent, name, (short) 330, attributes);
    }

    /**
     * Writes every non-system custom attribute inside a single CustomAttributes root element, in
     * UTF-8. An existing file is truncated.
     */
    @Override
    public void exportCustomAttributes(SessionHandle session, File file) throws AuthenticationException, AuthorizationException,
            ServiceException {
        checkApplicationAdminSesion(session);
        
        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), FileUtil.UTF8)) {
            out.write("<" + "CustomAttributes" + ">");
            out.write("\n");
            
            CustomAttribute[] items = caCache.list();
            for (CustomAttribute a : items) {
                // System attributes are never exported, so a later import cannot recreate them
                // from this file.
                if (!a.system()) {
                    out.write(CustomAttributeSerializer.toXml(a));
                }
            }
            out.write("</" + "CustomAttributes" + ">");
        } catch (IOException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Adds only attributes whose names are not yet present. Existing attributes keep their current
     * definition.
     */
    @Override
    public void importCustomAttributes(SessionHandle session, File file) throws AuthenticationException, AuthorizationException,
            ServiceException {
        checkApplicationAdminSesion(session);
        String xml = FileUtil.readContent(file, FileUtil.UTF8);
        Collection<CustomAttribute> items = CustomAttributeSerializer.fromXml(xml);
        
        for (CustomAttribute a : items) {
            if (!caCache.exists(a.getName())) {
                // Each add fails on its own, so one rejected entry does not stop the rest of the
                // import.
                try {
                    caCache.add(a);
                } catch (ServiceException ignore) {}
            }
        }
    }

    /**
     * Neither listing nor the get methods below check the session.
     */
    @Override
    public CustomAttribute[] listCustomAttributes(SessionHandle session) throws AuthenticationException, AuthorizationException,
            ServiceException {
        return caCache.list();
    }

    @Override
    public CustomAttribute[] listCustomAttributes(SessionHandle session, int object) throws AuthenticationException, AuthorizationException,
            ServiceException {
        return caCache.list(object);
    }

    @Override
    public CustomAttribute createCustomAttribute(SessionHandle session, CustomAttribute attribute) throws AuthenticationException, AuthorizationException,
            IllegalNameException, ServiceException {
        // The "system." prefix is reserved for createSystemCustomAttribute. Such names are
        // rejected with the name-already-exists message.
        if (attribute.getName().startsWith("system.")) {
            throw new IllegalNameException(SVRUTL.ERR_NAME_ALREADY_EXISTS.getMessage(new Object[0]));
        }
        return createCustomAttributeInternal(session, attribute);
    }

    @Override
    public void createSystemCustomAttribute(SessionHandle session, String name, int entityType) throws AuthenticationException,
            AuthorizationException, IllegalNameException, ServiceException {
        // The prefix is added at most once, so "x" and "system.x" name the same attribute.
        if (!name.startsWith("system.")) {
            name = "system." + name;
        }
        
        // An existing name makes this call a no-op, so repeated calls are harmless.
        if (!caCache.exists(name)) {
            // Id 0 is a placeholder. createCustomAttributeInternal overwrites it with the id the
            // cache assigns.
            CustomAttribute a = new CustomAttribute(0);
            a.setName(name);
            a.addScope(RepositoryProfiles.getEntityType(entityType, 0));
            createCustomAttributeInternal(session, a);
        }
    }

    /**
     * Both create paths go through here, so both require an application admin. The argument object
     * is mutated with the new id and returned.
     */
    private CustomAttribute createCustomAttributeInternal(SessionHandle session, CustomAttribute attribute) throws AuthenticationException, AuthorizationException,
            IllegalNameException, ServiceException {
        checkApplicationAdminSesion(session);
        int id = caCache.add(attribute);
        attribute.setId(id);
        return attribute;
    }

    @Override
    public void deleteCustomAttribute(SessionHandle session, int attributeId) throws AuthenticationException, AuthorizationException,
            IllegalNameException, ServiceException {
        checkApplicationAdminSesion(session);
        // Unknown ids and system attributes are rejected before anything is removed.
        CustomAttribute old = caCache.get(attributeId);
        if (old == null) {
            throw new ServiceException(REPO.ERR_UDP_NOT_FOUND.getMessage(new Object[0]));
        }
        if (old.system()) {
            throw new ServiceException(REPO.ERR_DELETE_SYSTEM_OBJECT.getMessage(new Object[0]));
        }
        caCache.delete(attributeId);
    }

    @Override
    public CustomAttribute getCustomAttribute(SessionHandle session, int attributeId) throws AuthenticationException, AuthorizationException,
            ServiceException {
        return caCache.get(attributeId);
    }

    @Override
    public CustomAttribute getCustomAttribute(SessionHandle session, String attributeName) throws AuthenticationException, AuthorizationException,
            ServiceException {
        return caCache.get(attributeName);
    }

    @Override
    public void updateCustomAttribute(SessionHandle session, CustomAttribute attribute) throws AuthenticationException, AuthorizationException,
            IllegalNameException, ServiceException {
        checkApplicationAdminSesion(session);
        // The lookup uses the incoming id, and only the stored record's system flag decides
        // whether the update is allowed.
        CustomAttribute old = caCache.get(attribute.getId());
        if (old == null) {
            throw new ServiceException(REPO.ERR_UDP_NOT_FOUND.getMessage(new Object[0]));
        }
        if (old.system()) {
            throw new ServiceException(REPO.ERR_CANNOT_UPDATE_SYSTEM_ATTRIBUTE.getMessage(new Object[0]));
        }
        caCache.update(attribute);
    }

    /**
     * Null identifiers are reported as "not a repository object", with 0, 0 as the ids in the
     * message.
     */
    private void checkObject(ObjectIdentifier object) throws ServiceException {
        if (object == null) {
            throw new ServiceException(REPO.ERR_NOT_A_REPOSITORY_OBJECT.getMessage(new Object[]{0, 0}));
        }
    }

    private void checkObject(ContentIdentifier container) throws ServiceException {
        if (container == null) {
            throw new ServiceException(REPO.ERR_NOT_A_REPOSITORY_OBJECT.getMessage(new Object[]{0, 0}));
        }
    }

    /**
     * A null or empty array is rejected, and so is any null element.
     */
    private void checkObject(ObjectIdentifier[] objects) throws ServiceException {
        if (objects == null || objects.length == 0) {
            throw new ServiceException(REPO.ERR_NOT_A_REPOSITORY_OBJECT.getMessage(new Object[]{0, 0}));
        }
        for (ObjectIdentifier i : objects) {
            checkObject(i);
        }
    }

    /**
     * A repository object is one whose model id equals ROOT's model id. Object ids are not checked
     * here.
     */
    private void checkRepositoryObject(ObjectIdentifier i) throws ServiceException {
        checkObject(i);
        if (i.getModelId() != ROOT.getModelId()) {
            throw new ServiceException(REPO.ERR_NOT_A_REPOSITORY_OBJECT.getMessage(new Object[]{i.getModelId(), i.getObjectId()}));
        }
    }

    private void checkReadObject(SessionHandle session, ObjectIdentifier object) throws ServiceException, AuthorizationException, AuthenticationException {
        checkObject(object);
        if (!services.getAuthorization().canViewObject(session, object)) {
            throw new AuthorizationException(REPO.ERR_CANNOT_READ.getMessage(new Object[0]));
        }
    }

    private void checkReadObjects(SessionHandle session, ObjectIdentifier... objects) throws ServiceException, AuthorizationException, AuthenticationException {
        checkObject(objects);
        if (!services.getAuthorization().canViewObjects(session, objects)) {
            throw new AuthorizationException(REPO.ERR_CANNOT_READ.getMessage(new Object[0]));
        }
    }

    private void checkWriteObject(SessionHandle session, ObjectIdentifier object) throws ServiceException, AuthorizationException, AuthenticationException {
        checkObject(object);
        // An object outside the root model with a negative object id is rejected before
        // authorization is consulted. Repository objects pass this test whatever their object id.
        if (object.getModelId() != ROOT.getModelId() && object.getObjectId() < 0) {
            throw new ServiceException(REPO.ERR_NOT_A_REPOSITORY_OBJECT.getMessage(new Object[]{object.getModelId(), object.getObjectId()}));
        }

        if (!services.getAuthorization().canUpdateObject(session, object)) {
            throw new AuthorizationException(REPO.ERR_CANNOT_WRITE.getMessage(new Object[0]));
        }
    }

    private void checkAdminObject(SessionHandle session, ObjectIdentifier object) throws ServiceException, AuthorizationException, AuthenticationException {
        checkObject(object);
        if (!services.getAuthorization().canManageObject(session, object)) {
            throw new AuthorizationException(REPO.ERR_CANNOT_ADMINISTER.getMessage(new Object[0]));
        }
    }

    private void checkApplicationAdminSesion(SessionHandle session) throws AuthorizationException, AuthenticationException {
        if (!services.getAuthorization().isApplicationAdmin(session)) {
            throw new AuthorizationException(REPO.ERR_CANNOT_ADMINISTER.getMessage(new Object[0]));
        }
    }

    private void checkSecurityAdminSesion(SessionHandle session) throws AuthorizationException, AuthenticationException {
        if (!services.getAuthorization().isSecurityAdmin(session)) {
            throw new AuthorizationException(REPO.ERR_CANNOT_ADMINISTER.getMessage(new Object[0]));
        }
    }

    /**
     * Read-only means archived. A container without a cached model reports false.
     */
    @Override
    public boolean isVersionReadOnly(SessionHandle session, ObjectIdentifier container) throws ServiceException, AuthenticationException, AuthorizationException {
        checkRepositoryObject(container);
        checkReadObject(session, container);
        ModelInfo model = modelCache.getModel(container);
        return model != null ? model.isArchived() : false;
    }

    @Override
    public boolean isEditableVersion(SessionHandle session, ObjectIdentifier container) throws ServiceException, AuthenticationException, AuthorizationException {
        checkRepositoryObject(container);
        checkReadObject(session, container);
        ModelInfo model = modelCache.getModel(container);
        // Editable requires three things: an editable model, not archived, and update permission
        // for this session.
        return (model != null ? (model._isEditableModel() && !model.isArchived() && services.getAuthorization().canUpdateObject(session, container)) : false);
    }

    @Override
    public void setStewards(SessionHandle session, ObjectIdentifier object, ObjectIdentifier[] stewards) throws AuthenticationException, AuthorizationException,
            ServiceException {
        checkRepositoryObject(object);
        checkAdminObject(session, object);
        ((AuthorizationInternal) services.getAuthorization()).setStewards(session, object, stewards);
    }

    @Override
    public boolean isLightweightContent(SessionHandle session, ObjectIdentifier versionId) throws AuthenticationException, AuthorizationException,
            ServiceException {
        checkRepositoryObject(versionId);
        checkReadObject(session, versionId);
        Attribute a = getMirAttribute(session, versionId, 464);
        // A missing attribute 464 counts as false.
        return (a != null ? a.toBoolean() : false);
    }

    @Override
    public void setVersionReadOnly(SessionHandle session, final ObjectIdentifier versionId, final boolean readOnly) throws AuthenticationException, AuthorizationException,
            ServiceException {
        checkRepositoryObject(versionId);
        checkAdminObject(session, versionId);
        
        // A version without a cached model is left unchanged and no error is raised.
        ModelInfo model = modelCache.getModel(versionId);
        if (model == null) {
            return;
        }
        
        // Archived versions whose model type is 106 or 303 can never be made writable again.
        if (!readOnly && model.isArchived() && (model.getType() == 106 || model.getType() == 303)) {
            throw new ServiceException(REPO.ERR_CANNOT_MAKE_NON_READONLY.getMessage(new Object[0]));
        }
        
        // Persistence happens only when the requested state differs from the current one.
        // Attribute 448 is written first and the cached flag second, so a failing write leaves the
        // cache as it was.
        if (readOnly ^ model.isArchived()) {
            setInternal(session, versionId, new Attribute(new AttributeType(448), String.valueOf(readOnly)));
            model.setArchived(readOnly);
        }
    }

    @Override
    public ObjectIdentifier copyVersion(SessionHandle session, final ObjectIdentifier containerId, String name, AttributeValue[] userAttributes) throws AuthenticationException,
            AuthorizationException, ServiceException {
        Entity parent = getParentMirEntity(session, containerId);
        short parentType = (short) parent.getEntityType().getId();
        // The parent must be an instance of type 159, and type 311 is excluded explicitly.
        if (parentType == 311 || !MIR_Object.isInstanceOf(parentType, (short) 159)) {
            throw new ServiceException(REPO.ERR_INVALID_ELEMENT_TYPE.getMessage(new Object[]{MIRElementType.getName(parentType)}));
        }
        
        AttributeValue[] ownerAttributes = singleGet(session, containerId, null).getAttributes();

        // Keyed by attribute type, so a user-supplied value always wins over the source version's
        // value of the same type.
        HashMap<Short, AttributeValue> attributes = new HashMap<>();

        if (userAttributes != null) {
            for (AttributeValue a : userAttributes) {
                attributes.put(a.getType(), a);
            }
        }

        for (AttributeValue a : ownerAttributes) {
            // Attribute 174 is never carried over from the source version.
            if (!attributes.containsKey(a.getType()) && a.getType() != 174) {
                attributes.put(a.getType(), a);
            }
        }

        // Attribute 448 is the same one setVersionReadOnly writes, so the copy starts not
        // read-only. setValue mutates the object held in the map, which may be the caller's own
        // AttributeValue.
        attributes.get((short) 448).setValue(Boolean.toString(false));

        ObjectIdentifier versionId = createVersion(session, parent.getId(), name, attributes.values().toArray(new AttributeValue[attributes.size()]));
        // copy content
        copyContent(session, containerId, versionId);

        return versionId;
    }

    @Override
    public void revertVersion(SessionHandle session, final ObjectIdentifier versionId) throws AuthenticationException, AuthorizationException, ServiceException {
        checkRepositoryObject(versionId);
        checkAdminObject(session, versionId);
        
        // Only an editable model can be reverted.
        ContextModelInfo model = modelCache.getModel(versionId);
        if (!model._isEditableModel()) {
            throw new ServiceException(REPO.ERR_REVERT_NON_EDITABLE_MODEL.getMessage(new Object[0]));
        }
        final ObjectIdentifier editableId = getEditableVersion(session, model.getRepoContentId());
        
        Transaction t = new Transaction<Void>() {
            @Override
            protected Void run(MIRConnection con) throws AuthenticationException, AuthorizationException, LicenseException, ServiceException, SQLException {
                // The editable version's model is deleted before the copy, so the content lands in
                // an emptied container. Both statements share one transaction.
                executeStatement(new DeleteModel(editableId.getObjectId(), false));
                executeStatement(new CopyContent(versionId, editableId));
                return null;
            }
        };
        ds.executeTransaction(t);
        // The modification time is updated only after the transaction has completed.
        updateLastModificationTime(session, editableId);
    }

    @Override
    public String getSingleConfigurationName() {
        return REPO.SINGLE_CONFIGURATION_NAME.getText();
    }
}
