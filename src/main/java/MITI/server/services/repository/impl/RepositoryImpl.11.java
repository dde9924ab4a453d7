package MITI.server.services.repository.impl;
import MITI.sdk.util.HashUtil;
import MITI.sdk.util.PathUtil;
import MITI.server.services.common.AuthenticationException;
import MITI.server.services.common.AuthorizationException;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.external.Attribute;
import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.external.CustomAttribute;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.external.EntityType;
import MITI.server.services.common.external.Relationship;
import MITI.server.services.common.filters.Page;
import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.EntityContext;
import MITI.server.services.repository.Repository;
import MITI.server.services.repository.RepositoryInternal;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.statement.ListAttributes;
import MITI.server.services.repository.impl.database.statement.ListEntities;
import MITI.server.services.repository.impl.database.statement.ListEntityContexts;
import MITI.server.services.repository.impl.database.statement.ListRelationships;
import MITI.server.services.repository.impl.database.statement.business.GetBusinessEntityByPath;
import MITI.server.services.repository.impl.database.statement.business.GetBusinessEntityPath;
import MITI.server.services.repository.impl.database.statement.business.ListBusinessEntityContexts;
import MITI.server.services.repository.impl.database.statement.business.ListBusinessGroupRelationships;
import MITI.server.services.repository.impl.database.statement.mir.GetMirEntities;
import MITI.server.services.repository.impl.database.statement.mir.GetMirEntityByPath;
import MITI.server.services.repository.impl.database.statement.mir.GetMirEntityPath;
import MITI.server.services.repository.impl.database.statement.mir.GetMirUdp;
import MITI.server.services.repository.impl.database.statement.mir.GetParentMirEntity;
import MITI.server.services.repository.impl.database.statement.mir.ListMirAttributes;
import MITI.server.services.repository.impl.database.statement.mir.ListMirEntities;
import MITI.server.services.repository.impl.database.statement.mir.ListMirRelationships;
import MITI.server.services.repository.impl.database.statement.system.ListBusinessSystemRelationships;
import MITI.server.services.repository.impl.database.statement.system.ListMirSystemAttributes;
import MITI.server.services.repository.impl.database.statement.system.ListSystemAttributes;
import MITI.server.services.repository.impl.database.statement.system.ListSystemEntities;
import MITI.server.services.repository.impl.database.statement.system.ListSystemRelationships;
import MITI.server.services.repository.impl.database.statement.system.ListTechnicalSystemRelationships;
import MITI.server.services.repository.impl.database.statement.technical.GetParentTechnicalEntity;
import MITI.server.services.repository.impl.database.statement.technical.GetTechnicalEntities;
import MITI.server.services.repository.impl.database.statement.technical.GetTechnicalEntityByPath;
import MITI.server.services.repository.impl.database.statement.technical.GetTechnicalEntityPath;
import MITI.server.services.repository.impl.database.statement.technical.ListRelatedTechnicalEntities;
import MITI.server.services.repository.impl.database.statement.technical.ListTechnicalAttributes;
import MITI.server.services.repository.impl.database.statement.technical.ListTechnicalEntities;
import MITI.server.services.repository.impl.database.statement.technical.ListTechnicalGroupRelationships;
import MITI.server.services.repository.impl.database.statement.technical.ListTechnicalRelationships;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Read-side repository operations over business, technical, system and Mir entities. Each
 * operation checks read access on the ids it is given, then runs one database statement through
 * ds. Mir objects are sent to Mir-specific statements whenever modelCache.isMirObject says so.
 */
public class RepositoryImpl extends RepositoryInternal {
    /**
     * These fields start as null. They must be set before any operation is called, because every
     * method dereferences ds and most also use modelCache; otherwise the first call throws
     * NullPointerException.
     */
    private RepositoryDataSource ds      = null;
    private ModelCache           modelCache = null;
    private CustomAttributeCache caCache = null;

    // ------------------------------------------------
    // Business entities
    // ------------------------------------------------

    /**
     * Returns the number of business group relationships from a business entity of the given EntityType.
     *
     * @param handle sessionHandle
     * @param id objectID on which the relationships are computed
     * @param fromType "Starting Type" of the relationships
     * @return the number of Relationships 
     * @throws ServiceException
     */
    public int countBusinessGroupRelationships(SessionHandle handle, ObjectIdentifier id, EntityType fromType) throws AuthenticationException, AuthorizationException, ServiceException {
        
        // This counts distinct target ids, not relationships. Several relationships that end at
        // the same entity count once. It runs the full listing just to take the size.
        return listBusinessGroupRelationshipObjIds(handle, id, fromType).size();
    }

