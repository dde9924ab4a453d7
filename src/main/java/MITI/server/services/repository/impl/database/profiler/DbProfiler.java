/*
 * Builds the repository's profile data for one model by running a technical profile and, when it
 * is a distinct instance, a business profile over a cached view of that model. add must run first:
 * it creates the cache, profiler and summarizer and fills the shared maps of profiled objects,
 * content-to-model identifiers, external links and lineage objects. getProperties and getLinks
 * then read those maps. Properties come from profile attributes and are then merged with
 * system-typed values taken from operations, types and metaclass attributes. Lineage links from
 * ModelLineageBuilder decide which objects count as lineage objects.
 */
package MITI.server.services.repository.impl.database.profiler;

import MITI.MIRException;
import MITI.bridges.bridgelib.MIRBridgeLib;
import MITI.bridges.bridgelib.MIRUdpLib;
import MITI.bridges.profiles.ProfileIds;
import MITI.lineage.links.LineageNodeFlags;
import MITI.lineage.links.Link;
import MITI.lineage.links.ModelLineageBuilder;
import MITI.messages.MIRRepositoryImpl.REPO;
import MITI.sdk.MIRAttribute;
import MITI.sdk.MIRClassifier;
import MITI.sdk.MIRClassifierMap;
import MITI.sdk.MIRConfigurationModel;
import MITI.sdk.MIRConnection;
import MITI.sdk.MIRContent;
import MITI.sdk.MIRDerivedType;
import MITI.sdk.MIRDesignPackage;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRFeatureMap;
import MITI.sdk.MIRForeignKey;
import MITI.sdk.MIRGlossaryModel;
import MITI.sdk.MIRMetaAttribute;
import MITI.sdk.MIRMetadataOrigin;
import MITI.sdk.MIRModel;
import MITI.sdk.MIRModelObject;
import MITI.sdk.MIRObject;
import MITI.sdk.MIROperation;
import MITI.sdk.MIRPropertyElementTypeScope;
import MITI.sdk.MIRPropertyType;
import MITI.sdk.MIRStoreContent;
import MITI.sdk.MIRStoreModel;
import MITI.sdk.MIRType;
import MITI.sdk.mix.MIRObjectCache;
import MITI.sdk.profiles.MIRProfileLink;
import MITI.sdk.profiles.ProfiledAttribute;
import MITI.sdk.profiles.ProfiledObject;
import MITI.sdk.profiles.SimpleAttributeComparator;
import MITI.sdk.profiles.SimpleLinkComparator;
import MITI.sdk.profiles.impl.MIRProfiler;
import MITI.sdk.profiles.impl.memory.MemoryDataProvider;
import MITI.sdk.util.ObjectCollector;
import MITI.server.services.common.mir.AttributeIdentifier;
import MITI.server.services.common.mir.LinkIdentifier;
import MITI.server.services.common.mir.LinkedObject;
import MITI.server.services.common.mir.ObjectDefinition;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.mir.ProfiledObjectDefinition;
import MITI.server.services.repository.Repository;
import MITI.server.services.repository.profiles.RepositoryProfile;
import MITI.server.services.repository.profiles.RepositoryProfiles;
import MITI.summary.BiSummarizer;
import MITI.summary.Summarizer;
import MITI.util.Pair;
import MITI.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class DbProfiler 
{
	private MIRModel model = null;
	/**
	 * Created in add; every lookup between MIR objects and identifiers goes through it, so no
	 * public method except the constructor works before add.
	 */
	private DbObjectCache cache = null;
	/**
	 * Created in profile() over the cache; besides feeding the profiler, list() queries it
	 * directly to follow partial association paths.
	 */
	private MemoryDataProvider provider = null;
	private MIRProfiler profiler = null;
	/**
	 * Set only for content types 103 and 104; while null, getOperationProperties adds no
	 * expression property for features.
	 */
	private Summarizer summarizer = null;	
	/**
	 * Both profiles are resolved in profile() and may be the same instance; several methods
	 * compare them with == to decide whether the technical pass also assigns business ids.
	 */
	private RepositoryProfile technicalProfile = null;
	private RepositoryProfile businessProfile = null;
	private int contentType; 
	/**
	 * Holds each object accepted by the technical pass, keyed by identifier; the business pass
	 * only annotates entries already here, and membership gates links, properties and foreign
	 * keys.
	 */
	private Map<ObjectIdentifier, DbProfileObject> dbObjs = 
		new TreeMap<ObjectIdentifier, DbProfileObject>();
	/**
	 * Maps a content object's identifier to the identifier built for the model it refers to, taken
	 * from the dds argument of add.
	 */
	private Map<ObjectIdentifier, ObjectIdentifier> contents =
		new TreeMap<ObjectIdentifier, ObjectIdentifier>();
	/**
	 * Holds, per source identifier, the links that leave this model; it is seeded for contents in
	 * add and extended by buildContentLink.
	 */
	private Map<ObjectIdentifier, ArrayList<DbProfileLink>> externalLinks = 
		new TreeMap<ObjectIdentifier, ArrayList<DbProfileLink>>();
	/**
	 * Aggregation links map destination to source, forming chains that getObjectIds walks; other
	 * qualifying links map their own link id to itself, so membership alone marks a lineage
	 * object.
	 */
	private Map<ObjectIdentifier, ObjectIdentifier> lineageObjs = new TreeMap<ObjectIdentifier, ObjectIdentifier>();
	private Collection<Link> lineageLinks = null;
	/**
	 * Limits the missing-attribute-id warning in getPropertyId to one per profile pass; profile()
	 * resets it before the business pass.
	 */
	private boolean warned = false;
	
	
	
	public DbProfiler()
	{
	}
	
	/**
	 * Delegates to the cache created in add.
	 */
	public int getObjectCount()
	{
		return cache.getObjectCount();
	}

	public MIRObjectCache getCache()
	{
		return cache;
	}
	
	/**
	 * Prepares the model, profiles it and derives content links and lineage data in a fixed order:
	 * normalisation, profiling, foreign-key pruning, content mapping, then lineage. When
	 * contentType is 106 the model must be a MIRStoreModel because of the casts. root must be
	 * non-null, since its object id seeds the cache.
	 */
	public void add(int contentType, MIRModel model, Map<MIRObject, Pair<ObjectIdentifier, Boolean>> dds, ObjectIdentifier root, MIRObjectCache cache) throws MIRException
	{
		// The origin's profile id is set before profile() runs, so the physical data model profile
		// is picked up there if RepositoryProfiles knows it.
		if(contentType == 106)
    	{
			MIRMetadataOrigin origin = model.getMetadataOrigin();
			if(origin != null)
			{
				origin.setProfileId(ProfileIds.META_INTEGRATION__PHYSICAL_DATA_MODEL);
			}
    		// Guarantees that at least one design package exists; a model that already has any
    		// package gets no "Relationships" package.
    		if(((MIRStoreModel)model).getDesignPackageCount() == 0)
    		{
    			MIRDesignPackage dp = new MIRDesignPackage();
    			dp.setName("Relationships");
    			dp.setNativeType("PDM_RELATIONSHIPS");
    			((MIRStoreModel)model).addDesignPackage(dp);
    		}
    		// At most one "Domains" package is added: the loop breaks at the first user-defined
    		// derived type, and the unique-name variant is used because packages may already
    		// exist.
    		for(MIRType t : ((MIRStoreModel)model).getTypes())
    		{
    			if ((t instanceof MIRDerivedType) && (((MIRDerivedType)t).getUserDefined()))
    			{
    				MIRDesignPackage dp = new MIRDesignPackage();
        			dp.setName("Domains");
        			dp.setNativeType("PDM_DOMAINS");
        			((MIRStoreModel)model).addDesignPackageUniqueName(dp);
    				break;
    			}
    		}
    		// For objects collected under type code 59, a description is moved into the comment
    		// only when the comment is empty, so an existing comment is never overwritten.
    		for(MIRModelObject relDD : new ObjectCollector(
    				new short[]{59}).collect(model))
    		{
    			if(!relDD.getDescription().isEmpty() && relDD.getComment().isEmpty())
    			{
    				relDD.setComment(relDD.getDescription());
    				relDD.setDescription("");
    			}
    		}
    	}
		// The fields are assigned before profile(), which reads model and cache.
		this.contentType = contentType;
		this.model = model;
		this.cache = new DbObjectCache(model, root.getObjectId(), cache);
		if(contentType == 103 || contentType == 104)
		{
			// Here cache is the method parameter, not the new DbObjectCache field, so the
			// summarizer works on the caller's cache.
			summarizer = new BiSummarizer(cache, true);
		}
		// profile() fills dbObjs, which the pruning and lineage filtering below read.
		profile();
		if(contentType == 106)
		{
			// drop foreign keys whose tables are not profiled
			for(Iterator<Map.Entry<ObjectIdentifier, DbProfileObject>> i = dbObjs.entrySet().iterator(); i.hasNext();)
			{
				Map.Entry<ObjectIdentifier, DbProfileObject> e = i.next();
				ObjectIdentifier id = e.getKey();
				MIRObject obj = this.cache.getMirObject(id);
				if(obj instanceof MIRForeignKey)
				{
					MIRForeignKey fk = (MIRForeignKey)obj;
					if(!dbObjs.containsKey(this.cache.getObjectIdentifier(fk.getParent()))
							|| !dbObjs.containsKey(this.cache.getObjectIdentifier(fk.getCandidateKey().getParent())))
					{
						i.remove();
					}
				}
			}
		}
		if(dds != null)
		{
			// Only MIRContent keys are used. The model id of the new identifier depends on where
			// the pair's identifier lives: for an identifier (ROOT model, object 42) it is 42, and
			// for (model 7, object 9) it is 7. The object id is always 1.
			for(Map.Entry<MIRObject, Pair<ObjectIdentifier,Boolean>> e : dds.entrySet())
			{
				if(e.getKey() instanceof MIRContent)
				{
					ObjectIdentifier contentId = this.cache.getObjectIdentifier(e.getKey());
					ObjectIdentifier ddId = new ObjectIdentifier(e.getValue().obj1.getModelId() == Repository.ROOT.getModelId() 
							? e.getValue().obj1.getObjectId() : e.getValue().obj1.getModelId(), 1);
					// Contents unknown to the cache are skipped; for the others, any earlier
					// external-link list is replaced by one link of system type 2.
					if(contentId != null)
					{
						contents.put(contentId, ddId);
						ArrayList<DbProfileLink> links = new ArrayList<DbProfileLink>();
						DbProfileLink link = new DbProfileLink(ddId);
						link.setSystemType(2);
						links.add(link);
						externalLinks.put(contentId, links);
					}
				}
			}
		}
		// Lineage links are stored for every profile, but under the data mapping profile
		// lineageObjs stays empty.
		lineageLinks = ModelLineageBuilder.getLinks(model, this.cache);
		if(getTechnicalProfileId() != ProfileIds.META_INTEGRATION__DATA_MAPPING)
		{
			boolean summary = getTechnicalProfileId() == ProfileIds.META_INTEGRATION_ETL_SUMMARY__RUNTIME_SUMMARY;
			for(Link link : lineageLinks)
			{
				// Under the runtime summary profile, a link whose source or destination was not
				// profiled is ignored entirely.
				if(summary)
				{
					if(!dbObjs.containsKey(link.getSourceId()) || !dbObjs.containsKey(link.getDestinationId()))
					{
						continue;
					}
				}
				if(link.isAggregation())
				{
					// Only the last aggregation source seen for a destination is kept, because put
					// overwrites.
					lineageObjs.put(link.getDestinationId(), link.getSourceId());
				}
				else if(!link.getLinkId().equals(link.getDestinationId())
						&& !link.getLinkId().equals(link.getSourceId())
						&& (!summary || Link.isSummaryFlow(link.getType()) || link.getType() == 11))
				{
					lineageObjs.put(link.getLinkId(), link.getLinkId());
				}
			}
		}
	}
	
	public MIRModel getModel()
	{
		return model;
	}
	
	/**
	 * Returns the cache's identifier for the model itself.
	 */
	public ObjectIdentifier getRoot()
	{
		return cache.getObjectIdentifier(model);
	}
	
	public ObjectDefinition getObjectDefinition(MIRObject obj)
	{
		return cache.getObjectDefinition(obj);
	}
	
	/**
	 * Returns 0 when no technical profile was resolved; add compares this value against specific
	 * profile ids.
	 */
	public int getTechnicalProfileId()
	{
		if(technicalProfile != null)
		{
			return technicalProfile.getProfileId();
		}
		return 0;
	}
	
	public int getBusinessProfileId()
	{
		if(businessProfile != null)
		{
			return businessProfile.getProfileId();
		}
		return 0;
	}
	
	/**
	 * Rejects objects of type code 218, except the model itself.
	 */
	public boolean isValidObject(MIRObject obj)
	{
		return !obj.isInstanceOf((short) 218) || obj == model;
	}
	
	/**
	 * The profile id starts at the default, is replaced by the origin's id only if
	 * RepositoryProfiles has that profile, and is then overridden by the model class for
	 * configuration and glossary models. The business profile is derived from that id. When it is
	 * the same instance, no second pass runs and cacheProfiledObject sets business ids during the
	 * technical pass.
	 */
	private void profile() throws MIRException
	{
		int profileId = ProfileIds.META_INTEGRATION;
		MIRMetadataOrigin origin = model.getMetadataOrigin();
		if(origin != null)
		{
			if(RepositoryProfiles.getProfile(origin.getProfileId()) != null)
			{
				profileId = origin.getProfileId();
			}
		}
		if((model instanceof MIRConfigurationModel))
		{
			profileId = ProfileIds.META_INTEGRATION__CONFIGURATION;
		}
		else if((model instanceof MIRGlossaryModel))
		{
			profileId = ProfileIds.META_INTEGRATION__GLOSSARY;
		}
		technicalProfile = RepositoryProfiles.getProfile(profileId);
		businessProfile = RepositoryProfiles.getProfile(RepositoryProfiles.getBusinessProfileId(profileId));
		provider = new MemoryDataProvider(cache);
		profiler = new MIRProfiler(provider);
		// The technical pass must come first because the business pass only updates dbObjs entries
		// created here.
		profile(technicalProfile, false);
		if(businessProfile != null && businessProfile != technicalProfile)
		{
			// Reset so that the business pass can log its own warning about missing ids.
			warned = false;
			profile(businessProfile, true);
		}
	}
	
	/**
	 * Walks the profile from the model root; when the profiler returns nothing for the root,
	 * nothing is cached.
	 */
	private void profile(RepositoryProfile profile, boolean business) throws MIRException
	{
		ProfiledObject obj = profiler.getObject(cache.getObjectDefinition(model), profile.getProfileName());
		if(obj != null)
		{
			cacheProfiledObject(obj, null, profile, business);
		}
	}
	
	/**
	 * Walks the profiled tree depth-first. Objects with a group name are not stored, but their
	 * children are visited. In the technical pass, reaching the same definition twice throws an
	 * invalid-profile error that names the object's path. Children are followed only through link
	 * type 3 or through group members.
	 */
	private void cacheProfiledObject(ProfiledObject obj, ObjectIdentifier parent, RepositoryProfile profile, boolean business) throws MIRException
	{
		if(obj.getObjectDefinition().getGroupName() == null)
		{
			if(!business)
			{
				if(dbObjs.containsKey(obj.getObjectDefinition()))
				{
					throw new MIRException(REPO.ERR_INVALID_PROFILE.getMessage(profile.getProfileName(), 
							cache.getMirObject(obj.getObjectDefinition()).getPath()));
				}
				DbProfileObject dbObj = new DbProfileObject(obj);
				// Objects of type code 70 take the property type's full name instead of the
				// profiled name.
				if(obj.getObjectDefinition().getObjectType() == 70)
				{
					dbObj.setName(((MIRPropertyType)cache.getMirObject(obj.getObjectDefinition())).getFullName());
				}
				// The entity id is the raw object type when MIRProfiler's profile-name check
				// passes; otherwise it is looked up by entity name in the profile.
				dbObj.setEntityId(MIRProfiler.isMetaIntegrationProfile(profile.getProfileName()) 
						? obj.getObjectDefinition().getObjectType()
								: profile.getEntityId(obj.getEntityName()));
				// This applies only with a shared profile. An object becomes business when it is
				// the root or its parent is business, its entity is not excluded, and it is not of
				// type 159 unless it is also of type 278.
				if(technicalProfile == businessProfile && (parent == null || dbObjs.get(parent).isBusiness()) 
						&& !profiler.getProfileEntity(profile.getProfileName(), obj).isExcluded()
						&& (!obj.getObjectDefinition().isInstanceOf((short) 159) || obj.getObjectDefinition().isInstanceOf((short) 278)))
				{
					dbObj.setBusinessId(dbObj.getEntityId());
				}
				dbObj.setSystemType(getSystemType(obj.getObjectDefinition()));
				dbObjs.put(dbObj.getId(), dbObj);
			}
			else
			{
				// The business pass never adds objects; objects outside the technical result are
				// ignored.
				DbProfileObject dbObj = dbObjs.get(obj.getObjectDefinition());
				if(dbObj != null)
				{
					dbObj.setBusinessId(profile.getEntityId(obj.getEntityName()));
				}
			}
		}
		for(ProfiledObject profiledObject : profiler.list(obj.getObjectDefinition(), profile.getProfileName()))
		{
			if(profiledObject.getLinkType() == 3
					|| profiledObject.getObjectDefinition().getGroupName() != null)
			{
				cacheProfiledObject(profiledObject, obj.getObjectDefinition(), profile, business);
			}
		}
	}
	
	/**
	 * Maps the entity system type 0 to null, so callers can test for absence with null.
	 */
	private Integer getSystemType(ObjectDefinition objDef)
	{
		int entitySystemType = RepositoryProfiles.getEntitySystemType(objDef.getObjectType());
		if(entitySystemType != 0)
		{
			return entitySystemType;
		}
		return null;
	}
	
	public DbProfileObject getProfileObject(ObjectIdentifier objectId)
	{
		return dbObjs.get(objectId);
	}
	
	/**
	 * Makes a detached twin whose object id is negated within the same model, for example (5, 12)
	 * becomes (5, -12). It copies the ids and name, and a non-empty physical name on a
	 * MIRModelObject replaces the name.
	 */
	public DbProfileObject getOtherProfileObject(DbProfileObject obj)
	{
		DbProfileObject other = new DbProfileObject(new ObjectIdentifier(obj.getId().getModelId(), -obj.getId().getObjectId()));
		other.setSystemType(obj.getSystemType());
		other.setEntityId(obj.getEntityId());
		other.setBusinessId(obj.getBusinessId());
		other.setName(obj.getName());
		MIRObject mirObj = cache.getMirObject(obj.getId());
		if(mirObj instanceof MIRModelObject)
		{
			if(!((MIRModelObject)mirObj).getPhysicalName().isEmpty())
			{
				other.setName(((MIRModelObject)mirObj).getPhysicalName());
			}
		}
		return other;
	}
	
    /**
     * Technical properties get positions 10, 20, 30 and so on. With three of them, business-only
     * properties start after 40: the first gets 41, then 42. A business property that matches an
     * earlier one sets position to the match's position, so the next new one follows it, for
     * example 21 after a match at 20. Properties match by attribute id, or else by equal non-null
     * system type with an equal value.
     */
    public Collection<DbProfileProperty> getProperties(ObjectDefinition objDef)
            throws MIRException
    {
    	ArrayList<DbProfileProperty> properties = new ArrayList<DbProfileProperty>();
    	DbProfileObject dbObj = dbObjs.get(objDef);
    	if(dbObj != null)
    	{
    		Map<AttributeIdentifier, DbProfileProperty> m = new TreeMap<AttributeIdentifier, DbProfileProperty>();
    		for(Map.Entry<ProfiledAttribute, DbProfileProperty> e : (getProperties(objDef, technicalProfile, false)).entrySet())
        	{
    			AttributeIdentifier id = e.getKey().getId();
    			DbProfileProperty property = e.getValue();
    			m.put(id, property);
    			property.setPosition((properties.size() + 1) * 10);
        		properties.add(property);
        	}
    		if(dbObj.isBusiness())
    		{
	    		int position = (properties.size() + 1) * 10;
	    		for(Map.Entry<ProfiledAttribute, DbProfileProperty> e : (getProperties(objDef, businessProfile, true)).entrySet())
	        	{
	    			AttributeIdentifier id = e.getKey().getId();
	    			DbProfileProperty property = e.getValue();
	    			DbProfileProperty other = m.get(id);
	    			if(other == null && property.getSystemType() != null)
	    			{
	    				other = getBySystemType(properties, property.getSystemType());
	    				// When the system types match but the values differ, the business property
	    				// loses its system type and is added separately, so getBySystemType still
	    				// finds only the technical one.
	    				if(other != null && !property.getVal().equals(other.getVal()))
	    				{
	    					property.setSystemType(null);
	    					other = null;
	    				}
	    			}
	    			if(other == null)
	    			{
	    				m.put(id, property);
	    				property.setPosition(++position);
	    				properties.add(property);
	    			}
	    			else
	    			{
	    				other.setBusinessId(property.getBusinessId());
	    				position = other.getPosition();
	    			}
	        	}
    		}
    		// Operation and type values are merged only for profiled objects, whereas lineage
    		// properties are merged for any object definition.
    		mergeSystemProperties(properties, getOperationProperties(objDef));
    		mergeSystemProperties(properties, getTypeProperties(objDef));
    	}
    	mergeSystemProperties(properties, getLineageProperties(objDef));
    	return properties;
	}
	
    /**
     * Returns the first property with that system type, skipping properties whose system type is
     * null.
     */
    private DbProfileProperty getBySystemType(Collection<DbProfileProperty> properties, int systemType)
    {
    	for(DbProfileProperty property : properties)
    	{
    		if(property.getSystemType() != null && property.getSystemType() == systemType)
    		{
    			return property;
    		}
    	}
    	return null;
    }
	
    /**
     * System values only fill gaps. A system type with no match is appended without a position, an
     * existing empty value is filled in, and a non-empty profile value is kept.
     */
    private void mergeSystemProperties(Collection<DbProfileProperty> properties, Collection<DbProfileProperty> systemProperties)
    {
		for(DbProfileProperty systemProperty : systemProperties)
		{
			DbProfileProperty profileProperty = getBySystemType(properties, systemProperty.getSystemType());
			if(profileProperty == null)
			{
				properties.add(systemProperty);
			}
			else if(profileProperty.getVal().isEmpty())
			{
				profileProperty.setVal(systemProperty.getVal());
			}
		}
    }
	
	private Map<ProfiledAttribute, DbProfileProperty> getProperties(ObjectDefinition objDef, RepositoryProfile profile, boolean business) throws MIRException
	{
		// The comparator decides both order and identity, so attributes it treats as equal
		// overwrite each other.
		Map<ProfiledAttribute, DbProfileProperty> properties = new TreeMap<ProfiledAttribute, DbProfileProperty>(new SimpleAttributeComparator());
		ProfiledAttribute[] attributes = profiler.get(objDef, profile.getProfileName());
		if(attributes != null)
		{
			for(ProfiledAttribute attribute : attributes)
			{
				DbProfileProperty property = new DbProfileProperty();
				// UDP attributes get system type 3; all others go through the attribute mapping
				// below.
				if(attribute.isUdp())
				{
					property.setSystemType(3);
				}
				else
				{
					property.setSystemType(getSystemType(objDef, attribute.getId(), attribute.getDisplayName()));
				}
				// The same looked-up id becomes the property id in the technical pass and the
				// business id in the business pass.
				if(!business)
				{
					property.setPropertyId(getPropertyId(objDef, attribute, profile));
				}
				else
				{
					property.setBusinessId(getPropertyId(objDef, attribute, profile));
				}
				property.setVal(attribute.getValue());
				properties.put(attribute, property);
			}
		}
		return properties;
	}
	
	/**
	 * The attribute name "Name" wins first with 1. Fixed attribute ids follow, for example id 66
	 * gives 5 and id 509 gives 15. Last come link-based rules keyed on association type and
	 * attribute type. Ids 206 and 496 get no system type for content type 106. The result is null
	 * when nothing matches.
	 */
	private Integer getSystemType(ObjectIdentifier objectId, AttributeIdentifier attributeId, String attributeName)
	{
		if(attributeName.equals("Name"))
		{
			return 1;
		}
		if(attributeId.getId() == 106 || attributeId.getId() == -2)
		{
			return 2;
		}
		if(attributeId.getId() == 206 || attributeId.getId() == 496)
		{
			return contentType == 106 ? null : 4;
		}
		if(attributeId.getId() == 394 || attributeId.getId() == 425 || attributeId.getId() == 488)
		{
			return 6;
		}
		if(attributeId.getId() == 66)
		{
			return 5;
		}
		if(attributeId.getId() == 65)
		{
			return 7;
		}
		if(attributeId.getId() == 359 || attributeId.getId() == 339)
		{
			return 9;
		}
		if(attributeId.getId() == 50 || attributeId.getId() == 67 || attributeId.getId() == 358)
		{
			return 8;
		}
		if(attributeId.getId() == 509)
		{
			return 15;
		}
		if(attributeId.getId() == 297)
		{
			return 16;
		}
		if(attributeId.getLink() != null)
		{
			if (attributeId.getLink().associationType() == 8) 
			{
		       if (attributeId.getType() == 5) 
		       {
		          return 8;
		       }
			}
			else if (attributeId.getLink().associationType() == 114) 
			{
			    if (attributeId.getType() == 56) 
			    {
			       return 11;
			    }
			    else if (attributeId.getType() == 166) 
			    {
			       return 12;
			    }
			    else if (attributeId.getType() == 167) 
			    {
			       return 13;
			    }
			    else if (attributeId.getType() == 165) 
			    {
			       return 24;
			    }
			}
			else if (attributeId.getLink().associationType() == 177) 
			{
			    if (attributeId.getType() == 98) 
			    {
			       return 17;
			    }
			}
		}
		return null;
	}
	
	/**
	 * For UDPs, it searches the model's scopes whose scope equals the object's element type for a
	 * property type whose full name equals the attribute name. It returns that property type's
	 * object id only if it was profiled. The break ends the search within one scope, but later
	 * scopes are still searched.
	 */
	private Integer getPropertyId(ObjectIdentifier objectId, ProfiledAttribute attribute, RepositoryProfile profile)
	{
		if(attribute.isUdp())
		{
			MIRObject mirObj = cache.getMirObject(objectId);
			for(MIRPropertyElementTypeScope typeScope : model.getPropertyElementTypeScopes())
			{
				if(typeScope.getScope() == mirObj.getElementType())
				{
					for(MIRPropertyType propertyType : typeScope.getPropertyTypes())
					{
						if(propertyType.getFullName().equals(attribute.getName()))
						{
							ObjectIdentifier udpId = cache.getObjectIdentifier(propertyType);
							if(dbObjs.containsKey(udpId))
							{
								return udpId.getObjectId();
							}
							break;
						}
					}
				}
			}
			return null;
		}
		// When MIRProfiler's profile-name check passes, the attribute type is used directly, with
		// -2 mapped to 174.
		if(MIRProfiler.isMetaIntegrationProfile(profile.getProfileName()))
		{
			short type = attribute.getId().getType();
			if(type == -2)
			{
				type = 174;
			}
			return (int)type;
		}
    	int propertyId = profile.getAttributeId(attribute.getDisplayName());
    	// A display name the profile does not know yields null and logs at most one warning per
    	// pass.
    	if(propertyId == -1)
    	{
    		if(!warned)
    		{
    			REPO.WRN_PROFILE_IDS.log(profile.getProfileName());
    			warned = true;
    		}
    		return null;
    	}
    	return propertyId;
	}
	
	/**
	 * Non-profiled objects get no links. With a shared profile, links from a business object to
	 * non-business targets lose their business id, and content targets also produce an external
	 * link. With distinct profiles, business links to contents become external links and the rest
	 * are appended after the technical links.
	 */
	public Collection<DbProfileLink> getLinks(ObjectDefinition objDef) throws MIRException
	{
		ArrayList<DbProfileLink> links = new ArrayList<DbProfileLink>();
    	DbProfileObject dbObj = dbObjs.get(objDef);
    	if(dbObj != null)
    	{
    		links.addAll(getLinks(objDef, technicalProfile, false));
    		if(dbObj.isBusiness())
    		{
    			if(technicalProfile == businessProfile)
    			{
    				for(DbProfileLink link : links)
    				{
    					if(!dbObjs.get(link.getDstId()).isBusiness())
    					{
    						if(isContentLink(link))
    						{
    							buildContentLink(objDef, link);
    						}
    						link.setBusinessId(null);
    					}
    				}
    			}
    			else
    			{
    				for(DbProfileLink link : getLinks(objDef, businessProfile, true))
    				{
    					if(isContentLink(link))
        				{
    						buildContentLink(objDef, link);
        				}
    					else
    					{
    						links.add(link);
    					}
    				}
    			}
    		}
    	}
    	return links;
	}
	
	/**
	 * Positions count from 0 in the comparator's order. A group entry expands into those members
	 * present in dbObjs, each tagged with the group's id.
	 */
	private Collection<DbProfileLink> getLinks(ObjectDefinition objDef, RepositoryProfile profile, boolean business) throws MIRException
	{
		int position = 0;
		ArrayList<DbProfileLink> links = new ArrayList<DbProfileLink>();
        for(Map.Entry<ProfiledObject, Set<ProfiledObject>> l : list(objDef, profile, business).entrySet())
        {
        	ProfiledObject profiledObject = l.getKey();
        	if(profiledObject.getObjectDefinition().getGroupName() != null)
        	{
        		for(ProfiledObject group : l.getValue())
        		{
        			if(dbObjs.containsKey(group.getObjectDefinition()))
        			{
	        			DbProfileLink link = buildLink(group, profile, business);
	        			link.setGroupId(profile.getGroupId(profiledObject.getObjectDefinition().getGroupName()));
	        			link.setPosition(position++);
	        			links.add(link);
        			}
        		}
        	}
        	else
        	{
        		DbProfileLink link = buildLink(profiledObject, profile, business);
        		// With a shared profile, an association group name overrides the business id that
        		// buildLink set.
        		if(technicalProfile == businessProfile 
        				&& profiledObject.getAssociationGroupName() != null && !profiledObject.getAssociationGroupName().isEmpty())
				{
        			link.setBusinessId(profile.getLinkId(profiledObject.getAssociationGroupName()));
				}
        		link.setPosition(position++);
        		links.add(link);
        	}
        }
		return links;
	}
	
	/**
	 * The link id comes from the link's association type when MIRProfiler's profile-name check
	 * passes. Otherwise the business pass uses the association group name, and the other cases use
	 * the display name; when neither applies it stays 0. The technical pass sets it as the link
	 * id. The business pass, or a shared profile, sets it as the business id.
	 */
	private DbProfileLink buildLink(ProfiledObject profiledObject, RepositoryProfile profile, boolean business)
	{
		DbProfileLink link = new DbProfileLink(profiledObject.getObjectDefinition());
		link.setSystemType(getSystemType(profiledObject, profile));
		int linkId = 0;
		if(MIRProfiler.isMetaIntegrationProfile(profile.getProfileName()))
		{
			linkId = profiledObject.getLinkId().associationType();
		}
		else if(business && profiledObject.getAssociationGroupName() != null
				&& !profiledObject.getAssociationGroupName().isEmpty())
		{
			linkId = profile.getLinkId(profiledObject.getAssociationGroupName());
		}
		else if(profiledObject.getAssociationDisplayName() != null && !profiledObject.getAssociationDisplayName().isEmpty())
		{
			linkId = profile.getLinkId(profiledObject.getAssociationDisplayName());
		}
		if(!business)
		{
			link.setLinkId(linkId);
		}
		if(business || (technicalProfile == businessProfile))
		{
			link.setBusinessId(linkId);
		}
		return link;
	}
	
	/**
	 * Returns 3 only for ProfileIds.TABLEAU__WORKBOOK, link id 367 and an entity name ending in
	 * "Worksheet"; otherwise link type 3 gives 1 and everything else gives 0.
	 */
	private int getSystemType(ProfiledObject profiledObj, RepositoryProfile profile)
	{
		if(profile.getProfileId() == ProfileIds.TABLEAU__WORKBOOK
				&& profiledObj.getLinkId() != null && profiledObj.getLinkId().getId() == 367
				&& profiledObj.getEntityName().endsWith("Worksheet"))
		{
			return 3;
		}
		if(profiledObj.getLinkType() == 3)
		{
			return 1;
		}
		return 0;
	}
	
	/**
	 * A link counts as a content link when its target is a MIRContent that is either business or
	 * has an entity that is not excluded.
	 */
	private boolean isContentLink(DbProfileLink link)
	{
		ObjectIdentifier objectId = link.getDstId();
		MIRObject obj = cache.getMirObject(objectId);
		if(obj instanceof MIRContent)
		{
			DbProfileObject dest = dbObjs.get(objectId);
			if(dest.isBusiness())
			{
				return true;
			}
			return !MIRProfiler.getProfileEntity(dest.getEntityId()).isExcluded();
		}
		return false;
	}
	
	/**
	 * Links accumulate under the source. The target is the model identifier stored in contents for
	 * the content, and the business id falls back to the link id when the link has none.
	 */
	private void buildContentLink(ObjectIdentifier source, DbProfileLink link)
	{
		ArrayList<DbProfileLink> links = externalLinks.get(source);
		if(links == null)
		{
			links = new ArrayList<DbProfileLink>();
			externalLinks.put(source, links);
		}
		DbProfileLink contentLink = new DbProfileLink(contents.get(link.getDstId()));
		contentLink.setGroupId(link.getGroupId());
		contentLink.setBusinessId(link.getBusinessId() != null ? link.getBusinessId() : link.getLinkId());
		contentLink.setPosition(link.getPosition());
		contentLink.setSystemType(link.getSystemType());
		links.add(contentLink);
	}
	
	/**
	 * Group entries map to the keys of a recursive listing of their members; other entries are
	 * kept only if their target was profiled. The business pass adds synthetic group entries from
	 * profile links. Link id 809 adds the object itself. Association type 809 adds every object
	 * reached through the path without its last association.
	 */
	private Map<ProfiledObject, Set<ProfiledObject>> list(ObjectDefinition objDef, RepositoryProfile profile, boolean business) throws MIRException
	{
		Map<ProfiledObject, Set<ProfiledObject>> links = new TreeMap<ProfiledObject, Set<ProfiledObject>>(new SimpleLinkComparator());
        Set<ProfiledObject> profiledObjs = profiler.list(objDef, profile.getProfileName());
        if (profiledObjs != null)
        {
        	for(ProfiledObject profiledObj : profiledObjs)
        	{
        		if(profiledObj.getObjectDefinition().getGroupName() != null)
        		{
        			links.put(profiledObj, list(profiledObj.getObjectDefinition(), profile, business).keySet());
        		}
        		else if(dbObjs.containsKey(profiledObj.getObjectDefinition()))
        		{
        			links.put(profiledObj, Collections.<ProfiledObject>emptySet());
        		}
        	}
        }
        if(business)
        {
        	ProfiledObject profiledObj = profiler.getObject(objDef, profile.getProfileName());
        	if(profiledObj != null)
        	{
        		MIRProfileLink[] profileLinks = profiler.getProfileEntity(profile.getProfileName(), profiledObj).getProfileLinks();
            	if(profileLinks != null)
            	{
            		for(MIRProfileLink profileLink : profileLinks)
            		{
            			LinkIdentifier linkId = profileLink.getLinkIdentifier();
            			if(linkId.getId() == 809)
            			{
            				ProfiledObject group = new ProfiledObject();
            				group.setLinkId(linkId);
            				group.setLinkType(profileLink.getType());
            				group.setProfilePosition(profileLink.getPosition());
            				group.setObjectDefinition(new ProfiledObjectDefinition(objDef));
            				links.put(group, Collections.<ProfiledObject>emptySet());
            			}
            			if(linkId.associationType() == 809)
            			{
            				LinkIdentifier inner = new LinkIdentifier();
            				// Drops the last association, for example a path of three associations
            				// is followed through its first two.
            				inner.setAssociations(Arrays.copyOfRange(linkId.getAssociations(), 0, linkId.getAssociations().length - 1));
            				LinkedObject[] objs = provider.list(profiledObj.getObjectDefinition(), 
            						new LinkIdentifier[]{inner}, null);
                        	if(objs != null)
                        	{
                        		for(LinkedObject obj : objs)
                        		{
                        			ProfiledObject group = new ProfiledObject();
                    				group.setLinkId(linkId);
                    				group.setLinkType(profileLink.getType());
                    				group.setProfilePosition(profileLink.getPosition());
                    				group.setObjectDefinition(new ProfiledObjectDefinition(obj.getObject()));
	                    			links.put(group, Collections.<ProfiledObject>emptySet());
                        		}
                        	}
            			}
            		}
            	}
        	}
        }
        return links;
	}
	
	/**
	 * Returns the live map, so later getLinks calls that build content links also change what
	 * callers already hold.
	 */
	public Map<ObjectIdentifier, ArrayList<DbProfileLink>> getExternalLinks()
	{
		return externalLinks;
	}
	
	/**
	 * Builds a property carrying only a system type and a value, with no ids or position.
	 */
	protected DbProfileProperty buildSystemProperty(int systemType, String val)
	{
		DbProfileProperty property = new DbProfileProperty();
		property.setSystemType(systemType);
		property.setVal(val);
		return property;
	}
	
	/**
	 * Features may get an expression property (system type 8). Foreign keys get a join condition
	 * of column object ids, for example "12=40 AND 13=41". Models get their origin source (system
	 * type 17), but only for content type 406.
	 */
	private Collection<DbProfileProperty> getOperationProperties(ObjectDefinition objectId)
	{
		ArrayList<DbProfileProperty> properties = new ArrayList<DbProfileProperty>();
		MIRObject obj = cache.getMirObject(objectId);
		if (obj instanceof MIRFeature)
		{
		  // add expression property only for 'business' operations
		  if (summarizer != null)
		  {
			  if(lineageObjs.containsKey(objectId) && dbObjs.containsKey(objectId) && dbObjs.get(objectId).isBusiness())
			  {
				  String val = null;
				  // A summarizer failure is swallowed, so it simply yields no expression property.
				  try
				  {
					  val = summarizer.buildSummaryExpression((MIRFeature)obj);
				  }
				  catch(MIRException ex)
				  {
				  }
				  if (val != null && !val.isEmpty())
				  {
					  properties.add(buildSystemProperty(8, val));
				  }
			  }
		  }
		}
		else if (obj instanceof MIRForeignKey)
		{
	    	StringBuilder sb = new StringBuilder();
	    	MIRForeignKey fk = (MIRForeignKey) obj;
	    	for(MIRAttribute fkColumn : fk.getAttributes())
	    	{
	    	    MIRAttribute keyColumn = MIRBridgeLib.findParentAttribute(fkColumn, fk);
	    	    // One column without a parent attribute discards the whole condition, so a partial
	    	    // join is never stored.
	    	    if (keyColumn == null)
	    	    {
			    	sb = new StringBuilder();
	    	    	break;
	    	    }
	    	    if (sb.length() > 0)
		    	{
	    	    	sb.append(" AND ");
	    	    }
	    	    sb.append(cache.getObjectIdentifier(fkColumn).getObjectId());
	    	    sb.append("=");
	    	    sb.append(cache.getObjectIdentifier(keyColumn).getObjectId());
	    	}
	    	if(sb.length() > 0)
	    	{
	    		properties.add(buildSystemProperty(8, sb.toString()));
	    	}
		}
		else if (obj instanceof MIRModel)
		{
			if(contentType == 406)
			{
        		properties.add(buildSystemProperty(17, 
        				((MIRModel)obj).getMetadataOrigin().getSource()));
			}
		}
		return properties;
	}
	
	/**
	 * Adds native type, length, scale and data type as system types 11, 12, 13 and 24 for a typed
	 * feature. A non-empty profile value with the same system type wins in mergeSystemProperties.
	 */
	private Collection<DbProfileProperty> getTypeProperties(ObjectDefinition objectId)
	{
		ArrayList<DbProfileProperty> properties = new ArrayList<DbProfileProperty>();
		MIRObject obj = cache.getMirObject(objectId);
		if (obj instanceof MIRFeature)
		{
			MIRType type = ((MIRFeature)obj).getType();
			if(type != null)
			{
		          properties.add(buildSystemProperty(11, type.getNativeDataType()));
		          properties.add(buildSystemProperty(12, String.valueOf(type.getLength())));
		          properties.add(buildSystemProperty(13, String.valueOf(type.getScale())));
		          properties.add(buildSystemProperty(24, String.valueOf(type.getDataType())));
			}
		}
		return properties;
	}
	
	public Collection<Link> getLineageLinks()
	{
		return lineageLinks;
	}
	
	/**
	 * True for aggregation destinations and for recorded link ids alike.
	 */
	public boolean isLineageObject(ObjectIdentifier objectId)
	{
		return lineageObjs.containsKey(objectId);
	}
	
	/**
	 * Builds a view of an object outside the profile: its MIR name, entity id 0 and its entity
	 * system type.
	 */
	public DbProfileObject getLineageObject(ObjectIdentifier objectId)
	{
		DbProfileObject obj = new DbProfileObject(objectId);
		MIRObject mirObj = cache.getMirObject(objectId);
		obj.setName(mirObj.getName());
    	obj.setEntityId(0);
    	obj.setSystemType(getSystemType(cache.getObjectDefinition(mirObj)));
		return obj;
	}
	
	/**
	 * Returns 0 when the cache has no object for the identifier.
	 */
	public int getLineageFlags(ObjectIdentifier objectId)
	{
		MIRObject mirObj = cache.getMirObject(objectId);
		if(mirObj != null)
		{
			return LineageNodeFlags.computeFlags(mirObj);
		}
		return 0;
	}
	
	/**
	 * Collects every metaclass attribute that has a system type and a non-empty value. It then
	 * adds type-specific values: the mapped model id for contents, connection usage for store
	 * contents, the database operation id for feature maps and related object ids for operations.
	 */
	private Collection<DbProfileProperty> getLineageProperties(ObjectIdentifier objectId)
	{
		ArrayList<DbProfileProperty> properties = new ArrayList<DbProfileProperty>();
		MIRObject obj = cache.getMirObject(objectId);
		for(MIRMetaAttribute attribute : obj.getMetaClass().getAttributes())
		{
			String value = attribute.getString(obj, false);
			Integer systemType = getSystemType(objectId, 
					new AttributeIdentifier(attribute.getID()), attribute.getName());
			if(systemType != null && !value.isEmpty())
			{
				properties.add(buildSystemProperty(systemType, value));
			}
		}
		if(obj instanceof MIRContent)
		{
			if(contents.containsKey(objectId))
			{
				properties.add(buildSystemProperty(6, 
						String.valueOf(contents.get(objectId).getModelId())));
			}
			if(obj instanceof MIRStoreContent)
			{
				MIRStoreContent content = (MIRStoreContent)obj;
				if(content.getConnectionOfDirectoryStructureModel() != null)
				{
					properties.add(buildSystemProperty(10, 
							String.valueOf(getConnectionUsage(content))));
				}
			}
		}
		else if(obj instanceof MIRFeatureMap)
		{
			MIROperation operation = ((MIRFeatureMap)obj).getClassifierMap().getDatabaseOperation();
			if(operation != null)
			{
				properties.add(buildSystemProperty(6,
						String.valueOf(cache.getObjectIdentifier(operation).getObjectId())));
			}
		}
		else if(obj instanceof MIROperation)
		{
			String operationIds = getOperationIds((MIROperation)obj);
			if(!operationIds.isEmpty())
			{
				properties.add(buildSystemProperty(8, operationIds));
			}
		}
		// The classifier test comes first, so an object that is both a classifier and a feature
		// gets only the single classifier entry.
		if(getTechnicalProfileId() == ProfileIds.META_INTEGRATION__PHYSICAL_DATA_MODEL)
		{
			// empty placeholder system properties for physical data models
			if(obj instanceof MIRClassifier)
			{
				properties.add(buildSystemProperty(20, ""));
			}
			else if(obj instanceof MIRFeature)
			{
				properties.add(buildSystemProperty(20, ""));
				properties.add(buildSystemProperty(21, ""));
			}
		}
		return properties;
	}
	
	/**
	 * An "Operation Id" UDP value, when fetchPropertyType returns a property type, replaces the
	 * computed ids. Otherwise the result joins the ids of classifier maps, feature maps and the
	 * source, destination and control features, each with its aggregation chain. It is built from
	 * a HashSet, so the order is not defined.
	 */
	private String getOperationIds(MIROperation operation)
	{
		MIRPropertyType propertyType = MIRUdpLib.fetchPropertyType(operation.getRootModel(), operation.getElementType(), 
				"Operation Id", (byte) 0, "ALL", "", "SQL_VARCHAR", false);
		if(propertyType != null)
		{
			return MIRUdpLib.getPropertyValueValue(propertyType, operation);
		}
		Set<Integer> objectIds = new HashSet<Integer>();
		for(MIRClassifierMap map : operation.getClassifierMaps())
		{
			objectIds.add(cache.getObjectIdentifier(map).getObjectId());
			for(MIRFeatureMap fMap : map.getFeatureMaps())
			{
				objectIds.add(cache.getObjectIdentifier(fMap).getObjectId());
				objectIds.addAll(getObjectIds(fMap.getDestinationFeature()));
				for(MIRFeature f : fMap.getSourceFeatures())
				{
					objectIds.addAll(getObjectIds(f));
				}
				for(MIRFeature f : fMap.getControlFeatures())
				{
					objectIds.addAll(getObjectIds(f));
				}
			}
		}
		return StringUtil.join(objectIds);
	}
	
	/**
	 * Starts at the object's identifier and follows lineageObjs entries, collecting each object id
	 * until an identifier has no entry.
	 */
	private Collection<Integer> getObjectIds(MIRObject obj)
	{
		Set<Integer> objectIds = new HashSet<Integer>();
		for(ObjectIdentifier objectId = cache.getObjectIdentifier(obj); objectId != null; objectId = lineageObjs.get(objectId))
		{
			objectIds.add(objectId.getObjectId());
		}
		return objectIds;
	}
	
	/**
	 * Returns 0 with no connections, the shared usage when all connections agree, and 2 when they
	 * differ; for example usages 1 and 1 give 1, while 0 and 1 give 2.
	 */
	private byte getConnectionUsage(MIRStoreContent content)
	{
		if(content.getSupplierOfConnectionCount() > 0)
		{
			byte usage = content.getSupplierOfConnections().first().getUsage();
			for(MIRConnection connection : content.getSupplierOfConnections())
			{
				if(connection.getUsage() != usage)
				{
					return 2;
				}
			}
			return usage;
		}
		return 0;
	}
	
	/**
	 * The entity must be searchable. It then needs a system type or a non-empty name; failing
	 * that, a property of system type 2 or 7 with a non-empty value makes it searchable.
	 */
	public boolean isSearchableObject(DbProfileObject obj, Collection<DbProfileProperty> dbProperties)
	{
		boolean searchable = false;
		if(RepositoryProfiles.canSearch(obj.getEntityId()))
		{
			searchable = obj.getSystemType() != null || !obj.getName().isEmpty();
			if(!searchable)
			{
				for(int systemType : new int[]{2, 7})
				{
					DbProfileProperty dbProperty = getBySystemType(dbProperties, systemType);
					if(dbProperty != null && !dbProperty.getVal().isEmpty())
					{
						return true;
					}
				}
			}
		}
		return searchable;
	}
}
