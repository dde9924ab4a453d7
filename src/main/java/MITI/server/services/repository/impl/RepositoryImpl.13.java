package MITI.server.services.repository.impl;
import MITI.messages.MIRRepositoryImpl.REPO;
import MITI.sdk.MIRMetaLink;
import MITI.sdk.MIRStoreType;
import MITI.sdk.util.HashUtil;
import MITI.server.services.Services;
import MITI.server.services.common.AuthenticationException;
import MITI.server.services.common.AuthorizationException;
import MITI.server.services.common.IllegalNameException;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.external.Relationship;
import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectDefinition;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.configuration.ConfigurationInternal;
import MITI.server.services.connection.Stitching;
import MITI.server.services.connection.internal.ConnectionInternal;
import MITI.server.services.connection.internal.LineageLink;
import MITI.server.services.repository.Connection;
import MITI.server.services.repository.ContentAttribute;
import MITI.server.services.repository.DeleteDependency;
import MITI.server.services.repository.ModelInfo;
import MITI.server.services.repository.RepositoryInternal;
import MITI.server.services.repository.database.DbAttribute;
import MITI.server.services.repository.database.DbEntity;
import MITI.server.services.repository.database.DbRelationship;
import MITI.server.services.repository.database.DbType;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.statement.business.ListBusinessEntityDeleteDependencies;
import MITI.server.services.repository.impl.database.statement.editable.DeleteEntity;
import MITI.server.services.repository.impl.database.statement.editable.ListContentAttributes;
import MITI.server.services.repository.impl.database.statement.editable.RemoveContentAttribute;
import MITI.server.services.repository.impl.database.statement.editable.SetContentAttribute;
import MITI.server.services.repository.impl.database.statement.ids.AddObjectIdHash;
import MITI.server.services.repository.impl.database.statement.publishing.MergeAttributes;
import MITI.server.services.repository.impl.database.statement.publishing.MergeDataPackagingLinks;
import MITI.server.services.repository.impl.database.statement.publishing.MergeEntity;
import MITI.server.services.repository.impl.database.statement.publishing.MergeLineageLinks;
import MITI.server.services.repository.impl.database.statement.publishing.MergeRelationships;
import MITI.server.services.repository.impl.database.statement.system.GetConnection;
import MITI.server.services.repository.impl.database.statement.system.GetConnectionFeature;
import MITI.server.services.repository.impl.database.statement.system.ListConnections;
import MITI.server.services.search.internal.SearchInternal;
import MITI.util.database.MIRConnection;
import MITI.util.database.Transaction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Repository service for content attributes, entity deletion and merging, and connections between
 * models. Search, configuration and lineage-cache state is kept in step with each repository
 * change.
 */
public class RepositoryImpl extends RepositoryInternal {

    private RepositoryDataSource ds = null;
    private Services services = null;
    private ModelCache modelCache = null;

	public void setContentAttribute(SessionHandle sessionId,
			final ObjectIdentifier id, final HashId hash, final DbAttribute attribute)
			throws AuthenticationException, AuthorizationException,
							ServiceException {

        checkWriteObject(sessionId, id);
        // The null check has to come first: the comparisons below unbox the system type and would
        // throw NullPointerException on null.
        if (attribute.getSystemType() == null) {
            throw new AuthorizationException(REPO.ERR_CANNOT_WRITE.getMessage());
        }
        // only these system attribute types may be written on content
        if (attribute.getSystemType() != 22
                && attribute.getSystemType() != 23
                && attribute.getSystemType() != 14 
                && attribute.getSystemType() != 18 
                && attribute.getSystemType() != 19 
                && attribute.getSystemType() != 25) {
            throw new AuthorizationException(REPO.ERR_CANNOT_WRITE.getMessage());
        }

        Transaction<Void> transaction = new Transaction<Void>() {
    
            @Override
            protected Void run(MIRConnection connection) 
                        throws AuthenticationException, AuthorizationException, ServiceException , ServiceException {

                // A null value removes the stored attribute instead of writing an empty one.
                if (attribute.isNullValue()) {
                    ds.executeStatement(new RemoveContentAttribute(id, hash, attribute.getSystemType(), attribute.getTechnicalType()));
                } else {
                    ds.executeStatement(new SetContentAttribute(id, hash, attribute.getSystemType(), attribute.getTechnicalType(), attribute.getValue()));
                }

                return null;
            }
        };
        ds.executeTransaction(transaction);
    }