    /**
     * Lists the IDs of the entities at the end of the business group relationships from a business entity of the given EntityType.
     *
     * @param handle sessionHandle
     * @param id objectID on which the relationships are listed
     * @param fromType "Starting Type" of the relationships
     * 
     * @return a sorted collection of ObjectIdentifier
     * @throws ServiceException
     */
    public Collection<ObjectIdentifier> listBusinessGroupRelationshipObjIds(SessionHandle handle, ObjectIdentifier id, EntityType fromType) throws ServiceException, AuthorizationException, AuthenticationException {

        // The read check must come first so that nothing is queried for an object the session
        // cannot read.
        checkReadObject(handle, id);

        // The third argument is passed on as is to the statement.
        ListBusinessGroupRelationships listBGR = new ListBusinessGroupRelationships(id, fromType, true);
        ds.executeStatement(listBGR);
        
        // The TreeSet removes duplicate target ids and returns them in ObjectIdentifier order.
        // That is why the result is sorted.
        Set<ObjectIdentifier> relationships = new TreeSet<>();
        for (Relationship rel : listBGR.getResults()) {
            // Only the id of the entity at the other end is kept. The relationship rows themselves
            // are dropped.
            relationships.add(rel.getEntity().getId());
        }
        
        return relationships;
    }

    /**
     * Finds the business entity located at the given path.
     * When the id is a root model and the path holds no root entity, the entity is first looked up by the hash of the path.
     *
     * @param handle sessionHandle
     * @param id ObjectID of the model in which the entity is searched
     * @param path hierarchy of entities leading to the searched entity
     * 
     * @return the Entity, or null if none is found
     * @throws ServiceException
     */
    public Entity getBusinessEntityByPath(SessionHandle handle, ObjectIdentifier id, Entity[] path) throws AuthenticationException, AuthorizationException, ServiceException {
        
        // The read check runs before the null test on path. A null path therefore still needs read
        // access, and then it returns null.
        checkReadObject(handle, id);

        Entity result = null;
        if (path != null) {

            HashId entityPathHash = null;
            
            boolean containsRootEntity = false;
            for (Entity entity : path) {
                // An element whose entity type has id 0 and system type 0 counts as a root entity.
                // Finding one turns off both the hash lookup and the removal of system root
                // elements below.
                if (entity.getEntityType().getId() == 0 && entity.getEntityType().getSystemType() == 0) {
                    containsRootEntity = true;
                    break;
                }
            }
            if (!containsRootEntity) {
                ObjectIdentifier rootModelId = getRootModelId(handle, id); // we manage the case of models
                // The hash shortcut applies only when id is its own root model. For any other
                // object, result stays null here and the statement below always runs.
                if (id.equals(rootModelId)) {

                    // The hash is built from the path exactly as the caller passed it, system root
                    // elements included. The statement below gets the filtered path instead, so
                    // the hash key and the statement input can differ.
                    byte[] hash = HashUtil.hash(PathUtil.serializeEntityPathToString(path, true));
                    entityPathHash = new HashId(HashId.HashType.BUSINESS_PATH, hash);

                    // A miss leaves result null and falls through to the statement. A hit returns
                    // straight away without running any statement.
                    result = getEntityByHash(handle, id, entityPathHash);
                }
            }

            // if not in cache, we compute it
            if (result == null) {
                
                // Elements with system type -1 are dropped only when no root entity was found. The
                // remaining elements keep their original order. For example, a path of [system
                // root, A, B] becomes [A, B].
                ArrayList<Entity> pathArrayList = new ArrayList<>();
                for (Entity entity : path) {
                    // if no root is included, we remove the system root element, otherwise we leave it
                    if (containsRootEntity || entity.getEntityType().getSystemType() != -1) {
                        pathArrayList.add(entity);
                    }
                }

                // If every element was a system root, nothing is left to search. No statement runs
                // and the method returns null.
                if (!pathArrayList.isEmpty()) {
                
                    // The parameter is reassigned here, so everything after this point works on
                    // the filtered path and not the caller's array.
                    path = pathArrayList.toArray(new Entity[pathArrayList.size()]);

                    ListEntities listBE;
                    // The Mir check is made on the model id, not on the path elements.
                    // containsRootEntity is passed on so the statement knows whether the path
                    // begins at a root.
                    boolean isMir = modelCache.isMirObject(id);
                    if (isMir) { 
                        listBE = new GetMirEntityByPath(id, path, containsRootEntity);
                    } else {
                        listBE = new GetBusinessEntityByPath(id, path, containsRootEntity);
                    }
                    ds.executeStatement(listBE);

                    result = listBE.getResult();

                    // if not editable, we add it to the cache
                    if (result != null && entityPathHash != null && !getModelInfo(handle, id)._isEditableModel()) {
                        
                        // we compute the hash for the entity whose path has just been computed
                         computeObjectHash(handle, result.getId(), HashId.HashType.BUSINESS_PATH);
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * Computes the business path from a given entity.
     *
     * @param handle sessionHandle
     * @param id ObjectID whose root model is used for the path
     * @param fromId ObjectID from which the path is computed
     * @param isList passed on to the path statement
     * 
     * @return an array of types Entity
     * @throws ServiceException
     */
    public Entity[] getBusinessEntityPath(SessionHandle handle, ObjectIdentifier id, ObjectIdentifier fromId, boolean isList) throws AuthenticationException, AuthorizationException, ServiceException {
        
        // Both the model id and the starting entity must be readable before the path is fetched.
        checkReadObject(handle, id);
        checkReadObject(handle, fromId);

        Collection<Entity> result;

        // we fetch the business entity path
        ListEntities gbep = new GetBusinessEntityPath(getRootModelId(handle, id), fromId, isList);
        // The statement is given the root model of id, not id itself.
        this.ds.executeStatement(gbep);
        result = gbep.getResults();
               
        // An empty result gives a zero-length array, never null.
        return result.toArray(new Entity[result.size()]);
    }

    /**
     * Lists business entity contexts.
     *
     * @param handle sessionHandle
     * @param id ObjectID whose root model is used
     * @param fromId from entity Id
     * @param isList passed on to the context statement
     * 
     * @return an array of EntityContext
     * @throws ServiceException
     */
    public EntityContext[] listBusinessEntityContexts(SessionHandle handle, ObjectIdentifier id, ObjectIdentifier fromId, boolean isList) throws AuthenticationException, AuthorizationException, ServiceException {
        
        checkReadObject(handle, id);
        checkReadObject(handle, fromId);
        
        // As with getBusinessEntityPath, the context statement works on the root model of id.
        ListEntityContexts ec = new ListBusinessEntityContexts(getRootModelId(handle, id), fromId, isList);
        ds.executeStatement(ec);
        return ec.getResults();
    }
    
    // ------------------------------------------------
    // Technical entities
    // ------------------------------------------------

    /**
     * Gets a technical entity.
     *
     * @param handle sessionHandle
     * @param id ObjectId of the entity to retrieve
     * @param attributeTypes array of AttributeTypes defining which attributes to return
     * 
     * @return an Entity, or null if not exactly one entity is found
     * @throws ServiceException
     */
    public Entity getTechnicalEntity(SessionHandle handle, ObjectIdentifier id, AttributeType[] attributeTypes) throws AuthenticationException, AuthorizationException, ServiceException {

        // This returns null when the statement gives zero rows, and also when it gives more than
        // one.
        Entity[] entities = getTechnicalEntities(handle, new ObjectIdentifier[]{id}, attributeTypes);
        return entities.length == 1 ? entities[0] : null;
    }

    /**
     * Gets technical entities.
     * The first identifier decides whether the entities are read as Mir entities.
     *
     * @param handle sessionHandle
     * @param identifiers array of ObjectIds for which the entities must be returned
     * @param attributeTypes array of AttributeTypes defining which attributes to return
     * 
     * @return an array of Entity
     * @throws ServiceException
     */
    public Entity[] getTechnicalEntities(SessionHandle handle, ObjectIdentifier[] identifiers, AttributeType[] attributeTypes) throws AuthenticationException, AuthorizationException, ServiceException {

        // All identifiers are checked before the statement is chosen, so a single unreadable id
        // stops the whole batch.
        checkReadObjects(handle, identifiers);

        ListEntities gte;
        // The first identifier decides the statement for the whole array. A mix of Mir and non-Mir
        // ids is read entirely the way the first one is. The array must hold at least one element,
        // or this index fails.
        if (modelCache.isMirObject(identifiers[0])) {
            gte = new GetMirEntities(identifiers, attributeTypes);
        } else {
            gte = new GetTechnicalEntities(identifiers, attributeTypes);
        }
        ds.executeStatement(gte);

        Collection<Entity> entities = gte.getResults();

        return entities.toArray(new Entity[entities.size()]);
    }

    /**
     * Lists technical entities.
     *
     * @param handle sessionHandle
     * @param id ObjectId on which the entities are listed
     * @param entityTypes the possible types for the entities
     * @param attributeTypes array of AttributeTypes defining which attributes to return
     * 
     * @return an array of Entity
     * @throws ServiceException
     */
    public Entity[] listTechnicalEntities(SessionHandle handle, ObjectIdentifier id, int[] entityTypes, AttributeType[] attributeTypes) throws AuthenticationException, AuthorizationException, ServiceException {

        checkReadObject(handle, id);

        ListEntities lte;
        if (modelCache.isMirObject(id)) {
            // Mir objects are listed with Page.ALL. The technical statement takes no page at all.
            lte = new ListMirEntities(id, entityTypes, attributeTypes, Page.ALL);
        } else {
            lte = new ListTechnicalEntities(id, entityTypes, attributeTypes);
        }
        ds.executeStatement(lte);

        Collection<Entity> entities = lte.getResults();

        return entities.toArray(new Entity[entities.size()]);
    }

    /**
     * Gets the parent technical entity.
     *
     * @param handle sessionHandle
     * @param id ObjectId of the entity whose parent is returned
     * 
     * @return the parent Entity
     * @throws ServiceException
     */
    public Entity getParentTechnicalEntity(SessionHandle handle, ObjectIdentifier id) throws AuthenticationException, AuthorizationException, ServiceException {

        checkReadObject(handle, id);

        ListEntities listParent;
        if (modelCache.isMirObject(id)) {
            listParent = new GetParentMirEntity(id, null);
        } else {
            listParent = new GetParentTechnicalEntity(id);
        }
        ds.executeStatement(listParent);

        return listParent.getResult();
    }

    /**
     * Lists TechnicalEntities Attributes.
     * 
     * @param handle sessionHandle
     * @param id ObjectId on which the Attributes are listed
     * 
     * @return a collection of types Attribute
     * @throws ServiceException
     */
    public Collection<Attribute> listTechnicalAttributes(SessionHandle handle, ObjectIdentifier id) throws AuthenticationException, AuthorizationException, ServiceException {
        
        // A null filter asks for all attributes; see the private overload.
        return listTechnicalAttributes(handle, id, null);
    }

    private List<Attribute> listTechnicalAttributes(SessionHandle handle, ObjectIdentifier id, int[] filter) throws AuthenticationException, AuthorizationException, ServiceException {
        
        checkReadObject(handle, id);
        
        ListAttributes la = null;
        if (modelCache.isMirObject(id)) {
            // With no filter, a Mir object gets its full list of Mir attribute types plus its
            // custom attribute ids. With a filter, only the listed types are read and custom
            // attributes are left out.
            if (filter == null) {
                la = new ListMirAttributes(id, getMirAttributeTypes(id, false), getMirCustomAttributeIds(id));
            } else {
                la = new ListMirAttributes(id, filter, null);
            }
        } else {
            la = new ListTechnicalAttributes(id, filter);
        }
        ds.executeStatement(la);
        return la.getResults();
    }

    /**
     * Retrieves a TechnicalEntity's attribute.
     * 
     * @param handle sessionHandle
     * @param id ObjectID from which the attribute is retrieved
     * @param aType AttributeType to retrieve
     * 
     * @return an Attribute, or null if not exactly one attribute is found
     * @throws ServiceException
     */
    public Attribute getTechnicalAttribute(SessionHandle handle, ObjectIdentifier id, int aType) throws AuthenticationException, AuthorizationException, ServiceException {
        
        // The single requested type becomes a one-element filter. The attribute is returned only
        // if exactly one row comes back.
        List<Attribute> attributes = listTechnicalAttributes(handle, id, new int[]{aType});
        return attributes.size() == 1 ? attributes.get(0) : null;
    }

    /**
     * Lists TechnicalEntities Relationships.
     * 
     * @param handle sessionHandle
     * @param id ObjectId on which the Relationship are listed
     * @param fromType attribute types passed on to the relationship statement
     * 
     * @return an array of types Relationship
     * @throws ServiceException
     */
    public Relationship[] listTechnicalRelationships(SessionHandle handle, ObjectIdentifier id, AttributeType[] fromType) throws AuthenticationException, AuthorizationException, ServiceException {
        
        // all is false here; listAllTechnicalRelationships passes true.
        return listTechnicalRelationships(handle, id, fromType, false);
    }

    /**
     * Lists all TechnicalEntities Relationships.
     *
     * @param handle sessionHandle
     * @param id ObjectId on which the Relationship are listed
     * @param fromType attribute types passed on to the relationship statement
     * @return an array of types Relationship
     * @throws ServiceException
     */
    public Relationship[] listAllTechnicalRelationships(SessionHandle handle, ObjectIdentifier id, AttributeType[] fromType) throws AuthenticationException, AuthorizationException, ServiceException {
        
        return listTechnicalRelationships(handle, id, fromType, true);
    }

    private Relationship[] listTechnicalRelationships(SessionHandle handle, ObjectIdentifier id, AttributeType[] fromType, boolean all) throws AuthenticationException, AuthorizationException, ServiceException {

        checkReadObject(handle, id);

        ListRelationships lr = null;
        if (modelCache.isMirObject(id)) {
            // Mir objects use their own relationship types, and the all flag is ignored. Only the
            // technical statement uses it, so listTechnicalRelationships and
            // listAllTechnicalRelationships behave the same for Mir objects.
            lr = new ListMirRelationships(id, getMirRelationshipTypes(id, false), fromType);
        } else {
            lr = new ListTechnicalRelationships(id, fromType, all);
        }
        
        ds.executeStatement(lr);
        Collection<Relationship> relationships = lr.getResults();
        
        return relationships.toArray(new Relationship[relationships.size()]);
    }

    /**
     * Lists Technical Group Relationships.
     * 
     * @param handle sessionHandle
     * @param id ObjectId on which the Group Relationships are listed
     * @param fromType "Starting Type" of the relationships
     * @param filter attribute types passed on to the relationship statement
     * 
     * @return an array of Relationship
     * @throws ServiceException
     */
    public Relationship[] listTechnicalGroupRelationships(SessionHandle handle, ObjectIdentifier id, int fromType, AttributeType[] filter) throws AuthenticationException, AuthorizationException, ServiceException {
        
        checkReadObject(handle, id);
        
        ListRelationships lgr = new ListTechnicalGroupRelationships(id, fromType, filter);
        ds.executeStatement(lgr);
        
        Collection<Relationship> relationships = lgr.getResults();
        
        return relationships.toArray(new Relationship[relationships.size()]);
    }

    /**
     * Lists the TechnicalEntities related to the given id.
     *
     * @param handle sessionHandle
     * @param id ObjectId on which to list the related entities
     * @param fromType "Starting Type" of the relationships
     * 
     * @return an array of Entity
     * @throws ServiceException
     */
    public Entity[] listRelatedTechnicalEntities(SessionHandle handle, ObjectIdentifier id, int[] fromType) throws AuthenticationException, AuthorizationException, ServiceException {
        
        checkReadObject(handle, id);

        ListEntities lste = new ListRelatedTechnicalEntities(id, fromType);
        ds.executeStatement(lste);
        
        Collection<Entity> entities = lste.getResults();
        
        return entities.toArray(new Entity[entities.size()]);
    }

    /**
     * Finds the technical entity located at the given path.
     * When the id is a root model, the entity is first looked up by the hash of the path.
     *
     * @param handle sessionHandle
     * @param id ObjectID of the model in which the entity is searched
     * @param path hierarchy of entities leading to the searched entity
     * 
     * @return the Entity, or null if none is found
     * @throws ServiceException
     */
    public Entity getTechnicalEntityByPath(SessionHandle handle, ObjectIdentifier id, Entity[] path) throws AuthenticationException, AuthorizationException, ServiceException {
        
        checkReadObject(handle, id);

        Entity result = null;
        
        if (path != null) {
            HashId entityPathHash = null;

            // we check if we want to fetch a model entity. If so, we use the
            // hash of the path, otherwise we don't
            ObjectIdentifier rootModelId = this.getRootModelId(handle,id); // we manage the case of models
            // Unlike the business lookup, there is no root-entity test here. Any path asked
            // against a root model is first tried by its TECHNICAL_PATH hash, computed over the
            // unfiltered path.
            if (id.equals(rootModelId)) {
                byte[] hash = HashUtil.hash(PathUtil.serializeEntityPathToString(path, true));
                entityPathHash = new HashId(HashId.HashType.TECHNICAL_PATH, hash);
                
                result = this.getEntityByHash(handle, id, entityPathHash);
            }

            // if not in cache, we compute it
            if (result == null) {
                ListEntities listTE;

                // we remove the system root element
                ArrayList<Entity> pathArrayList = new ArrayList<>();
                // System root elements (system type -1) are always removed here, whatever else the
                // path contains.
                for (Entity entity : path) {
                    if (entity.getEntityType().getSystemType() != -1) {
                        pathArrayList.add(entity);
                    }
                }

                // A path made only of system root elements runs no statement and returns null.
                if (!pathArrayList.isEmpty()) {
                
                    path = pathArrayList.toArray(new Entity[pathArrayList.size()]);
                    
                    boolean isMir = modelCache.isMirObject(id);
                    if (isMir) {
                        // The root-entity flag is always false for technical paths, for both the
                        // Mir and the technical statement.
                        listTE = new GetMirEntityByPath(id, path, false);
                    } else {
                        listTE = new GetTechnicalEntityByPath(id, path, false);
                    }

                    this.ds.executeStatement(listTE);
                    result = listTE.getResult();

                    // if not editable, we add it to the cache
                    if (result != null && entityPathHash != null && !getModelInfo(handle, id)._isEditableModel()) {
                    
                        // we compute the hash for the entity whose path has just been computed
                         computeObjectHash(handle, result.getId(), HashId.HashType.TECHNICAL_PATH);
                    }
                }                
            }
        }
        
        return result;
    }

    /**
     * Computes the technical path of a given entity, starting from its root model
     * (or from the repository root for Mir objects).
     *
     * @param handle sessionHandle 
     * @param id ObjectID of the entity for which the path is computed
     * 
     * @return an array of Entity
     * @throws ServiceException
     */
    public Entity[] getTechnicalEntityPath(SessionHandle handle, ObjectIdentifier id) throws AuthenticationException, AuthorizationException, ServiceException {
        
        // Only checkObject runs here. The read checks are made by the overload below, on the
        // chosen group id and on id.
        checkObject(id);

        // we fetch the technical entity path
        return getTechnicalEntityPath(handle, modelCache.isMirObject(id) ? Repository.ROOT : getRootModelId(handle, id), id);
    }

    /**
     * Computes the technical path of the given entityIdentifier.
     *
     * @param handle sessionHandle
     * @param groupId ObjectID of the technical group in which the groups are located.
     * @param entityId ObjectID of the entity for which the path is computed
     * 
     * @return an array of types Entity
     * @throws ServiceException
     */
    public Entity[] getTechnicalEntityPath(SessionHandle handle, ObjectIdentifier groupId, ObjectIdentifier entityId) throws AuthenticationException, AuthorizationException, ServiceException {

        // Both ids are checked, but the Mir branch below uses only entityId. groupId must still be
        // readable even though the Mir statement ignores it.
        checkReadObjects(handle, groupId, entityId);

        Collection<Entity> result = null;
        ListEntities getTEPath;
        // For Mir objects, the path is computed from the entity alone.
        if (modelCache.isMirObject(entityId)) {
            getTEPath = new GetMirEntityPath(entityId, true);
        } else {
            getTEPath = new GetTechnicalEntityPath(groupId, entityId);
        }
        this.ds.executeStatement(getTEPath);
        result = getTEPath.getResults();
        
        return result.toArray(new Entity[result.size()]);
    }

    // ------------------------------------------------
    // System entities
    // ------------------------------------------------

    /**
     * Lists system entities
     * 
     * @param handle sessionHandle
     * @param id ObjectId whose root model is used to list the entities
     * @param path entity types passed on to the statement
     * @param entityTypes attribute types passed on to the statement
     */
    public Entity[] listSystemEntities(SessionHandle handle, ObjectIdentifier id, int[] path, AttributeType[] entityTypes) throws AuthenticationException, AuthorizationException, ServiceException {
        
        checkReadObject(handle, id);
        
        // System entities are listed under the root model of id, not under id itself.
        ListEntities lste = new ListSystemEntities(getRootModelId(handle, id), path, entityTypes);
        ds.executeStatement(lste);
        
        Collection<Entity> entities = lste.getResults();
        
        return entities.toArray(new Entity[entities.size()]);
    }

    /**
     * List Attributes for system objects.
     *
     * @param handle sessionHandle
     * @param id ObjectID from which the attributes are listed
     * 
     * @return a collection of types Attribute
     * @throws ServiceException
     */
    public Collection<Attribute> listSystemAttributes(SessionHandle handle, ObjectIdentifier id) throws AuthenticationException, AuthorizationException, ServiceException {

        // A null filter asks for all system attributes.
        return listSystemAttributes(handle, id, null);
    }

    private List<Attribute> listSystemAttributes(SessionHandle handle, ObjectIdentifier id, int[] filter) throws AuthenticationException, AuthorizationException, ServiceException {

        checkReadObject(handle, id);
                
        ListAttributes la = null;
        if (modelCache.isMirObject(id)) {
            // Mir objects read their system attributes through a separate statement. The filter is
            // passed the same way in both branches.
            la = new ListMirSystemAttributes(id, filter);
        } else {
            la = new ListSystemAttributes(id, filter);
        }
        ds.executeStatement(la);

        return la.getResults();
    }

    /**
     * Retrieves a system object attribute.
     * 
     * @param handle sessionHandle
     * @param id ObjectID from which the attribute is retrieved
     * @param aType AttributeType to retrieve
     * @return an Attribute, or null if not exactly one attribute is found
     * @throws ServiceException
     */
    public Attribute getSystemAttribute(SessionHandle handle, ObjectIdentifier id, int aType) throws AuthenticationException, AuthorizationException, ServiceException {

        // The result is null unless exactly one attribute of this type comes back.
        List<Attribute> attributes = listSystemAttributes(handle, id, new int[]{aType});
        return attributes.size() == 1 ? attributes.get(0) : null;
    }

    /**
     * Lists system relationships.
     * 
     * @param handle sessionHandle
     * @param id ObjectId on which the Relationships are listed
     * @param relationshipTypes the possible types for the relationships
     * @param endpointTypes the possible types for the target end point
     * @param depth attribute types passed on to the statement
     * @return an array of types Relationship
     * @throws ServiceException
     */
    public Relationship[] listSystemRelationships(SessionHandle handle, ObjectIdentifier id, int[] relationshipTypes, int endpointTypes[], AttributeType[] depth) throws AuthenticationException, AuthorizationException, ServiceException {
        
        checkReadObject(handle, id);
        
        ListRelationships lsr = new ListSystemRelationships(id, relationshipTypes, endpointTypes, depth);
        ds.executeStatement(lsr);

        Collection<Relationship> relationships = lsr.getResults();
                
        return relationships.toArray(new Relationship[relationships.size()]);
    }

    /**
     * Lists technical system relationships.
     * 
     * @param handle sessionHandle
     * @param id ObjectId on which the Relationships are listed
     * @param relationshipTypes the possible types for the relationships
     * @param endpointTypes the possible types for the target end point
     * @param depth attribute types passed on to the statement
     * @return an array of types Relationship
     */
    public Relationship[] listSystemTechnicalRelationships(SessionHandle handle, ObjectIdentifier id, int[] relationshipTypes, int endpointTypes[], AttributeType[] depth) throws AuthenticationException, AuthorizationException, ServiceException {
        
        checkReadObject(handle, id);
        
        ListRelationships lsr = new ListTechnicalSystemRelationships(id, relationshipTypes, endpointTypes, depth);
        ds.executeStatement(lsr);

        Collection<Relationship> relationships = lsr.getResults();
                
        return relationships.toArray(new Relationship[relationships.size()]);
    }

    /**
     * Lists business system relationships.
     * 
     * @param handle sessionHandle
     * @param id ObjectId on which the Relationships are listed
     * @param relationshipTypes the possible types for the relationships
     * @param endpointTypes the possible types for the target end point
     * @param depth attribute types passed on to the statement
     * @return an array of types Relationship
     */
    public Relationship[] listSystemBusinessRelationships(SessionHandle handle, ObjectIdentifier id, int[] relationshipTypes, int endpointTypes[], AttributeType[] depth) throws AuthenticationException, AuthorizationException, ServiceException {
        
        checkReadObject(handle, id);
        
        ListRelationships lsr = new ListBusinessSystemRelationships(id, relationshipTypes, endpointTypes, depth);
        ds.executeStatement(lsr);

        Collection<Relationship> relationships = lsr.getResults();
                
        return relationships.toArray(new Relationship[relationships.size()]);
    }

    // ------------------------------------------------
    // Mir entities
    // ------------------------------------------------

    /**
     * Gets a Mir Entity.
     * 
     * @param handle sessionHandle
     * @param id ObjectId of the entity to retrieve
     * @param attributeTypes array of AttributeTypes defining which attributes
     *        to return
     * 
     * @return an Entity, or null if not exactly one entity is found
     * @throws ServiceException
     * @throws AuthorizationException
     */
    public Entity getMirEntity(SessionHandle handle, ObjectIdentifier id, AttributeType[] attributeTypes) throws AuthenticationException, AuthorizationException, ServiceException {

        // Zero or several results both give null.
        Entity[] entities = getMirEntities(handle, new ObjectIdentifier[]{id}, attributeTypes);
        return entities.length == 1 ? entities[0] : null;
    }

    /**
     * Gets Mir Entities.
     * 
     * @param handle sessionHandle
     * @param identifiers array of ObjectIds for which the entities must
     *        be returned
     * @param attributeTypes array of AttributeTypes defining which attributes
     *        to return
     * 
     * @return an array of Entitys
     * @throws ServiceException
     * @throws AuthorizationException
     */
    public Entity[] getMirEntities(SessionHandle handle, ObjectIdentifier identifiers[], AttributeType[] attributeTypes) throws AuthenticationException, AuthorizationException, ServiceException {

        checkReadObjects(handle, identifiers);
        
        // This always uses the Mir statement, without the isMirObject check that
        // getTechnicalEntities makes.
        GetMirEntities gme = new GetMirEntities(identifiers, attributeTypes);
        this.ds.executeStatement(gme);
        Collection<Entity> entities = gme.getResults();

        return entities.toArray(new Entity[entities.size()]);
    }

    /**
     * Lists Mir entities.
     *
     * @param handle sessionHandle
     * @param id ObjectId on which the entities are listed
     * @param fromEntityType search entity type
     * @param attributeTypes the attributes to get on the list
     * 
     * @return an array of types Entity
     * @throws ServiceException
     */
    public Entity[] listMirEntities(SessionHandle handle, ObjectIdentifier id, int[] fromEntityType, AttributeType[] attributeTypes) throws AuthenticationException, AuthorizationException, ServiceException {
        
        checkReadObject(handle, id);
        
        // Keying by id removes duplicate rows for the same entity, keeping the last one read. It
        // also returns the entities in ObjectIdentifier order.
        TreeMap<ObjectIdentifier, Entity> listByOids = new TreeMap<>();

        // This uses an explicit Page instead of the Page.ALL used in listTechnicalEntities.
        ListMirEntities mirEntities = new ListMirEntities(id, fromEntityType, attributeTypes, new Page(Integer.MAX_VALUE, 1, 0));
        ds.executeStatement(mirEntities);
        
        for (Entity entity : mirEntities.getResults()) {
            listByOids.put(entity.getId(), entity);
        }

        // we make a final check on all our ids to make sure the user has the
        // right to retrieve them
        if (!listByOids.isEmpty()) {
            
            // we retrieve the viewable objects
            Collection<ObjectIdentifier> viewables = filterViewableObjects(handle, listByOids.keySet());
                
            // we have the list of viewables objects, if it is different from the
            // initial, we have to update our result
            if (viewables.size() != listByOids.size()) {
                // retainAll on the keySet view also removes the matching entries from the map.
                // That is how entities the session may not view are dropped from the result.
                listByOids.keySet().retainAll(viewables);
            }
        }
        
        // Values come out in key order, so the array is sorted by entity id.
        return listByOids.values().toArray(new Entity[listByOids.size()]);
    }

    /**
     * Gets the parent Mir entity
     *
     * @param handle sessionHandle
     * @param id ObjectId of the entity whose parent is returned
     * @param attributeTypes the attributes to get on the parent
     * 
     * @return the parent Entity
     * @throws ServiceException
     */
    public Entity getParentMirEntity(SessionHandle handle, ObjectIdentifier id, AttributeType... attributeTypes) throws AuthenticationException, AuthorizationException, ServiceException {

        checkReadObject(handle, id);

        // attributeTypes is varargs, so a call with no types passes an empty array to the
        // statement.
        GetParentMirEntity listParent = new GetParentMirEntity(id, attributeTypes);
        ds.executeStatement(listParent);
        
        return listParent.getResult();
    }

    /**
     * Retrieves a Mir entity's attribute.
     * 
     * @param handle sessionHandle
     * @param id ObjectID from which the attribute is retrieved
     * @param aType AttributeType to retrieve
     * @return an Attribute, or null if not exactly one attribute is found
     * @throws ServiceException
     */
    public Attribute getMirAttribute(SessionHandle handle, ObjectIdentifier id, int aType) throws AuthenticationException, AuthorizationException, ServiceException {

        // The requested type becomes a one-element filter, so no custom attributes are read. The
        // result is null unless exactly one row comes back.
        List<Attribute> attributes = listMirAttributes(handle, id, new int[]{aType});
        return attributes.size() == 1 ? attributes.get(0) : null;
    }

    /**
     * Gets a Mir entity UDP
     *
     * @param handle sessionHandle
     * @param id ObjectId of the entity
     * @param name the name of the udp to return
     * 
     * @return an Attribute, or null if no custom attribute has that name
     * @throws ServiceException
     */
    public Attribute getMirUdp(SessionHandle handle, ObjectIdentifier id, String name) throws AuthenticationException, AuthorizationException, ServiceException {

        checkReadObject(handle, id);
        
        // The udp is resolved by name through caCache. An unknown name returns null without any
        // database call, though the read check has already run.
        CustomAttribute udp = caCache.get(name);
        if (udp != null) {
            
            GetMirUdp getUdp = new GetMirUdp(id, udp.getId());
            ds.executeStatement(getUdp);
            
            return getUdp.getResult();
        }
        else {
            return null;
        }
    }

    /**
     * Lists the mir attributes
     * 
     * @param handle sessionHandle
     * @param id for which the attributes are listed
     * 
     * @return a collection of types Attribute
     * @throws ServiceException
     */
    public Collection<Attribute> listMirAttributes(SessionHandle handle, ObjectIdentifier id) throws AuthenticationException, AuthorizationException, ServiceException {

        // A null filter also brings in the custom attributes of the object.
        return listMirAttributes(handle, id, null);
    }

    private List<Attribute> listMirAttributes(SessionHandle handle, ObjectIdentifier id, int[] filter) throws AuthenticationException, AuthorizationException, ServiceException {
        
        checkReadObject(handle, id);

        // custom attributes are only listed when no filter is given
        ListMirAttributes la;
        // Here the statement receives a null filter together with the custom attribute ids. The
        // Mir branch of listTechnicalAttributes passes the explicit Mir attribute types instead.
        if (filter == null) {
            la = new ListMirAttributes(id, filter, getMirCustomAttributeIds(id));
        } else {
            la = new ListMirAttributes(id, filter, null);
        }
        ds.executeStatement(la);
        
        return la.getResults();
    }

    /**
     * Lists the MirEntities Relationships.
     *
     * @param handle sessionHandle
     * @param id ObjectId on which the Relationship are listed
     * @param fromType types of the relationships
     * @param depth attribute types passed on to the statement
     * 
     * @return an array of types Relationship
     * @throws ServiceException
     */
    public Relationship[] listMirRelationships(SessionHandle handle, ObjectIdentifier id, int[] fromType, AttributeType[] depth) throws AuthenticationException, AuthorizationException, ServiceException {

        checkReadObject(handle, id);
        
        ListMirRelationships lmr = new ListMirRelationships(id, fromType, depth);
        ds.executeStatement(lmr);

        // These results go through filterRelationships with the session before they are returned.
        // The technical and system relationship listings return their statement results without
        // that step.
        return filterRelationships(handle, lmr.getResults());
    }
}
