package MITI.server.services.repository.impl;
import MITI.messages.MIRRepositoryImpl.REPO;
import MITI.sdk.util.HashUtil;
import MITI.server.services.Services;
import MITI.server.services.common.AuthenticationException;
import MITI.server.services.common.AuthorizationException;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.external.CustomAttribute;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.external.EntityType;
import MITI.server.services.common.external.RelationshipType;
import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.configuration.ConfigurationConstants;
import MITI.server.services.connection.internal.ConnectionInternal;
import MITI.server.services.glossary.GlossaryConstants;
import MITI.server.services.repository.ContentRelationship;
import MITI.server.services.repository.LineageEntity;
import MITI.server.services.repository.ModelInfo;
import MITI.server.services.repository.Repository;
import MITI.server.services.repository.RepositoryInternal;
import MITI.server.services.repository.database.DbAttribute;
import MITI.server.services.repository.database.DbEntity;
import MITI.server.services.repository.database.DbRelationship;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.statement.ListEntities;
import MITI.server.services.repository.impl.database.statement.editable.CreateAttribute;
import MITI.server.services.repository.impl.database.statement.editable.CreateContentRelationship;
import MITI.server.services.repository.impl.database.statement.editable.CreateEntity;
import MITI.server.services.repository.impl.database.statement.editable.CreateLineageLink;
import MITI.server.services.repository.impl.database.statement.editable.CreateObjectHash;
import MITI.server.services.repository.impl.database.statement.editable.CreateRelationship;
import MITI.server.services.repository.impl.database.statement.editable.DeleteContentRelationship;
import MITI.server.services.repository.impl.database.statement.editable.DeleteLineageLink;
import MITI.server.services.repository.impl.database.statement.editable.DeleteRelationship;
import MITI.server.services.repository.impl.database.statement.editable.ListContentRelationships;
import MITI.server.services.repository.impl.database.statement.editable.RemoveSystemAttribute;
import MITI.server.services.repository.impl.database.statement.editable.SetAttribute;
import MITI.server.services.repository.impl.database.statement.editable.SetObjectName;
import MITI.server.services.repository.impl.database.statement.editable.SetSystemAttribute;
import MITI.server.services.repository.impl.database.statement.editable.UpdateContentRelationship;
import MITI.server.services.repository.impl.database.statement.mir.GetMirEntityByPath;
import MITI.server.services.repository.impl.database.statement.packaging.GetDataPackagingEntityByPath;
import MITI.server.services.repository.impl.database.statement.packaging.GetDataPackagingEntityPath;
import MITI.server.services.repository.impl.database.statement.packaging.GetParentDataPackagingEntity;
import MITI.server.services.repository.impl.database.statement.packaging.ListDataPackagingEntities;
import MITI.server.services.repository.impl.database.statement.packaging.ListDataPackagingMirEntities;
import MITI.server.services.repository.impl.database.statement.packaging.ListDataPackagingRecursiveEntities;
import MITI.server.services.repository.impl.database.statement.packaging.ListLineageEntities;
import MITI.server.services.repository.impl.database.statement.technical.GetTechnicalEntityByPath;
import MITI.server.services.repository.profiles.RepositoryProfile;
import MITI.server.services.repository.profiles.RepositoryProfiles;
import MITI.util.database.MIRConnection;
import MITI.util.database.Transaction;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class RepositoryImpl extends RepositoryInternal
{
   private RepositoryDataSource ds = null;
    private Services services = null;

   private ModelCache modelCache = null;
   
   private CustomAttributeCache caCache = null;


    @Override
   public Entity getMirEntityByPath(SessionHandle sessionId, ObjectIdentifier parentId, Entity[] path) throws ServiceException, AuthenticationException, AuthorizationException
   {
      checkReadObject(sessionId, parentId);
      
      GetMirEntityByPath dst = new GetMirEntityByPath(parentId, path, true);
      ds.executeStatement(dst);
      
      return dst.getResult();
   }

   @Override
   public Entity getRepositoryObjectByPath(SessionHandle sessionId,
         ObjectIdentifier parentId, String path) throws ServiceException, AuthenticationException, AuthorizationException
   {
      ListEntities dst;
      if (parentId == null)
      {
         parentId = Repository.ROOT;
      }
      
      checkReadObject(sessionId, parentId);
      
      ArrayList<Entity> finalPath = new ArrayList<Entity>();
      for (String s : path.split("/"))
      {
         if (!s.isEmpty())
         {
            // Build final path
            if (finalPath.size() == 0 && parentId.equals(Repository.ROOT) && !s.equals(Repository.ROOT.getObjectName()))
            {
               Entity e = new Entity();
               e.setName(Repository.ROOT.getObjectName());
               e.setEntityType(new EntityType());
               finalPath.add(e);
            }
            
            Entity e = new Entity();
            e.setName(s);
            e.setEntityType(new EntityType());
            finalPath.add(e);
         }
      }
      
      Entity[] finalPathArr = finalPath.toArray(new Entity[finalPath.size()]);
      if (modelCache.isMirObject(parentId))
      {
         dst = new GetMirEntityByPath(parentId, finalPathArr, true);
      }
      else
      {
         dst = new GetTechnicalEntityByPath(parentId, finalPathArr, true);
      }
      
      ds.executeStatement(dst);
      return dst.getResult();
   }

   @Override
   public Entity getParentDataPackagingEntity(SessionHandle sessionId,
         ObjectIdentifier mirId) throws AuthenticationException, AuthorizationException, ServiceException
   {
      checkReadObject(sessionId, mirId);
      
      GetParentDataPackagingEntity dst = new GetParentDataPackagingEntity(mirId);
      ds.executeStatement(dst);
      return dst.getResult();
   }

   @Override
   public Entity getDataPackagingEntityByPath(SessionHandle sessionId,
         ObjectIdentifier parentId, Entity[] path) throws AuthenticationException, AuthorizationException, ServiceException
   {
      checkReadObject(sessionId, parentId);
      
      GetDataPackagingEntityByPath dst = new GetDataPackagingEntityByPath(parentId, path);
      ds.executeStatement(dst);
      return dst.getResult();
   }

   @Override
   public Entity[] getDataPackagingEntityPath(SessionHandle sessionId,
         ObjectIdentifier mirId) throws AuthenticationException,
         AuthorizationException, ServiceException
   {
      checkReadObject(sessionId, mirId);
      
      GetDataPackagingEntityPath dst = new GetDataPackagingEntityPath(mirId);
      ds.executeStatement(dst);
      Collection<Entity> result = dst.getResults();
      return result.toArray(new Entity[result.size()]);
   }

   @Override
   public Entity[] listDataPackagingEntities(SessionHandle sessionId,
         ObjectIdentifier parentId, int[] entityTypeIds, int[] linkTypeIds,
         AttributeType[] attributeTypes) throws AuthenticationException,
         AuthorizationException, ServiceException
   {
      checkReadObject(sessionId, parentId);
      
      ListEntities dst = null;
      if (modelCache.isMirObject(parentId))
      {
         dst = new ListDataPackagingMirEntities(parentId, entityTypeIds, linkTypeIds, attributeTypes);
      }
      else
      {
         dst = new ListDataPackagingEntities(parentId, entityTypeIds, linkTypeIds, attributeTypes, false);
      }
      ds.executeStatement(dst);
      Collection<Entity> result = dst.getResults();
      return result.toArray(new Entity[result.size()]);
   }

   @Override
   public Entity[] listDataPackagingBusinessEntities(SessionHandle sessionId,
         ObjectIdentifier parentId, int[] entityTypeIds, int[] linkTypeIds,
         AttributeType[] attributeTypes) throws AuthenticationException,
         AuthorizationException, ServiceException
   {
      checkReadObject(sessionId, parentId);

      ListEntities dst = null;
      dst = new ListDataPackagingEntities(parentId, entityTypeIds, linkTypeIds, attributeTypes, true);
      
      ds.executeStatement(dst);
      Collection<Entity> result = dst.getResults();
      return result.toArray(new Entity[result.size()]);
   }

   @Override
   public LineageEntity[] listLineageEntities(SessionHandle sessionId,
         ObjectIdentifier rootId, int[] edgeTypes, int[] attributeTypes)
         throws AuthenticationException, AuthorizationException, ServiceException
    {
        checkReadObject(sessionId, rootId);

        ListLineageEntities dst = new ListLineageEntities(rootId, edgeTypes, attributeTypes);
        ds.executeStatement(dst);

        return dst.getResults();
    }

    @Override
    public Entity[] listDataPackagingRecursiveEntities(SessionHandle sessionId, ObjectIdentifier parentId, AttributeType[] attributeTypes)
         throws AuthenticationException, AuthorizationException, ServiceException
    {
        checkReadObject(sessionId, parentId);

        ListDataPackagingRecursiveEntities dst = new ListDataPackagingRecursiveEntities(parentId,
                attributeTypes);
        ds.executeStatement(dst);
        Collection<Entity> result = dst.getResults();
        return result.toArray(new Entity[result.size()]);
    }

    /**
     * Returns the default list of attributes for a MIR object type.
     * Returns null if the object's model is not a MIR model or its profile has no attribute types.
     * @param objectId
     * @param businessOnly
     * @return the attribute types as an int array (or null)
     */
    private int[] getMirAttributeTypes(ObjectIdentifier objectId, boolean businessOnly)
   {
      int[] attributeTypes = null;
      ModelInfo info =  modelCache.getModel((objectId.getModelId() == Repository.ROOT.getModelId()) ? Repository.ROOT : objectId);
      
      if (info.getType() == 305)
      {
         RepositoryProfile profile = RepositoryProfiles.getProfile(businessOnly ? info.getBusinessProfileId() : info.getTechnicalProfileId());

         List<AttributeType> attributes = (profile != null) ? profile.getAttributeTypes() : Collections.<AttributeType>emptyList();
         
         if (!attributes.isEmpty())
         {
            attributeTypes = new int[attributes.size()];
            for (int i = 0; i < attributes.size(); i++)
            {
               attributeTypes[i] = attributes.get(i).getId();
            }
         }
      }
      
      return attributeTypes;
   }
   
   private int[] getMirCustomAttributeIds(ObjectIdentifier objectId) throws ServiceException
   {
      int[] customAttributes = null;
      ModelInfo info =  modelCache.getModel((objectId.getModelId() == Repository.ROOT.getModelId()) ? Repository.ROOT : objectId);
      
      if (info.getType() == 305)
      {
         short type = getObjectType(objectId);
         CustomAttribute[] attributes = caCache.list(type);
         
         if (attributes.length > 0)
         {
            customAttributes = new int[attributes.length];
            for (int i = 0; i < attributes.length; i++)
            {
               customAttributes[i] = attributes[i].getId();
            }
         }
      }
      
      return customAttributes;
   }
   
   /**
    * Returns the default list of relationship types for a technical link from/to 
    * a MIR object of the specified type.
    * Returns null if the object's model is not a MIR model or its profile has no link types.
    * @param objectId
    * @param businessOnly
    * @return the relationship types as an int array (or null)
    */
   private int[] getMirRelationshipTypes(ObjectIdentifier objectId, boolean businessOnly)
   {
      int[] rels = null;
      ModelInfo info =  modelCache.getModel((objectId.getModelId() == Repository.ROOT.getModelId()) ? Repository.ROOT : objectId);
      
      if (info.getType() == 305)
      {
         RepositoryProfile profile = RepositoryProfiles.getProfile(businessOnly ? info.getBusinessProfileId() : info.getTechnicalProfileId());

         List<RelationshipType> links = (profile != null) ? profile.getLinkTypes() : Collections.<RelationshipType>emptyList();
         
         if (!links.isEmpty())
         {
            rels = new int[links.size()];
            for (int i = 0; i < links.size(); i++)
            {
               rels[i] = links.get(i).getId();
            }
         }
      }
      
      return rels;
   }

    @Override
   public ObjectIdentifier createEntity(SessionHandle sessionId,
         final ObjectIdentifier parentId,
         final DbEntity entity,
         final DbAttribute[] attributes,
         final DbRelationship[] rels)
   throws AuthenticationException, AuthorizationException, ServiceException
   {
      DbAttribute nativeIdAttr = null;
      boolean connectionFlow = ConfigurationConstants.CONNECTION.getTechnicalType().equals(entity.getTechnicalType());
      for (DbAttribute attribute : attributes)
      {
         if (attribute.getSystemType() != null && attribute.getSystemType() == 4)
         {
            nativeIdAttr = attribute;
         }
         
         if (attribute.getTechnicalType() != null && attribute.getTechnicalType().intValue() == GlossaryConstants.STATUS)
         {
            connectionFlow = attribute.getValue().equals("Candidate");
         }
      }
      
      if (connectionFlow)
      {
         checkReadObject(sessionId, parentId);
      }
      else if (entity.getSystemType() != null && entity.getSystemType() == 9)
      {
         checkAdminObject(sessionId, parentId);
      }
      else
      {
         checkWriteObject(sessionId, parentId);
      }
      final String nativeId = (nativeIdAttr != null) ? nativeIdAttr.getValue() : null;

      Transaction<ObjectIdentifier> t = new Transaction<ObjectIdentifier> () {

         @Override
         protected ObjectIdentifier run(MIRConnection connection)
               throws SQLException, AuthenticationException,
               AuthorizationException, ServiceException
         {
            if (entity.getSystemType() != null && entity.getSystemType() == 9)
            {
               ModelInfo info = buildModelInfo(sessionId, parentId, getContentType(sessionId, parentId));
               modelCache.addModel(info, null, null);
            }
            
            // Generate ID for new object
            final ObjectIdentifier objId = modelCache.getNextObjectId(parentId);

            // Create entity
            ds.executeStatement(new CreateEntity(objId, entity));
            
            // Hash the new ID
            HashId id = (nativeId != null)? new HashId(HashId.HashType.NATIVE_ID, HashUtil.hash(nativeId)) : new HashId(HashId.HashType.OBJECT_ID, HashUtil.hash(objId.getObjectId()));
            ds.executeStatement(new CreateObjectHash(objId, id));
             
            // Create relationships
            if (rels != null)
            {
               for (DbRelationship rel : rels)
               {
                  ds.executeStatement(new CreateRelationship(parentId, rel, objId));

                  if (rel.getLineageType() != null)
                  {
                     ds.executeStatement(new CreateLineageLink(parentId, objId, rel.getLineageType(), 0));
                  }
               }
            }
            
            // Create attributes
            for (DbAttribute attribute : attributes)
            {
               ds.executeStatement(new CreateAttribute(objId, attribute));
            }
            
            // update last modified time
            updateLastModificationTime(getRepoObjectId(sessionId, objId));

            updateSearch(objId);

            return objId;
         }

      };

      return ds.executeTransaction(t);
   }

    @Override
   public void linkEntities(final SessionHandle sessionId,
         final ObjectIdentifier fromObjId,
         final DbRelationship[] rels,
         final ObjectIdentifier toObjId)
   throws AuthenticationException, AuthorizationException, ServiceException
   {
      if (rels.length == 1 && ConfigurationConstants.SUPPLIER.getTechnicalType().equals(rels[0].getTechnicalType()))
      {
         checkReadObject(sessionId, fromObjId);
      }
      else
      {
         checkWriteObject(sessionId, fromObjId);
      }
      checkReadObject(sessionId, toObjId);

      Transaction<Void> t = new Transaction<Void> () {
         @Override
         protected Void run(MIRConnection mir) throws SQLException, AuthenticationException, AuthorizationException, ServiceException
         {
            for (DbRelationship rel : rels)
            {
               // Create new relationship
               ds.executeStatement(new CreateRelationship(fromObjId, rel, toObjId));
               
               // Create lineage link, if necessary
               if (rel.getLineageType() != null)
               {
                  if (rel.getLineageType().byteValue() == 7)
                  {
                     ds.executeStatement(new CreateLineageLink(fromObjId, toObjId, rel.getLineageType(), 0));
                  }
                  else
                  {
                     ConnectionInternal connection = (ConnectionInternal)services.getConnection();
                     connection.addToLineageCache(sessionId, toObjId, fromObjId, toObjId, rel.getLineageType());
                  }
               }
            }
            
            return null;
         }
      }; 
      
      ds.executeTransaction(t);
      
      updateLastModificationTime(sessionId, fromObjId);
   }

    @Override
   public void unlinkEntities(final SessionHandle sessionId, final ObjectIdentifier fromObjId, final DbRelationship[] rels,
         final ObjectIdentifier toObjId) throws AuthenticationException, AuthorizationException, ServiceException
   {
      if (fromObjId != null || toObjId != null)
      {
         if (fromObjId != null)
         {
            if (rels.length == 1 && ConfigurationConstants.SUPPLIER.getTechnicalType().equals(rels[0].getTechnicalType()))
            {
               checkReadObject(sessionId, fromObjId);
            }
            else
            {
               checkWriteObject(sessionId, fromObjId);
            }
         }
         if (toObjId != null)
         {
            checkReadObject(sessionId, toObjId);
         }
         
         Transaction<Void> transaction = new Transaction<Void>() {

            @Override
            protected Void run(MIRConnection mir) throws SQLException, AuthenticationException, AuthorizationException, ServiceException
            {
               for (DbRelationship rel : rels)
               {
                  // Delete relationship
                  ds.executeStatement(new DeleteRelationship(fromObjId, rel, toObjId));
                  
                  // Delete lineage link, if necessary
                  if (rel.getLineageType() != null)
                  {
                     if (rel.getLineageType().byteValue() == 7)
                     {
                        ds.executeStatement(new DeleteLineageLink(fromObjId, toObjId, rel.getLineageType()));
                     }
                     else
                     {
                        ConnectionInternal connection = (ConnectionInternal)services.getConnection();
                        connection.removeFromLineageCache(sessionId, toObjId, fromObjId, toObjId, rel.getLineageType());
                     }
                  }
               }
               
               return null;
            }
            
         };
         
         ds.executeTransaction(transaction);
         
         updateLastModificationTime(sessionId, (fromObjId != null) ? fromObjId : toObjId);
      }
   }
   
    @Override
   public void createContentRelationship(final SessionHandle sessionId, final ObjectIdentifier objectId,
      final HashId attrHashId, final HashId contentObjectHashId, final int contentObjectInfoType,
      final ObjectIdentifier targetObjectId, final HashId targetObjectHashId, final String name) throws AuthenticationException, AuthorizationException, ServiceException
   {
      // Can only create content relationships with contained objects if one has write access to the object
      checkWriteObject(sessionId, objectId);
      
      // Can only create content relationships towards objects one has read access to
      checkReadObject(sessionId, targetObjectId);

      if (contentObjectInfoType == 5 || contentObjectInfoType == 6)
      {
         ds.executeStatement(new CreateContentRelationship(objectId, attrHashId, contentObjectHashId, contentObjectInfoType, targetObjectId, targetObjectHashId, name));
      }
   }
   
    @Override
   public void updateContentRelationship(SessionHandle sessionId, final ObjectIdentifier objectId, 
      final HashId attrHashId, final int contentObjectInfoType, final String name) throws AuthenticationException, AuthorizationException, ServiceException
   {
      checkWriteObject(sessionId, objectId);
      
      if (contentObjectInfoType == 5 || contentObjectInfoType == 6)
      {
         ds.executeStatement(new UpdateContentRelationship(objectId, attrHashId, contentObjectInfoType, name));
      }
      
   }
   
    @Override
   public void deleteContentRelationship(SessionHandle sessionId, final ObjectIdentifier objectId, 
      final HashId attrHashId, final int contentObjectInfoType) throws AuthenticationException, AuthorizationException, ServiceException
   {
      checkWriteObject(sessionId, objectId);
      
      if (contentObjectInfoType == 5 || contentObjectInfoType == 6)
      {
         ds.executeStatement(new DeleteContentRelationship(objectId, attrHashId, contentObjectInfoType));
      }
   }

    @Override
   public Collection<ContentRelationship> listContentRelationships(
      SessionHandle sessionId, ObjectIdentifier objectId,
      HashId containingObjectHashId, int typeId) throws AuthenticationException, AuthorizationException, ServiceException
   {
      checkReadObject(sessionId, objectId);
      
      ListContentRelationships dst = new ListContentRelationships(objectId, containingObjectHashId, typeId);
      ds.executeStatement(dst);
      
      return dst.getResults();
   }

    @Override
   public void setAttribute(SessionHandle sessionId,
         Entity objEntity,
         DbAttribute attribute)
   throws AuthenticationException, AuthorizationException, ServiceException
   {
      final ObjectIdentifier objId = objEntity.getId();
      
      if (attribute.getSystemType() != null 
            && (attribute.getSystemType() == 18
            || attribute.getSystemType() == 19
            || attribute.getSystemType() == 25))
      {
         if (!services.getAuthorization().canManageObjectData(sessionId, objId))
         {
            throw new AuthorizationException(REPO.ERR_CANNOT_WRITE.getMessage());
         }
      }
      else
      {
         checkWriteObject(sessionId, objId);
      }
      
      if (attribute.getSystemType() != null)
      {
         if (attribute.getSystemType() == 3)
         {
            throw new AuthorizationException(REPO.ERR_CANNOT_WRITE.getMessage());
         }
         else if (attribute.getSystemType() == 14)
         {
            CustomAttribute ca = caCache.get(attribute.getTechnicalType());
            
            if (ca == null || !ca.appliesTo(objEntity.getEntityType().getId()))
            {
               throw new ServiceException(REPO.ERR_UDP_NOT_FOUND.getMessage());
            }
            if (!services.getAuthorization().canEditCustomAttribute(sessionId, ca))
            {
               throw new AuthorizationException(REPO.ERR_CANNOT_WRITE.getMessage());
            }
         }
      }
      
      Transaction<Void> transaction = new Transaction<Void>() {

         @Override
         protected Void run(MIRConnection connection)
               throws AuthenticationException, AuthorizationException,
               ServiceException, ServiceException
         {
            if (attribute.getSystemType() != null)
            {
               if (attribute.getSystemType() == 18
                     || attribute.getSystemType() == 19
                  || attribute.getSystemType() == 14
                  || attribute.getSystemType() == 25
                  || attribute.getSystemType() == 22
                  || attribute.getSystemType() == 23)
               {
                  if (attribute.isNullValue())
                  {
                     ds.executeStatement(new RemoveSystemAttribute(objId, attribute.getSystemType(), attribute.getTechnicalType()));
                  }
                  else
                  {
                     ds.executeStatement(new SetSystemAttribute(objId, attribute.getSystemType(), attribute.getTechnicalType(), attribute.getValue()));
                  }
               }
               else
               {
                  if (attribute.getTechnicalType() != null)
                  {
                     ds.executeStatement(new SetAttribute(objId, attribute.getTechnicalType(), attribute.getValue(), false));
                  }
                  else
                  {
                     ds.executeStatement(new SetAttribute(objId, attribute.getSystemType(), attribute.getValue(), true));
                  }
                  
                  if (attribute.getSystemType() == 1)
                  {
                     // Set name as well
                     ds.executeStatement(new SetObjectName(objId, attribute.getValue()));
                  }
               }
            }
            else if (attribute.getTechnicalType() != null)
            {
               ds.executeStatement(new SetAttribute(objId, attribute.getTechnicalType(), attribute.getValue(), false));
            }
            
            // update last modified time
            updateLastModificationTime(getRepoObjectId(sessionId, objId));

            updateSearch(objId);
            
            return null;
         }
         
      };
      
      ds.executeTransaction(transaction);
   }

}