    public Collection<ContentAttribute> listContentAttributes(SessionHandle sessionId,
            ObjectIdentifier id, HashId hash, AttributeType attributeType) throws AuthenticationException, AuthorizationException,
                						        ServiceException {
        checkReadObject(sessionId, id);

        ListContentAttributes statement = new ListContentAttributes(id, hash, attributeType);
        ds.executeStatement(statement);
        return statement.getResults();
    }

    public ObjectIdentifier[] deleteEntity(SessionHandle sessionId, final ObjectIdentifier id,
            final int[] entitiesTypes) throws AuthenticationException, AuthorizationException, 
            																ServiceException {
        checkWriteObject(sessionId, id);

        DeleteEntity statement = new DeleteEntity(sessionId.getUserId(), id, entitiesTypes);
        ds.executeStatement(statement);
        // The result can hold more ids than the one requested. Every returned id is removed from
        // search.
        ObjectIdentifier[] deletedEntities = statement.getResults();

        for (ObjectIdentifier deletedEntityId : deletedEntities) {
            try {
    			((SearchInternal)services.getSearch()).deleteObject(deletedEntityId);
    		} catch (ServiceException e) {
    			// A search failure stops the loop and propagates, so the modification time below
    			// is only updated after every search removal succeeded.
    			throw new ServiceException(e.getMessage(), e);
    		}
        }
        
        updateLastModificationTime(sessionId, id);

        return deletedEntities;       
    }

    public Collection<DeleteDependency> listBusinessEntityDeleteDependencies(
            SessionHandle sessionId, ObjectIdentifier id, int[] dependecyTypes) throws AuthenticationException, AuthorizationException, 
                                                                                ServiceException {
        checkReadObject(sessionId, id);

        ListBusinessEntityDeleteDependencies statement = new ListBusinessEntityDeleteDependencies(id, dependecyTypes);
        ds.executeStatement(statement);
        return statement.getResults();
    }

    /**
     * Copies id1 into the model of id2. id1 must belong to a model of type 303, otherwise
     * ServiceException is thrown; the message shows "null" when no model is found.
     */
    public void mergeEntity(SessionHandle sessionId, final ObjectIdentifier id1, final ObjectIdentifier id2) 
    																		throws AuthenticationException, AuthorizationException, IllegalNameException, 
    																					 					ServiceException {
    	checkWriteObject(sessionId, id1);
    	
    	final ModelInfo model1 = getModelInfo(sessionId, id1);
    	
    	if (model1 == null || model1.getType() != 303) {
    		throw new ServiceException(REPO.ERR_CONTENT_TYPE.getMessage(model1 == null ? "null" : model1.toString()));
    	}
    	
    	final ModelInfo model2 = getModelInfo(sessionId, id2);
    	// id4 is id1's object id placed in model2; it names the merged copy.
    	final ObjectIdentifier id4 = new ObjectIdentifier(model2.getModelId(), id1.getObjectId());
    	final Map<ObjectIdentifier, ObjectIdentifier> devStitchingIds = new TreeMap<ObjectIdentifier, ObjectIdentifier>();
    	final Map<ObjectIdentifier, ObjectIdentifier> pubStitchingIds = new TreeMap<ObjectIdentifier, ObjectIdentifier>();
    	
    	// Stitchings are only gathered when model1 is not archived, model2 is archived and id4
    	// does not yet exist there. Otherwise both maps stay empty and no lineage is copied below.
    	if (!model1.isArchived() && model2.isArchived() && getTechnicalEntity(sessionId, id4, null) == null) {
    		for (Stitching stitching : services.getConnection().getStitchings(sessionId, null, model1, null)) {
    			devStitchingIds.put(stitching.getClientId(), stitching.getId());
    		}
    		for (Stitching stitching : services.getConnection().getStitchings(sessionId, null, model2, null)) {
    			pubStitchingIds.put(stitching.getClientId(), stitching.getId());
    		}
    	}
    	
    	Transaction<Void> transaction = new Transaction<Void>() {
    		
    		@Override
    		protected Void run(MIRConnection connection) throws AuthenticationException, AuthorizationException,
    						ServiceException, ServiceException {
    			
    			// The entity is merged before its attributes, relationships and links, which refer
    			// to it.
    			ds.executeStatement(new MergeEntity(id1, model2));
    			ds.executeStatement(new MergeAttributes(id1, model2));
    			ds.executeStatement(new MergeRelationships(id1, model2));
    			ds.executeStatement(new MergeDataPackagingLinks(id1, model2));
    			ds.executeStatement(new MergeLineageLinks(id1, model2));
    			ds.executeStatement(new AddObjectIdHash(id4, new HashId(HashId.HashType.OBJECT_ID, HashUtil.hash(id4.getObjectId()))));
    			
    			// Dev and pub stitchings are paired by client id. A dev stitching with no pub
    			// counterpart is skipped.
    			for (Map.Entry<ObjectIdentifier, ObjectIdentifier> entry : devStitchingIds.entrySet()) {
    				ObjectIdentifier id5 = entry.getValue();
    				ObjectIdentifier id6 = pubStitchingIds.get(entry.getKey());
    				
    				if (id6 != null) {
    					// Each stitching link leaving id1 is re-added to the pub stitching's
    					// lineage cache with id4 as its source.
    					for (LineageLink link : ((ConnectionInternal)services.getConnection()).getStitchingLinks(sessionId, id5, new ObjectIdentifier[]{id1})) {
    						((ConnectionInternal)services.getConnection()).addToLineageCache(sessionId, id6, id4, link.getDstId(), link.getLinkType());
    					}
    				}
    			}
    			
    			updateLastModificationTime(model2);
    			updateSearch(id4);
    			
    			return null;
    		}
    	};
    	
    	ds.executeTransaction(transaction);
    }

