package MITI.server.services.repository.impl;
import MITI.bridges.profiles.ProfileIds;
import MITI.dataquality.DataSampler;
import MITI.dataquality.TabularDataSampler;
import MITI.messages.MIRRepositoryImpl.REPO;
import MITI.sdk.MIRBaseTypeList;
import MITI.sdk.profiles.impl.MIRProfileId;
import MITI.server.services.Services;
import MITI.server.services.common.AuthenticationException;
import MITI.server.services.common.AuthorizationException;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.external.Attribute;
import MITI.server.services.common.external.AttributeSystemType;
import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.external.CustomAttribute;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.external.EntityType;
import MITI.server.services.common.external.Relationship;
import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.AttributeValue;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.global.SemanticType;
import MITI.server.services.repository.ModelInfo;
import MITI.server.services.repository.RepositoryInternal;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.statement.ListAttributes;
import MITI.server.services.repository.impl.database.statement.ListEntities;
import MITI.server.services.repository.impl.database.statement.ListGroups;
import MITI.server.services.repository.impl.database.statement.ListRelationships;
import MITI.server.services.repository.impl.database.statement.business.GetBusinessEntities;
import MITI.server.services.repository.impl.database.statement.business.GetParentBusinessEntity;
import MITI.server.services.repository.impl.database.statement.business.ListBusinessAttributes;
import MITI.server.services.repository.impl.database.statement.business.ListBusinessEntities;
import MITI.server.services.repository.impl.database.statement.business.ListBusinessGroupRelationships;
import MITI.server.services.repository.impl.database.statement.business.ListBusinessGroups;
import MITI.server.services.repository.impl.database.statement.business.ListBusinessRelationships;
import MITI.server.services.repository.impl.database.statement.ids.ListUnHashedObjects;
import MITI.server.services.repository.impl.tag.global.SemanticTypeCache;
import MITI.server.services.repository.profiles.RepositoryProfiles;
import MITI.server.services.repository.viewers.ExternalViewer;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class RepositoryImpl extends RepositoryInternal
  {
  
  // Database connection
  private RepositoryDataSource ds = null;
  // Pointer to the service layer
  private Services services = null;

  // Model Cache
  private ModelCache modelCache = null;
  // CustomAttribute Cache
  private CustomAttributeCache caCache = null;
  // SemanticType Cache
  private SemanticTypeCache semanticTypeCache = null;
  // Model Viewer Cache
  private ExternalViewerCache viewerCache = null;
  
  /**
   * Property type codes returned: 0 = boolean, 3 = numeric, 4 = date, 5 = other.
   *
   * @see MIRRepository#getPropertyType(SessionHandle, ObjectIdentifier, EntityType, AttributeType)
   */
  @Override
  public byte getPropertyType(SessionHandle theSession, ObjectIdentifier theModelId, EntityType theEntityType, AttributeType theAttributeType) throws AuthenticationException, AuthorizationException, ServiceException
    {
    // Branch order matters: only system type 3 with a non-null model reaches the data type lookup.
    // Other non-custom types, apart from -1003, are answered by the profiles.
    if (theAttributeType.getSystemType() == 14)
      {
      // Custom attribute: derive the property type from its data type
      CustomAttribute aCA = this.caCache.get(theAttributeType.getId());
      
      if (aCA != null)
        {
        // Only these data types are mapped. Any other type, or an id missing from the cache, falls
        // through to 5.
        if (aCA.getDataType() == CustomAttribute.DataType.DATE || aCA.getDataType() == CustomAttribute.DataType.DATETIME)
          return 4;
        else if (aCA.getDataType() == CustomAttribute.DataType.INTEGER)
          return 3;
        }
      }
    else if (theAttributeType.getSystemType() == -1003)
      return 4;
    else if (theAttributeType.getSystemType() != 3)
      return RepositoryProfiles.getPropertyType(theEntityType.getId(), theAttributeType.getId());

    // Physical elements: derive the property type from the element's data type
    else if (theModelId != null)
      {
      // Look up the data type of the physical element
      Attribute aAttribute = getSystemAttribute(theSession, new ObjectIdentifier(theModelId.getModelId(), theAttributeType.getId()), 24);
      // Falls back to the technical attribute when no system attribute is present.
      if (aAttribute == null)
        aAttribute = getTechnicalAttribute(theSession, new ObjectIdentifier(theModelId.getModelId(), theAttributeType.getId()), 102000031);
      
      if (aAttribute != null)
        {
        // The boolean type name is tested first, before the numeric and date checks.
        if ("SQL_BOOLEAN".equals(aAttribute.getValue()))
          return 0;
        else if (MIRBaseTypeList.isMIRNumeric(aAttribute.getValue()))
          return 3;
        else if (MIRBaseTypeList.isMIRDate(aAttribute.getValue()))
          return 4;
        }
      }
    
    // The default result. It covers unknown custom attributes, a null model id, a missing data
    // type, and types that are not boolean, numeric or date.
    return 5;
    }
  
  /**
   * @see MIRRepository#getBusinessEntities(SessionHandle, ObjectIdentifier[], AttributeType[])
   */
  @Override
  public Entity[] getBusinessEntities(SessionHandle theSession, ObjectIdentifier[] theEntityIds, AttributeType[] theAttributeTypes) throws AuthenticationException, AuthorizationException, ServiceException
    {
    // Read access to every requested id is checked before any query runs.
    checkReadObjects(theSession, theEntityIds);
    boolean aHideRestrictedData = false;

    // Sort out if Data Profiling and Data Sampling is being requested. If so, ensure that the Data Hide and Semantics Type attributes are fetched.
    if (theAttributeTypes != null)
      {
      // The set removes duplicates while keeping the caller's order. It lets DATA_HIDE and
      // SEMANTIC_TYPE be added without repeating them. Both must be loaded because isDataHide
      // reads them from every entity. The caller's array itself is left unchanged.
      LinkedHashSet<AttributeType> aAttributeTypes = new LinkedHashSet<AttributeType>(Arrays.asList(theAttributeTypes));
      
      if (aAttributeTypes.contains(AttributeSystemType.DATA_PROFILING) || aAttributeTypes.contains(AttributeSystemType.DATA_SAMPLING))
        {
        aHideRestrictedData = true;
        aAttributeTypes.add(AttributeSystemType.DATA_HIDE);
        aAttributeTypes.add(AttributeSystemType.SEMANTIC_TYPE);
        }
      // The expanded set replaces the array that is passed to the statement.
      theAttributeTypes = aAttributeTypes.toArray(new AttributeType[aAttributeTypes.size()]);
      }
    
    ListEntities aEntityList = new GetBusinessEntities(theEntityIds, theAttributeTypes);
    ds.executeStatement(aEntityList);
    
    // Check if any data need to be hidden because of restricted data.  Only do this if caller is not a data manager.
    Collection<Entity> aEntityCollection = aEntityList.getResults();
    // Masking runs only when profiling or sampling was requested. Callers who can manage an
    // entity's data always get it unmasked.
    if (aHideRestrictedData)
      for (Entity aEntity : aEntityCollection)
        if (!services.getAuthorization().canManageObjectData(theSession, aEntity.getId()))
          {
          // Data profiling is cleared only on the entity's own flag, while data sampling also
          // reacts to hidden columns below.
          boolean aIsDataHidden = isDataHide(theSession, aEntity);
          
          Attribute aDataProfilingAttr = aEntity.getAttribute(AttributeSystemType.DATA_PROFILING);
          
          // Hide Data Profiling if needed
          if (aIsDataHidden && aDataProfilingAttr != null)
            aDataProfilingAttr.setValue("");
          
          // Hide Data Sampling if needed
          Attribute aDataSamplingAttr = aEntity.getAttribute(AttributeSystemType.DATA_SAMPLING);
          // An empty sample has nothing to mask and is left as is.
          if (aDataSamplingAttr != null && !aDataSamplingAttr.getValue().isEmpty())
            {
            Map<String, Boolean> aHideMap = new HashMap<String, Boolean>();
            
            // Column flags are keyed by column name, so a repeated name keeps the last flag seen.
            // Any hidden column also forces the sample to be rebuilt.
            for (Entity aColumn : listDataPackagingRecursiveEntities(theSession, aEntity.getId(), new AttributeType [] { AttributeSystemType.DATA_HIDE, AttributeSystemType.SEMANTIC_TYPE }))
              {
              boolean aIsColumnHidden = isDataHide(theSession, aColumn);
              
              aHideMap.put(aColumn.getName(), aIsColumnHidden);
              aIsDataHidden |= aIsColumnHidden;
              }
            // The entity-level flag only decides whether the sample is rebuilt. Inside the rebuilt
            // sample, values are masked per column from aHideMap alone.
            if (aIsDataHidden)
              {
              // Starts empty, so the sample is cleared entirely when it cannot be parsed, is not
              // tabular, or no header matches a known column.
              String aContents = "";
              
              try
                {
                DataSampler aSampler = DataSampler.deserialize(aDataSamplingAttr.getValue());
                if (aSampler instanceof TabularDataSampler)
                  {
                  TabularDataSampler aTabularSampler = (TabularDataSampler)aSampler;
                  String [] aHeaders = aTabularSampler.getHeaders();
                  List<String []> aRecords = aTabularSampler.getRecords();
                  // A LinkedHashMap keeps the sample's own header order for the rebuilt sample.
                  // Headers that match no listed column are dropped from the result, not masked.
                  Map<String, Boolean> aFinalHideMap = new LinkedHashMap<String, Boolean>();
                  
                  for (String aHeader : aHeaders)
                    {
                    Boolean aIsColumnHidden = aHideMap.get(aHeader);
                    if (aIsColumnHidden != null)
                      aFinalHideMap.put(aHeader, aIsColumnHidden);
                    }
                  if (!aFinalHideMap.isEmpty())
                    {
                    // Example: sample headers [ID, NAME, SSN] with column flags {ID: false, SSN:
                    // true} give headers [ID, SSN], and the record [1, Bob, 123] becomes [1,
                    // ########]. The record count is copied from the source sample, and the date
                    // is reset to now.
                    TabularDataSampler aResultSampler = new TabularDataSampler(aRecords.size(), new Date(), aFinalHideMap.keySet().toArray(new String[aFinalHideMap.size()]));

                    for (String [] aRecord : aRecords)
                      {
                      // index advances only for kept columns, so each value lands at the position
                      // of its header in aFinalHideMap's key order.
                      String [] aFinalRecord = new String[aFinalHideMap.size()];
                      int index = 0;

                      // Math.min guards records shorter or longer than the header row; slots for
                      // missing trailing values stay null.
                      for (int i = 0; i < Math.min(aHeaders.length, aRecord.length); i++)
                        {
                        Boolean aIsColumnHidden = aHideMap.get(aHeaders[i]);
                        if (aIsColumnHidden != null)
                          aFinalRecord[index++] = aIsColumnHidden ? "########" : aRecord[i];
                        }
                      aResultSampler.addRecord(aFinalRecord);
                      }
                    aContents = aResultSampler.serialize();
                    }
                  }
                }
              catch (IOException | ParserConfigurationException | SAXException e)
                {
                }
              // Replaces the stored sample even when aContents is empty.
              aDataSamplingAttr.setValue(aContents);
              }
            }
          }
    return aEntityCollection.toArray(new Entity[aEntityCollection.size()]);
    }
    

  // True if the entity's data must be hidden (Restricted Data), false otherwise
  private boolean isDataHide(SessionHandle theSession, Entity theEntity) throws AuthenticationException, AuthorizationException, ServiceException
    {
    // Data is hidden if any of three conditions holds: the caller cannot view the object's data,
    // the entity has DATA_HIDE set, or one of its semantic types is personal.
    boolean isDataHide = !services.getAuthorization().canViewObjectData(theSession, theEntity.getId()) ||  // If the caller cannot view restricted data, then treat the entity as confidential
      theEntity.getBooleanValue(AttributeSystemType.DATA_HIDE);                             // If the entity is marked as confidential, then hide the data
    
    // Check for a personal semantic type
    for (String aIdSemantic : theEntity.getAttribute(AttributeSystemType.SEMANTIC_TYPE).getValue().split(","))
      {
      // Ids that are not integers are skipped. This includes the single empty token produced by
      // splitting an empty value.
      try
        {
        SemanticType aSemanticType = semanticTypeCache.get(Integer.parseInt(aIdSemantic));
        
        // Unknown semantic type ids return null and do not affect the result. Any one personal
        // type is enough to hide the data.
        if (aSemanticType != null)
          isDataHide |= aSemanticType.isPersonal();
        }
      catch (NumberFormatException e)
        {        
        }
      }
    return isDataHide;
    }
  
  /**
   * @see MIRRepository#getBusinessEntity(SessionHandle, ObjectIdentifier, AttributeType[])
   */
  @Override
  public Entity getBusinessEntity(SessionHandle theSession, ObjectIdentifier theEntityId, AttributeType[] theAttributeTypes) throws AuthenticationException, AuthorizationException, ServiceException
    {
    Entity [] aEntities = getBusinessEntities(theSession, new ObjectIdentifier[] { theEntityId }, theAttributeTypes);
    
    // Returns null unless exactly one entity came back.
    if (aEntities.length == 1)
      return aEntities[0];
    return null;
    }

  /**
   * @see MIRRepository#listBusinessEntities(SessionHandle, ObjectIdentifier, int[], AttributeType[])
   */
  @Override
  public Entity[] listBusinessEntities(SessionHandle theSession, ObjectIdentifier theEntityId, int [] theProfilesIds, AttributeType[] theAttributeTypes) throws AuthenticationException, AuthorizationException, ServiceException
    {
    checkReadObject(theSession, theEntityId);
    
    ListEntities aChildrenList = new ListBusinessEntities(theEntityId, theProfilesIds, theAttributeTypes);
    
    ds.executeStatement(aChildrenList);
    Collection<Entity> aChildrenCollection = aChildrenList.getResults();
    
    return aChildrenCollection.toArray(new Entity[aChildrenCollection.size()]);
    }

  /**
   * @see MIRRepository#getParentBusinessEntity(SessionHandle, ObjectIdentifier)
   */
  @Override
  public Entity getParentBusinessEntity(SessionHandle theSession, ObjectIdentifier theEntityId) throws AuthenticationException, AuthorizationException, ServiceException
    {
    checkReadObject(theSession, theEntityId);
    ListEntities aParentEntityList = new GetParentBusinessEntity(theEntityId);
    
    ds.executeStatement(aParentEntityList);
    
    return aParentEntityList.getResult();
    }
  
  /**
   * @see MITI.sdk.MIRRepository#getBusinessAttribute(SessionHandle, ObjectIdentifier, int)
   */
  @Override
  public Attribute getBusinessAttribute(SessionHandle theSession, ObjectIdentifier theSqlObjectId, int theAttributeType) throws AuthenticationException, AuthorizationException, ServiceException
    {
    List<Attribute> aResults = listBusinessAttributes(theSession, theSqlObjectId, new int[] { theAttributeType }, false);
    
    // Returns null unless exactly one attribute came back.
    if (aResults.size() == 1)
      return aResults.get(0);
    
    return null;
    }
  
  /**
   * @see MITI.sdk.MIRRepository#listBusinessAttributes(SessionHandle, ObjectIdentifier, boolean)
   */
  @Override
  public Collection<Attribute> listBusinessAttributes(SessionHandle theSession, ObjectIdentifier theSqlObjectId, boolean loadSource) throws AuthenticationException, AuthorizationException, ServiceException
    {
    return listBusinessAttributes(theSession, theSqlObjectId, null, loadSource);
    }
  
  private List<Attribute> listBusinessAttributes(SessionHandle theSession, ObjectIdentifier theSqlObjectId, int [] theAttributeTypes, boolean loadSource) throws AuthenticationException, AuthorizationException, ServiceException
    {
    checkReadObject(theSession, theSqlObjectId);
    ListAttributes aListBusinessAttributes = new ListBusinessAttributes(theSqlObjectId, theAttributeTypes, loadSource);

    ds.executeStatement(aListBusinessAttributes);
    return aListBusinessAttributes.getResults();
    }

  /**
   * @see MIRRepository#listBusinessRelationships(SessionHandle, ObjectIdentifier, AttributeType[])
   */
  @Override
  public Relationship[] listBusinessRelationships(SessionHandle theSession, ObjectIdentifier theElementId, AttributeType[] theAttributeTypes) throws AuthenticationException, AuthorizationException, ServiceException
    {
    checkReadObject(theSession, theElementId);
    ListRelationships aListBusinessRelationships = new ListBusinessRelationships(theElementId);
    
    ds.executeStatement(aListBusinessRelationships);
    
    return listBusinessRelationships(theSession, theElementId, aListBusinessRelationships.getResults(), theAttributeTypes);
    }

  /**
   * @see MITI.sdk.MIRRepository#listBusinessGroups(SessionHandle, ObjectIdentifier)
   */
  @Override
  public EntityType [] listBusinessGroups(SessionHandle theSession, ObjectIdentifier theElementId) throws AuthenticationException, AuthorizationException, ServiceException
    {
    checkReadObject(theSession, theElementId);
    ListGroups aListBusinessGroups = new ListBusinessGroups(theElementId);
    
    ds.executeStatement(aListBusinessGroups);
    
    return aListBusinessGroups.getResults();
    }
  
  /**
   * @see MITI.sdk.MIRRepository#listBusinessGroupRelationships(SessionHandle, ObjectIdentifier, EntityType, AttributeType[])
   */
  @Override
  public Relationship [] listBusinessGroupRelationships(SessionHandle theSession, ObjectIdentifier theElementId, EntityType theGroupType, AttributeType[] theAttributeTypes) throws AuthenticationException, AuthorizationException, ServiceException
    {
    return listBusinessGroupRelationships(theSession, theElementId, theGroupType, theAttributeTypes, true);
    }

  /**
   * @see MITI.sdk.MIRRepository#listBusinessGroupRelationships(SessionHandle, ObjectIdentifier, EntityType, AttributeType[], boolean)
   */
  @Override
  public Relationship [] listBusinessGroupRelationships(SessionHandle theSession, ObjectIdentifier theElementId, EntityType theGroupType, AttributeType[] theAttributeTypes, boolean theGroup) throws AuthenticationException, AuthorizationException, ServiceException
    {
    checkReadObject(theSession, theElementId);
    ListBusinessGroupRelationships aListBusinessGroupsRelationships = new ListBusinessGroupRelationships(theElementId, theGroupType, theGroup);
    
    ds.executeStatement(aListBusinessGroupsRelationships);
    
    return listBusinessRelationships(theSession, theElementId, aListBusinessGroupsRelationships.getResults(), theAttributeTypes);
    }
  
  /**
   * Attaches the requested attributes to each related entity. It fetches them through
   * getBusinessEntities, so restricted-data masking applies here too.
   */
  private Relationship[] listBusinessRelationships(SessionHandle theSession, ObjectIdentifier theElementId, Collection<Relationship> aRelationshipList, AttributeType[] theAttributeTypes) throws AuthenticationException, AuthorizationException, ServiceException
    {
    // An empty relationship list skips the entity fetch and yields an empty array.
    if (!aRelationshipList.isEmpty())
      {
      // The TreeMap collapses repeated entity ids, so each related entity is fetched only once.
      Map<ObjectIdentifier, Entity> aEntityByIdMap = new TreeMap<ObjectIdentifier, Entity>();
      
      for (Relationship aRelationship : aRelationshipList)
        aEntityByIdMap.put(aRelationship.getEntity().getId(), null);
      
      // Load entities to apply attributes
      for (Entity aEntity : getBusinessEntities(theSession, aEntityByIdMap.keySet().toArray(new ObjectIdentifier[aEntityByIdMap.size()]), theAttributeTypes))
        aEntityByIdMap.put(aEntity.getId(), aEntity);
      
      for (Relationship aRelationship : aRelationshipList)
        aRelationship.getEntity().setAttributes(aEntityByIdMap.get(aRelationship.getEntity().getId()).getAttributes());
      }
    return aRelationshipList.toArray(new Relationship[aRelationshipList.size()]);
    }
  
  /**
   * @see MITI.sdk.MIRRepository#hashModel(SessionHandle, ObjectIdentifier)
   */
  @Override
  public Map<ObjectIdentifier, HashId> hashModel(SessionHandle theSession, ObjectIdentifier theModelId) throws AuthenticationException, AuthorizationException, ServiceException
    {
    checkReadObject(theSession, theModelId);
    Map<ObjectIdentifier, HashId> aHashedElements = new TreeMap<ObjectIdentifier, HashId>();

    ModelInfo aModelInfo = getModelInfo(theSession, theModelId);
    
    // Check that the model is saved and is not an editable model
    if (aModelInfo.isSaved() && !aModelInfo._isEditableModel())
      {
      // Hash by native id when present, otherwise by technical path
      ListUnHashedObjects aUnHashedEntitiesWithNativeAttr = new ListUnHashedObjects(aModelInfo);

      ds.executeStatement(aUnHashedEntitiesWithNativeAttr);
      for (Entity aEntity : aUnHashedEntitiesWithNativeAttr.getResults())
        {
        HashId aHashId = null;
        
        if (!aEntity.getStringValue(AttributeSystemType.NATIVE_ID).isEmpty())
          aHashId = computeObjectHash(theSession, aEntity.getId(), HashId.HashType.NATIVE_ID);
        else
          aHashId = computeObjectHash(theSession, aEntity.getId(), HashId.HashType.TECHNICAL_PATH);
        // Entities whose hash comes back null are left out, so the map holds only hashed entities,
        // sorted by id.
        if (aHashId != null)
          {
          aHashedElements.put(aEntity.getId(), aHashId);
          }
        }
      }
    return aHashedElements;
    }
  
  /**
   * @see MITI.sdk.MIRRepository#getExternalViewer(SessionHandle, ObjectIdentifier)
   */
  @Override
  public ExternalViewer getExternalViewer(SessionHandle theSession, ObjectIdentifier theObjectId) throws AuthenticationException, AuthorizationException, ServiceException
    {
    return viewerCache.get(theObjectId);
    }

  /**
   * @see MITI.sdk.MIRRepository#getExternalViewerTemplate(SessionHandle, ObjectIdentifier)
   */
  @Override
  public ExternalViewer getExternalViewerTemplate(SessionHandle theSession, ObjectIdentifier theControlObject) throws AuthenticationException, AuthorizationException, ServiceException
    {
    Attribute aUrl = services.getRepository().getMirAttribute(theSession, theControlObject, 382);
    
    // A missing or empty URL attribute means there is no template.
    if (aUrl != null && !aUrl.getValue().isEmpty())
      return viewerCache.get(aUrl.getValue());
    return null;
    }

  /**
   * @see MITI.sdk.MIRRepository#setExternalViewer(SessionHandle, ObjectIdentifier, String)
   */
  @Override
  public void setExternalViewer(SessionHandle theSession, ObjectIdentifier theControlObject, String theViewerUrl) throws AuthenticationException, AuthorizationException, ServiceException
    { 
    // The write must come before the refresh so that the cache reloads the new URL.
    services.getRepository().set(theSession, theControlObject, new AttributeValue[] {new AttributeValue("system.weburl", theViewerUrl)});
    viewerCache.refresh(theControlObject);
    }

  // MIR profile identifiers
  private static final int TABLEAU_WORKBOOK = MIRProfileId.getId(ProfileIds.TABLEAU__WORKBOOK, 11);
  private static final int TABLEAU_DASHBOARD = MIRProfileId.getId(ProfileIds.TABLEAU__WORKBOOK, 2);
  private static final int TABLEAU_UNPUBLISHED_WORKSHEET = MIRProfileId.getId(ProfileIds.TABLEAU__WORKBOOK, 13);
  private static final int TABLEAU_PUBLISHED_WORKSHEET = MIRProfileId.getId(ProfileIds.TABLEAU__WORKBOOK, 41);
  private static final int TABLEAU_STORY = MIRProfileId.getId(ProfileIds.TABLEAU__WORKBOOK, 47);
  private static final int TABLEAU_ATTRIBUTE_URL = MIRProfileId.getId(ProfileIds.TABLEAU__WORKBOOK, 16);
  private static final int MICROSTRATEGY_PROJECTSOURCE_URL_ID = MIRProfileId.getId(ProfileIds.MICROSTRATEGY__PROJECT_SOURCE, 28);
  private static final int MICROSTRATEGY_DOCUMENT_URL_ID = MIRProfileId.getId(ProfileIds.MICROSTRATEGY__DOCUMENT, 43);
  private static final int MICROSTRATEGY_REPORT_URL_ID = MIRProfileId.getId(ProfileIds.MICROSTRATEGY__REPORT, 42);
  private static final int MICROSTRATEGY_INTELLIGENTCUBE_URL_ID = MIRProfileId.getId(ProfileIds.MICROSTRATEGY__INTELLIGENT_CUBE, 42);
  private static final int MICROSTRATEGY_HTMLDOCUMENT_URL_ID = MIRProfileId.getId(ProfileIds.MICROSTRATEGY__HTML_DOCUMENT, 43);

  /**
   * @see MITI.sdk.MIRRepository#getViewerUrl(SessionHandle, ObjectIdentifier, ObjectIdentifier)
   */
  @Override
  public String getViewerUrl(SessionHandle theSession, ObjectIdentifier theSourceObject, ObjectIdentifier theTargetObject) throws AuthenticationException, AuthorizationException, ServiceException
    {
    // The viewer is keyed by the root content of the target's model. Without a viewer there is no
    // URL.
    ContextModelInfo aContextModelInfo = modelCache.getModel(theTargetObject);
    ExternalViewer aViewer = viewerCache.get(aContextModelInfo.getRootContentId());
    
    if (aViewer != null)
      {
      Attribute aViewerUrlAttribute = null;
      String aResult = null;
      int aBusinessProfileId = aContextModelInfo.getBusinessProfileId();
      int aTechnicalProfileId = aContextModelInfo.getTechnicalProfileId();
      
      // Order matters: a matching business profile is chosen before any technical profile check,
      // and the system attribute read is the last fallback.
      if (aBusinessProfileId == ProfileIds.TABLEAU__WORKBOOK)
        aViewerUrlAttribute = getBusinessAttribute(theSession, theTargetObject, TABLEAU_ATTRIBUTE_URL);
      else if (aBusinessProfileId == ProfileIds.OFSAA__BI || aBusinessProfileId == ProfileIds.OFSAA_DI__CLASSIFICATION_RULE || aBusinessProfileId == ProfileIds.OFSAA_DI__CONNECTION || aBusinessProfileId == ProfileIds.OFSAA_DI__DATA_MAPPING || aBusinessProfileId == ProfileIds.OFSAA_DI__DIH || aBusinessProfileId == ProfileIds.OFSAA_DI__REPOSITORY)
        {
        // For this model type the URL is read from the repository content object rather than from
        // the target itself.
        if (aContextModelInfo.getType() == 406)
          aViewerUrlAttribute = getSystemAttribute(theSession, aContextModelInfo.getRepoContentId(), 4);
        else
          aViewerUrlAttribute = getSystemAttribute(theSession, theTargetObject, 4);
        }
      else if (aTechnicalProfileId == ProfileIds.MICROSTRATEGY__REPORT)
        aViewerUrlAttribute = getTechnicalAttribute(theSession, theTargetObject, MICROSTRATEGY_REPORT_URL_ID);
      else if (aTechnicalProfileId == ProfileIds.MICROSTRATEGY__INTELLIGENT_CUBE)
        aViewerUrlAttribute = getTechnicalAttribute(theSession, theTargetObject, MICROSTRATEGY_INTELLIGENTCUBE_URL_ID);
      else if (aTechnicalProfileId == ProfileIds.MICROSTRATEGY__DOCUMENT)
        aViewerUrlAttribute = getTechnicalAttribute(theSession, theTargetObject, MICROSTRATEGY_DOCUMENT_URL_ID);
      else if (aTechnicalProfileId == ProfileIds.MICROSTRATEGY__HTML_DOCUMENT)
        aViewerUrlAttribute = getTechnicalAttribute(theSession, theTargetObject, MICROSTRATEGY_HTMLDOCUMENT_URL_ID);
      else if (aTechnicalProfileId == ProfileIds.MICROSTRATEGY__PROJECT_SOURCE)
        aViewerUrlAttribute = getTechnicalAttribute(theSession, theTargetObject, MICROSTRATEGY_PROJECTSOURCE_URL_ID);
      else if (aContextModelInfo.getType() == 103 || aContextModelInfo.getType() == 104)
        aViewerUrlAttribute = getSystemAttribute(theSession, aContextModelInfo.getRepoContentId(), 4);
      else
        aViewerUrlAttribute = getSystemAttribute(theSession, theTargetObject, 4);
      if (aViewerUrlAttribute != null)
        {
        String aViewerUrlValue = aViewerUrlAttribute.getValue();

        // An empty URL value gives null, the same as having no URL attribute.
        if (!aViewerUrlValue.isEmpty())
          {
          Entity aTechnicalEntity = getTechnicalEntity(theSession, theTargetObject, null);
          
          try
            {
            // URL syntax or encoding errors are logged, and the method then returns null.
            aResult = aViewer.getUrl(aTechnicalEntity.getEntityType().getId(), aViewerUrlValue);
            }
          catch (URISyntaxException e)
            {
            REPO.ERR_INCORRECT_VIEWER_URL.log(e);
            }
          catch (UnsupportedEncodingException e)
            {
            REPO.ERR_INCORRECT_VIEWER_URL.log(e);
            }
          return aResult;
          }
        }
      }
    return null;
    }
  
  /**
   * @see MITI.sdk.MIRRepository#hasViewerUrl(SessionHandle, ObjectIdentifier, Entity)
   */
  @Override
  public boolean hasViewerUrl(SessionHandle theSession, ObjectIdentifier theSourceObject, Entity theTargetObject) throws AuthenticationException, AuthorizationException, ServiceException
    {
    ContextModelInfo aContextModelInfo = modelCache.getModel(theTargetObject.getId());
    
    // Test to see if a viewer is defined
    if (viewerCache.get(aContextModelInfo.getRootContentId()) != null)
      {
      // For Tableau workbooks only the listed entity types qualify. A true result does not ensure
      // getViewerUrl returns a URL, since the URL attribute may still be missing or empty.
      if (aContextModelInfo.getBusinessProfileId() == ProfileIds.TABLEAU__WORKBOOK)
        {
        int aEntityType = theTargetObject.getEntityType().getId();
        
        return aEntityType == TABLEAU_WORKBOOK || aEntityType == TABLEAU_DASHBOARD || aEntityType == TABLEAU_STORY || aEntityType == TABLEAU_UNPUBLISHED_WORKSHEET || aEntityType == TABLEAU_PUBLISHED_WORKSHEET;
        }
      else if (aContextModelInfo.getBusinessProfileId() == ProfileIds.OFSAA_DI__DATA_MAPPING || aContextModelInfo.getBusinessProfileId() == ProfileIds.OFSAA_DI__CLASSIFICATION_RULE || aContextModelInfo.getBusinessProfileId() == ProfileIds.OFSAA_DI__DIH)
        return theTargetObject.getEntityType().getSystemType() == 9;
      else if (aContextModelInfo.getType() == 202)
        return theTargetObject.getEntityType().getSystemType() == 6;
      else if (aContextModelInfo.getType() == 103 || aContextModelInfo.getType() == 104)
        return theTargetObject.getEntityType().getSystemType() == 9;
      }
    
    // Reached when no viewer is defined or the model matches none of the branches above.
    return false;
    }
  }
