package MITI.server.services.repository.impl;

import MITI.MIRException;
import MITI.bridges.profiles.ProfileIds;
import MITI.dataquality.FrequencyListItem;
import MITI.dataquality.ProfiledColumn;
import MITI.license.info.FeatureCode;
import MITI.lineage.links.Link;
import MITI.messages.MIRRepositoryImpl.REPO;
import MITI.sdk.MIRFolderContentModel;
import MITI.sdk.MIRModel;
import MITI.sdk.MIRObject;
import MITI.sdk.mix.MIRMixCache;
import MITI.server.services.Services;
import MITI.server.services.authorization.Grantee;
import MITI.server.services.common.AuthenticationException;
import MITI.server.services.common.AuthorizationException;
import MITI.server.services.common.LicenseException;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.external.Attribute;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.TagStatus;
import MITI.server.services.common.tag.global.SemanticType;
import MITI.server.services.connection.internal.ConnectionInternal;
import MITI.server.services.integrationserver.DataParameters;
import MITI.server.services.repository.ExternalRelationship;
import MITI.server.services.repository.ModelInfo;
import MITI.server.services.repository.RepositoryInternal;
import MITI.server.services.repository.backup.BackupOptions;
import MITI.server.services.repository.contents.ContentType;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.profiler.DbDataProfiling;
import MITI.server.services.repository.impl.database.profiler.DbDataProfilingObject;
import MITI.server.services.repository.impl.database.serialization.BackupContentReader;
import MITI.server.services.repository.impl.database.serialization.BackupLoader;
import MITI.server.services.repository.impl.database.serialization.BackupReader;
import MITI.server.services.repository.impl.database.serialization.DbBackupContentWriter;
import MITI.server.services.repository.impl.database.serialization.DbBackupWriter;
import MITI.server.services.repository.impl.database.serialization.DbProfileWriter;
import MITI.server.services.repository.impl.database.serialization.ProfileBackupWriter;
import MITI.server.services.repository.impl.database.statement.DeleteModel;
import MITI.server.services.repository.impl.database.statement.RestoreModel;
import MITI.server.services.repository.impl.database.statement.SaveModel;
import MITI.server.services.repository.impl.database.statement.editable.SetContentAttributeDefault;
import MITI.server.services.repository.impl.database.statement.editable.SetSystemAttributeDefault;
import MITI.server.services.repository.impl.tag.global.SemanticTypeCache;
import MITI.server.services.repository.serialization.ModelXmlReader;
import MITI.server.services.repository.serialization.ModelXmlWriter;
import MITI.server.services.search.internal.SearchInternal;
import MITI.util.Pair;
import MITI.util.database.MIRConnection;
import MITI.util.database.Transaction;
import MITI.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class RepositoryImpl extends RepositoryInternal {
    private RepositoryDataSource ds = null;
    private Services services = null;

    private ModelCache modelCache = null;
    private CustomAttributeCache caCache = null;
    private SemanticTypeCache semanticTypeCache = null;

    // ========================================================================================
    // Data Profiling
    // ========================================================================================

    public void loadDataProfiling(final SessionHandle sessionId, ObjectIdentifier versionId, final File file, final DataParameters params)
            throws AuthenticationException, AuthorizationException, LicenseException, ServiceException {
        checkRepositoryObject(versionId);
        if (!services.getAuthorization().canManageObjectData(sessionId, versionId))
            throw new AuthorizationException(REPO.ERR_CANNOT_WRITE.getMessage(new Object[0]));

        if (services.getLicense().isLicensedFeature(sessionId, FeatureCode.DATA_SAMPLING_AND_DATA_PROFILING.getId())) {
            final ObjectIdentifier _versionId = versionId;
            
            Transaction<Void> transaction = new Transaction<Void>() {
                @Override
                protected Void run(MIRConnection conn) throws AuthenticationException, AuthorizationException, LicenseException, ServiceException, SQLException {
                    boolean profile_semantic_type = services.getLicense().isLicensedFeature(sessionId, FeatureCode.SEMANTIC_TYPES.getId());
                    ContextModelInfo modelInfo = modelCache.getModel(_versionId);
                    if (modelInfo.isSaved()) {
                        DbDataProfiling dataProfiling = new DbDataProfiling();
                        dataProfiling.saveContent(file, _versionId, modelInfo);
                        for (DbDataProfilingObject dpObject : dataProfiling.listDataProfilingAttributes()) {
                            // Get the data packaging entity matching the profiled path
                            Entity dataPackagingEntity = getDataPackagingEntityByPath(sessionId, modelInfo, dpObject.getPath());

                            if (dataPackagingEntity != null) {
                                // For entities of system type 2, store the hide data flag on the entity and its content
                                if (dataPackagingEntity.getEntityType().getSystemType() == 2) {
                                    executeStatement(new SetSystemAttributeDefault(dataPackagingEntity.getId(), 25, 0, String.valueOf(params.isHideData())));
                                    executeStatement(new SetContentAttributeDefault(modelInfo.getRepoContentId(), getObjectHash(sessionId, dataPackagingEntity.getId()), 25, 0, String.valueOf(params.isHideData())));
                                }

                                for (Attribute attribute : dpObject.getAttributes()) {
                                    // Store the profiling attribute on the entity
                                    services.getDocumenter().setAttribute(sessionId, dataPackagingEntity.getId(), attribute, null);

                                    // Analyse the semantic scan results if they are available 
                                    if (profile_semantic_type && dataPackagingEntity.getEntityType().getSystemType() == 2 && attribute.getType().getSystemType() == 18){
                                        try {
                                            ProfiledColumn pc = ProfiledColumn.deserialize(attribute.getValue());
                                            // Look for dominant semantic types
                                            int countTaggings = 0;
                                            for (FrequencyListItem fli : pc.getSemanticTypeFrequency()) {
                                                // Semantic type threshold is fixed @ 50%
                                                if (100L * fli.getValue() / pc.getCountSemanticScans() > 50L) {
                                                    // Reuse the existing semantic type
                                                    SemanticType semanticType = semanticTypeCache.get(fli.getKey());
                                                    if (semanticType != null) {
                                                        // Add a lineage cache entry from the semantic type to the entity
                                                        ObjectIdentifier resourceId = new ObjectIdentifier(semanticType.getType(), semanticType.getId());
                                                        ((ConnectionInternal)services.getConnection()).addToLineageCache(sessionId, resourceId, resourceId, dataPackagingEntity.getId(), (byte) 1);
                                                        tagObject(sessionId, semanticType, dataPackagingEntity.getId(), TagStatus.PROPOSED);
                                                        updateSearch(dataPackagingEntity.getId());
                                                    }

                                                    // Stop after a few dominant items
                                                    if (countTaggings++ > 3)
                                                        break;
                                                }
                                            }
                                        } catch (IOException | ParserConfigurationException | SAXException ignored) {}
                                    }
                                }
                            }
                        }
                    }

                    return null;
                }
            };
            ds.executeTransaction(transaction);
        }
    }

    // ========================================================================================
    // Contents backup & restore
    // ========================================================================================

    public void saveContent(final SessionHandle sessionId, final ObjectIdentifier versionId, final MIRFolderContentModel root, final Map<MIRObject, Pair<ObjectIdentifier, Boolean>> links, final MIRMixCache cache)
            throws AuthenticationException, AuthorizationException, ServiceException {
        checkRepositoryObject(versionId);
        checkWriteObject(sessionId, versionId);
        if (links != null && !links.isEmpty()) {
            // Check that linked objects are readable
            SortedSet<ObjectIdentifier> objectIds = new TreeSet<>();
            for (Pair<ObjectIdentifier, Boolean> value : links.values())
                objectIds.add(value.obj1);
            checkReadObjects(sessionId, objectIds.toArray(new ObjectIdentifier[objectIds.size()]));
        }

        Transaction<Collection<ObjectIdentifier>> transaction = new Transaction<Collection<ObjectIdentifier>>() {
            @Override
            protected Collection<ObjectIdentifier> run(MIRConnection conn) throws SQLException, ServiceException, AuthenticationException, AuthorizationException, MIRException {
                // Get the parent entity, rejecting versions that already have content
                Entity contentEntity = checkContent(sessionId, versionId);
                // Save the new model
                ModelInfo info = new DbProfileWriter(conn).saveContent(contentEntity, versionId, ContentType.computeType(root), root, links, cache);
                modelCache.addModel(info, links, cache.getMultiModelFile());
                // Prepare modified contents list
                SortedSet<ObjectIdentifier> modifiedContentIds = new TreeSet<>();
                // Prepare contents - versionId mapping
                SortedMap<ObjectIdentifier, ObjectIdentifier> mapping = new TreeMap<>();
                // Versioned object is modified
                modifiedContentIds.add(contentEntity.getId());
                mapping.put(contentEntity.getId(), versionId);
                // Check content modification - for each link
                if (links != null) {
                for (Pair<ObjectIdentifier, Boolean> link : links.values()) {
                    ContextModelInfo linkedInfo = modelCache.getModel(link.obj1);
                    if (linkedInfo != null) {
                        if (link.obj2)
                            // Linked content is modified
                            modifiedContentIds.add(linkedInfo.getRepoContentId());
                        // Add the versionId mapping
                        mapping.put(linkedInfo.getRepoContentId(), link.obj1);
                    }
                }
                }
                // Migrate the documentation of the modified contents
                services.getDocumenter().migrate(sessionId, modifiedContentIds, mapping);
                // Return only versionIds corresponding to modified contents
                mapping.keySet().retainAll(modifiedContentIds);
                return mapping.values();
            }
        };

        for (ObjectIdentifier objectId : (Collection<ObjectIdentifier>) ds.executeTransaction(transaction))
            ((SearchInternal)services.getSearch()).addModel(modelCache.getModel(objectId));
    }

    private Entity checkContent(SessionHandle sessionId, ObjectIdentifier versionId)
            throws ServiceException, AuthenticationException, AuthorizationException {
        Entity contentEntity = getParentMirEntity(sessionId, versionId);
        if (contentEntity.getEntityType().getId() != 311 && hasContent(sessionId, versionId))
            throw new ServiceException(REPO.ERR_NON_EMPTY_VERSION.getMessage(new Object[]{versionId.toString()}));
        return contentEntity;
    }

    public void backupToPdm(SessionHandle sessionId, ObjectIdentifier contentId, String file, BackupOptions options) throws AuthenticationException, AuthorizationException, ServiceException {
        checkRepositoryObject(contentId);
        checkReadObject(sessionId, contentId);
        try {
            File backupFile = new File(file);
            ContextModelInfo modelInfo = new ContextModelInfo(modelCache.getModel(contentId));
            if(modelInfo.isCached() && modelInfo._isStoreModel()) {
                backupFile = backupFile.isDirectory() ? new File(backupFile, "model.bkp") : backupFile;

                byte[] bytes = getModel(sessionId, contentId);
                if (bytes != null) {
                    ModelXmlReader modelXmlReader = new ModelXmlReader();
                    MIRModel model = modelXmlReader.readModel(contentId.getObjectId(), bytes);
                    if (model != null) {
                        modelInfo.setType(106);
                        modelInfo.setTechnicalProfileId(ProfileIds.META_INTEGRATION__PHYSICAL_DATA_MODEL);
                        modelInfo.setBusinessProfileId(ProfileIds.META_INTEGRATION__PHYSICAL_DATA_MODEL);
                        model.getMetadataOrigin().setProfileId(ProfileIds.META_INTEGRATION__PHYSICAL_DATA_MODEL);
                        new ProfileBackupWriter(modelInfo, backupFile, caCache, options, contentId, model, modelXmlReader.getCache()).backupModel();
                    }
                }
            }
        } catch (MIRException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }
    
    public Collection<Link> exportToPdm(SessionHandle sessionId, File xmlFile, File target, BackupOptions options) throws AuthenticationException, AuthorizationException, ServiceException {
        try {
            ObjectIdentifier contentId = new ObjectIdentifier(0, 0);
            ContextModelInfo modelInfo = new ContextModelInfo(contentId, 0);
            ModelXmlReader modelXmlReader = new ModelXmlReader();
            MIRModel model = modelXmlReader.readModel(contentId.getObjectId(), xmlFile);
            if (model != null) {
                modelInfo.setType(106);
                modelInfo.setTechnicalProfileId(ProfileIds.META_INTEGRATION__PHYSICAL_DATA_MODEL);
                modelInfo.setBusinessProfileId(ProfileIds.META_INTEGRATION__PHYSICAL_DATA_MODEL);
                model.getMetadataOrigin().setProfileId(ProfileIds.META_INTEGRATION__PHYSICAL_DATA_MODEL);
                ProfileBackupWriter writer = new ProfileBackupWriter(modelInfo, target, caCache, options, contentId, model, modelXmlReader.getCache());
                writer.backupModel();
                return writer.getLinks();
            }
        } catch (MIRException e) {
            throw new ServiceException(e.getMessage(), e);
        }
        return Collections.emptyList(); 
    }

    public void backupContent(SessionHandle sessionId, final ObjectIdentifier contentId, File file) throws AuthenticationException, AuthorizationException, ServiceException {
        checkRepositoryObject(contentId);
        checkReadObject(sessionId, contentId);
        final File contentFile = new File(file, "content.bkp");
        Transaction transaction = new Transaction<Void>() {
            protected Void run(MIRConnection conn) throws SQLException, AuthenticationException, AuthorizationException, LicenseException, MIRException, ServiceException {
                new DbBackupContentWriter(conn, contentId, contentFile).backup();
                return null;
            }
        };
        ds.executeTransaction(transaction);
    }

    public void restoreContent(SessionHandle sessionId, final ObjectIdentifier versionId, File file, final Map<ObjectIdentifier, ObjectIdentifier> objIds) throws AuthenticationException, AuthorizationException, ServiceException {
        checkRepositoryObject(versionId);
        checkWriteObject(sessionId, versionId);
        final File contentFile = new File(file, "content.bkp");
        if(contentFile.exists() && contentFile.isFile()) {
            Transaction transaction = new Transaction<Void>() {
                protected Void run(MIRConnection conn) throws SQLException, AuthenticationException, AuthorizationException, LicenseException, ServiceException, MIRException {
                    new BackupContentReader(conn, versionId, contentFile, objIds).save();
                    return null;
                }
            };
            ds.executeTransaction(transaction);
        }
    }

    public void backupVersion(SessionHandle sessionId, ObjectIdentifier versionId, File file, final BackupOptions options) throws AuthenticationException, AuthorizationException, ServiceException {
        checkRepositoryObject(versionId);
        checkReadObject(sessionId, versionId);
        File modelFile = file.isDirectory() ? new File(file, "model.bkp") : file;
        final File _modelFile = modelFile;
        final ContextModelInfo info = modelCache.getModel(versionId);
        Transaction<Void> transaction = new Transaction<Void>() {
            @Override
            protected Void run(MIRConnection conn) throws SQLException, AuthenticationException, AuthorizationException, LicenseException, MIRException {
                new DbBackupWriter(conn, info, _modelFile, caCache, options).backupModel();
                return null;
            }
        };
        ds.executeTransaction(transaction);
        if (options.backupCache()) {
            byte[] content = getModel(sessionId, versionId);
            if (content != null) {
                File cache_dir = new File(_modelFile.getParentFile(), "cache");
                cache_dir.mkdir();
                FileUtil.writeContent(new File(cache_dir, _modelFile.getName()), content);
            }
        }
    }

    public Collection<ExternalRelationship> restoreVersion(SessionHandle sessionId, final ObjectIdentifier versionId, File file, final Map<ObjectIdentifier, ObjectIdentifier> objIds) throws AuthenticationException, AuthorizationException, ServiceException {
        checkRepositoryObject(versionId);
        checkWriteObject(sessionId, versionId);

        final Entity mirEntity = getParentMirEntity(sessionId, versionId);
        final Grantee[] stewards = mirEntity.getEntityType().getId() == 199 ? services.getAuthorization().listStewards(sessionId) : null;
        final File _modelFile = file.isDirectory() ? new File(file, "model.bkp") : file;

        Transaction<Collection<ExternalRelationship>> transaction = new Transaction<Collection<ExternalRelationship>>() {
            @Override
            protected Collection<ExternalRelationship> run(MIRConnection conn) throws AuthenticationException, AuthorizationException, LicenseException, ServiceException, MIRException, SQLException {
                BackupReader backupReader = new BackupReader(conn, mirEntity, versionId, _modelFile, caCache, stewards, objIds);
                ModelInfo info = backupReader.save();
                File cacheFile = new File(_modelFile.getParentFile(), "cache/" + _modelFile.getName());
                modelCache.addModel(info, null, cacheFile);
                return backupReader.getExternalRelationships();
            }
        };
        Collection<ExternalRelationship> links = (Collection<ExternalRelationship>) ds.executeTransaction(transaction);
        ((SearchInternal)services.getSearch()).addModel(modelCache.getModel(versionId));
        return links;
    }

    public ObjectIdentifier[] backupMultiModel(SessionHandle sessionId, ObjectIdentifier versionId, File file, BackupOptions options) throws AuthenticationException, AuthorizationException, ServiceException {
        final File _modelFile = file.isDirectory() ? new File(file, "multimodel.bkp") : file;
        final ObjectIdentifier _versionId = versionId;
        final BackupOptions backupOptions = options;
        Transaction transaction = new Transaction<ObjectIdentifier[]>() {
            @Override
            protected ObjectIdentifier[] run(MIRConnection conn) throws SQLException, AuthenticationException, AuthorizationException, LicenseException, MIRException {
                DbBackupWriter backupWriter = new DbBackupWriter(conn, modelCache.getModel(_versionId), _modelFile, caCache, backupOptions);
                return backupWriter.backupMultiModel();
            }
        };
        return (ObjectIdentifier[]) ds.executeTransaction(transaction);
    }

    public Collection<MIRObject> restoreMultiModel(SessionHandle sessionId, ObjectIdentifier multiModelId, File path) throws AuthenticationException, AuthorizationException, ServiceException {
        File file = new File(path, "multimodel.bkp");
        if (file.exists() && file.isFile()) {
            BackupLoader backupReader = new BackupLoader(multiModelId.getObjectId(), file);
            return backupReader.load();
        }
        return null;
    }

    public void deleteModel(SessionHandle sessionId, ObjectIdentifier versionId) throws AuthenticationException, AuthorizationException, ServiceException {
        checkWriteObject(sessionId, versionId);
        DeleteModel deleteModel = new DeleteModel(getRootModelId(sessionId, versionId).getModelId(), true);
        ds.executeStatement(deleteModel);
    }

    public void restoreContent(SessionHandle sessionId, ObjectIdentifier versionId, String file) throws AuthenticationException, AuthorizationException, ServiceException {
        checkRepositoryObject(versionId);
        checkReadObject(sessionId, versionId);
        byte[] bytes = getModel(sessionId, versionId);
        if (bytes != null)
            FileUtil.writeContent(new File(file), bytes);
    }

    public MIRObject restoreContent(SessionHandle sessionId, ObjectIdentifier contentId) throws AuthenticationException, AuthorizationException, ServiceException {
        checkReadObject(sessionId, contentId);
        ObjectIdentifier versionId = getVersionId(sessionId, contentId);
        return restoreModel(sessionId, versionId);
    }

    // ========================================================================================
    // Working content management
    // ========================================================================================

    public void saveModel(final SessionHandle sessionId, final ObjectIdentifier versionId, final MIRModel model, final boolean full) throws AuthenticationException, AuthorizationException, ServiceException {
        checkWriteObject(sessionId, versionId);
        final int contentType = getContentType(sessionId, versionId);
        if (contentType != 106 && contentType != 401 && contentType != 402 && contentType != 403)
            throw new ServiceException(REPO.ERR_INVALID_ELEMENT_TYPE.getMessage(new Object[]{ContentType.getContentTypeName(contentType)}));

        Transaction<ModelInfo> transaction = new Transaction<ModelInfo>() {
            @Override
            protected ModelInfo run(MIRConnection conn) throws SQLException, AuthenticationException, AuthorizationException, LicenseException, ServiceException, MIRException {
                Entity mirEntity = getParentMirEntity(sessionId, versionId);
                ModelXmlWriter xmlWriter = new ModelXmlWriter(versionId.getObjectId());
                String xml = xmlWriter.writeModel(model);
                ModelInfo info = buildModelInfo(sessionId, versionId, contentType);
                if (contentType != 106)
                    executeStatement(new SaveModel(info, xml, null));
                if (full) {
                    executeStatement(new DeleteModel(versionId.getObjectId(), false));
                    DbProfileWriter profileWriter = new DbProfileWriter(conn);
                    profileWriter.saveContent(mirEntity, versionId, contentType, model, null, xmlWriter.getCache());
                    modelCache.addModel(info, null, null);
                }
                return info;
            }
        };

        ModelInfo info = (ModelInfo) ds.executeTransaction(transaction);
        if (contentType == 106)
            ((SearchInternal)services.getSearch()).addModel(info);
        if (full)
            updateLastModificationTime(sessionId, versionId);
    }

    public MIRModel restoreModel(SessionHandle sessionId, ObjectIdentifier versionId) throws AuthenticationException, AuthorizationException, ServiceException {
        MIRModel model = null;
        byte[] bytes = getModel(sessionId, versionId);
        if (bytes != null && bytes.length > 0) {
            ModelXmlReader xmlReader = new ModelXmlReader();
            model = xmlReader.readModel(versionId.getObjectId(), bytes);
        }
        return model;
    }

    private byte[] getModel(SessionHandle sessionId, ObjectIdentifier versionId) throws AuthenticationException, AuthorizationException, ServiceException {
        checkReadObject(sessionId, versionId);
        ContextModelInfo info = modelCache.getModel(versionId);
        if (info != null) {
            RestoreModel restoreModel = new RestoreModel(info.getModelId());
            ds.executeStatement(restoreModel);
            return restoreModel.getResult();
        }
        return null;
    }
}