    /**
     * Creates a connector entity in id1's model that points at id2. At most one connection per
     * direction may point at the same content.
     */
    public ObjectIdentifier createConnection(SessionHandle sessionId, ObjectIdentifier id1, ObjectIdentifier id2, int storeType, boolean inbound) 
    																			throws AuthenticationException, AuthorizationException, ServiceException {
        try {
        	ContextModelInfo model = modelCache.getModel(id1);
            Entity connectedEntity = getMirEntity(sessionId, id2, null);

    		HashSet<String> connectorNames = new HashSet<String>();
            String connectorName = connectedEntity.getName();
            int idx = 1;
    
            for (Connection connection : listConnections(sessionId, id1)) {
                connectorNames.add(connection.getName());
                    
                // An inbound request clashes with an existing source connection, an outbound one
                // with a non-source connection.
                if ((inbound && connection.isSource() || !inbound && !connection.isSource()
                        ) && id2.equals(connection.getContentId())) {
                    throw new ServiceException(REPO.ERR_CONNECTION_EXISTS.getMessage(connection.getName()));
                }
            }
    
            // Makes the connector name unique within the model: if "Sales" and "Sales_1" are
            // taken, the name becomes "Sales_2".
            while (!connectorNames.add(connectorName)) {
                connectorName = connectedEntity.getName() + "_" + (idx++);
            }

            ObjectIdentifier id3 = createEntity(sessionId, id1, 
                    new DbEntity(connectorName, new DbType(0, 4)),
                    new DbAttribute[] { new DbAttribute(new DbType(null, 1), 1, connectorName),
                                        new DbAttribute(new DbType(null, 6), 2, String.valueOf(id2.getObjectId())),
                                        new DbAttribute(new DbType(null, 9), 3, MIRStoreType.toString((byte)storeType)),
                                        new DbAttribute(new DbType(null, 10), 4, String.valueOf(inbound ? 0 : 1))
                    },
                    new DbRelationship[] { new DbRelationship(new DbType(null, 1), 0, (byte) 7) });
    
            // For entity type 311 the system link goes to the parent entity of id2 instead of id2
            // itself.
            if (connectedEntity.getEntityType().getId() == 311) {
            	Entity schema = getParentMirEntity(sessionId, id2);
            	linkSystem(sessionId, model.getRootContentId(), schema.getId(), (short) 1120);
            }
            else {
            	linkSystem(sessionId, model.getRootContentId(), id2, (short) 1120);
            }
        	
			Connection connection = getConnection(id3);
        	ObjectIdentifier id5 = getVersionId(sessionId, model);
        	
        	// The new connection is added to every configuration of the model's version.
        	for (ObjectIdentifier id6 : listConfigurations(sessionId, id5)) {
        		((ConfigurationInternal)services.getConfiguration()).addConnection(sessionId, id6, connection);
        	}
    
            return id3;
        } catch (ServiceException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * The connection is deleted only if it is found and either complete is false or it is not
     * connected. A connected connection with complete set is left untouched.
     */
    public void deleteConnection(SessionHandle sessionId, ObjectIdentifier connectionId, boolean complete) throws AuthenticationException, AuthorizationException, ServiceException {
        TreeSet<ObjectIdentifier> contentIds = new TreeSet<ObjectIdentifier>();
        Connection toBeDeleted = null;
        
        // Any id in the model will do for listing, since listConnections resolves the root model.
        // Other connections' content ids are kept to decide whether the system link is still used.
        for (Connection connection : listConnections(sessionId, connectionId)) {
        	if (connection.getId().equals(connectionId)) {
        		toBeDeleted = connection;
        	}
        	else {
        		contentIds.add(connection.getContentId());
        	}
        }
        
        if (toBeDeleted != null && (!complete || !toBeDeleted.isConnected())) {
            // Model info is read before the connection entity is deleted.
            ContextModelInfo model = modelCache.getModel(connectionId);
        	deleteEntity(sessionId, connectionId, null);
        	
            // The system link to the content is removed only when no other connection of this
            // model targets the same content.
            if (!contentIds.contains(toBeDeleted.getContentId())) {
            	unlinkInternal(sessionId, new ObjectDefinition(model.getRootContentId(), (short) 159), 
            			new ObjectDefinition(toBeDeleted.getContentId(), (short) 159),
            			MIRMetaLink.getByAssociationType((short) 1120));
            }
        
        	ObjectIdentifier versionId = getVersionId(sessionId, model);
        	ArrayList<ObjectIdentifier> stitchingIds = new ArrayList<ObjectIdentifier>();
        	
        	// Stitchings are collected across all versions of the connected content. They are
        	// removed from every configuration's model info before being deleted.
        	for (ObjectIdentifier id : modelCache.listVersions(toBeDeleted.getContentId())) {
        		stitchingIds.addAll(services.getConnection().getStitchingIds(sessionId, versionId, id, null));
        	}
        	
        	for (ObjectIdentifier id2 : listConfigurations(sessionId, versionId)) {
        		((ConfigurationInternal)services.getConfiguration()).deleteConnection(sessionId, id2, toBeDeleted);
        		updateModelInfoRemoveStitchings(sessionId, id2, stitchingIds);
        	}
        	
        	deleteInternal(sessionId, false, stitchingIds);
        }
    }

    private Connection getConnection(ObjectIdentifier id) throws AuthenticationException, AuthorizationException, 
                                    ServiceException {
        GetConnection statement = new GetConnection(id);
        ds.executeStatement(statement);
        return statement.getResult();
    }

    public Collection<Connection> listConnections(SessionHandle sessionId, ObjectIdentifier id) throws AuthenticationException, AuthorizationException, 
    																ServiceException {
        // Lists the connections of the root model of id, so any object in that model can be
        // passed.
        ListConnections statement = new ListConnections(getRootModelId(sessionId, id));
        ds.executeStatement(statement);
        return statement.getResults();
    }

    public ObjectIdentifier getConnectionFeature(SessionHandle sessionId, ObjectIdentifier id, HashId featureHash) 
						throws AuthenticationException, AuthorizationException, ServiceException {
        GetConnectionFeature statement = new GetConnectionFeature(id, featureHash);
        ds.executeStatement(statement);
        return statement.getResult();
    }

    public ObjectIdentifier createConnectionClassifier(SessionHandle sessionId, 
                            ObjectIdentifier parentId, ObjectIdentifier id, String name, HashId hash) throws AuthenticationException, 
                                                                                    AuthorizationException, ServiceException {
        // Classifiers are created with object type 1.
        return createConnectionObject(sessionId, parentId, id, name, 1, hash);
    }

    public ObjectIdentifier createConnectionFeature(SessionHandle sessionId, 
                            ObjectIdentifier parentId, ObjectIdentifier id, String name, HashId hash) throws AuthenticationException, 
                                                                                        AuthorizationException, ServiceException {
        // Features are created with object type 2.
        return createConnectionObject(sessionId, parentId, id, name, 2, hash);
    }

    /**
     * Creates a classifier or feature under parentId and links it to the connection. Throws
     * ServiceException when connection_link_id is not a connection.
     */
    public ObjectIdentifier createConnectionObject(SessionHandle sessionId, 
                            ObjectIdentifier parentId, ObjectIdentifier connection_link_id, String name, 
                            int objectType, HashId hash) throws AuthenticationException, AuthorizationException, ServiceException {
        try {
        	ContextModelInfo model = modelCache.getModel(connection_link_id);
            Connection connection = getConnection(connection_link_id);
        	
        	if (connection == null) {
        		throw new ServiceException(REPO.ERR_INVALID_OBJECT.getMessage(connection_link_id.toString()));
        	}
        	
        	ObjectIdentifier id = createEntity(sessionId, parentId, 
                   new DbEntity(name, new DbType(0, objectType)),
                   new DbAttribute[] { new DbAttribute(new DbType(null, 1), 1, name),
                                       new DbAttribute(new DbType(null, 6), 2, hash.serialize())
                   },
                   new DbRelationship[] { new DbRelationship(new DbType(null, 1), 0, null) });
        	
        	linkEntities(sessionId, connection_link_id, 
        			new DbRelationship[] { new DbRelationship(new DbType(null, 0), 0, (byte) 7, 
        				"*".equals(name) ? 256 : 0) }, id);
        	
            // Every version of the connected content is searched for an entity with the same hash.
            // Versions without one get no lineage.
            for (ObjectIdentifier versionId : modelCache.listVersions(connection.getContentId())) {
            	Entity entity = ((RepositoryInternal)services.getRepository()).getEntityByHash(sessionId, versionId, hash);

            	if (entity != null) {
            		ArrayList<ObjectIdentifier> linkedIds = new ArrayList<ObjectIdentifier>();
            		
            		// A feature whose match is a system-type-1 entity outside a type-303 model is
            		// linked through its data-packaging entities. In every other case the matched
            		// entity is linked directly.
            		if (modelCache.getModel(versionId).getType() != 303 && 
            				objectType == 2 && 
            				entity.getEntityType().getSystemType() == 1) {
            			for (Entity e : services.getRepository().listDataPackagingEntities(sessionId, entity.getId(), 
            				new int[] { 7 }, new int[] { 2 }, null)) {
            				linkedIds.add(e.getId());
            			}
            		}
            		else {
        				linkedIds.add(entity.getId());
        			}

                    for (ObjectIdentifier stitchingId : services.getConnection().getStitchingIds(sessionId, model, versionId, null)) {
                        for (ObjectIdentifier repoObjectId : linkedIds) {
                           // Source connections record lineage from the repository object to the
                           // new object with link type 6. Others record it the other way round
                           // with type 5.
                           if (connection.isSource()) {
                               ((ConnectionInternal)services.getConnection()).addToLineageCache(sessionId, stitchingId, repoObjectId, 
                                                                                        id, (byte) 6);
                           }
                           else {
                               ((ConnectionInternal)services.getConnection()).addToLineageCache(sessionId, stitchingId, id, 
                                                                                        repoObjectId, (byte) 5);
                           }
                       }
                    }
            	}
            }
          
            return id;
        } catch (ServiceException e) {
            // Any ServiceException, including the duplicate check, is rethrown wrapped with the
            // same message.
            throw new ServiceException(e.getMessage(), e);
        }
    }
    
    /**
     * Keeps only relationships whose repository object the session may view, in their original
     * order. An empty input gives an empty array.
     */
    private Relationship[] filterRelationships(SessionHandle sessionId, 
                                 Collection<Relationship> relationships) throws AuthenticationException, AuthorizationException, 
                                                  ServiceException {
        ArrayList<Relationship> result = new ArrayList<Relationship>();
        if (!relationships.isEmpty()) {
            TreeSet<ObjectIdentifier> ids = new TreeSet<ObjectIdentifier>();
            for (Relationship rel : relationships) {
                ids.add(getRepoObjectId(sessionId, rel.getEntity().getId()));
            }
            TreeSet<ObjectIdentifier> viewableIds = new TreeSet<ObjectIdentifier>();
            for (ObjectIdentifier id : filterViewableObjects(sessionId, ids)) {
                viewableIds.add(id);
            }
            for (Relationship rel : relationships) {
                // The repository id is resolved again here rather than kept from the first pass.
                if (viewableIds.contains(getRepoObjectId(sessionId, rel.getEntity().getId()))) {
                    result.add(rel);
                }
            }
        }

        return result.toArray(new Relationship[result.size()]);
    }

    /**
     * Returns the viewable subset of ids as a sorted set without duplicates. An empty input
     * returns an empty set without calling authorization.
     */
    @SuppressWarnings("deprecation")
	private Collection<ObjectIdentifier> filterViewableObjects(SessionHandle sessionId,
                                 Collection<ObjectIdentifier> ids) throws AuthorizationException, AuthenticationException {
        TreeSet<ObjectIdentifier> res = new TreeSet<ObjectIdentifier>();
        if (!ids.isEmpty()) {
            // One bulk check first; only when it fails is each id checked on its own.
            if (services.getAuthorization().canViewObjects(sessionId,
                            ids.toArray(new ObjectIdentifier[ids.size()]))) {
                res.addAll(ids);
            } else {
                for (ObjectIdentifier id : ids) {
                    if (services.getAuthorization().canViewObject(sessionId, id)) {
                        res.add(id);
                    }
                }
            }
        }

        return res;
    }

}
