package MITI.server.services.repository.impl;
import MITI.messages.MIRRepositoryImpl.REPO;
import MITI.sdk.MIRMetaLink;
import MITI.server.services.Services;
import MITI.server.services.common.AuthenticationException;
import MITI.server.services.common.AuthorizationException;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.mir.AttributeIdentifier;
import MITI.server.services.common.mir.AttributeValue;
import MITI.server.services.common.mir.LinkedObject;
import MITI.server.services.common.mir.ObjectDefinition;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.ContextInfo;
import MITI.server.services.repository.DeleteDependenciesException;
import MITI.server.services.repository.Dependency;
import MITI.server.services.repository.ExternalServer;
import MITI.server.services.repository.ModelInfo;
import MITI.server.services.repository.Repository;
import MITI.server.services.repository.RepositoryInternal;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.statement.Exists;
import MITI.server.services.repository.impl.database.statement.GetObjectType;
import MITI.server.services.repository.impl.database.statement.mir.Get;
import MITI.server.services.repository.impl.database.statement.mir.ListObjs;
import MITI.server.services.repository.impl.database.statement.repository.GetEditableVersion;
import MITI.server.services.repository.impl.database.statement.repository.GetPreviousVersion;
import MITI.server.services.repository.impl.database.statement.repository.GetPublishedOrLatestVersion;
import MITI.server.services.repository.impl.database.statement.repository.ListDependencies;
import MITI.server.services.repository.impl.database.statement.repository.ListFolderContents;
import MITI.server.services.repository.impl.tag.global.LabelCache;
import MITI.server.services.repository.impl.tag.global.SemanticTypeCache;
import MITI.server.services.repository.impl.tag.user.ApprovalCache;
import MITI.server.services.repository.impl.tag.user.CollectionCache;
import MITI.server.services.repository.impl.tag.user.CommentCache;
import MITI.server.services.repository.impl.tag.user.DashboardCache;
import MITI.server.services.repository.impl.tag.user.WorksheetCache;
import MITI.util.database.MIRDataSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.TreeMap;
import java.util.TreeSet;

public class RepositoryImpl extends RepositoryInternal
{
	private RepositoryDataSource ds = null;
	private Services services = null;

	private ModelCache modelCache = null;
	private ApprovalCache approvalCache = null;
	private CommentCache commentCache = null;
	private CustomAttributeCache caCache = null;
	private LabelCache labelCache = null;
	private WorksheetCache worksheetCache = null;
	private DashboardCache dashboardCache = null;
	private SemanticTypeCache semanticTypeCache = null;
	private CollectionCache collectionCache = null;
	private ExternalViewerCache viewerCache = null;
	
	public RepositoryImpl(SessionHandle handle, Services services, MIRDataSource ds)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		super();
		
		this.ds = new RepositoryDataSource(ds);
		this.services = services;

		this.modelCache = new ModelCache(handle, this.ds);
		this.approvalCache = new ApprovalCache(this.ds);
		this.commentCache = new CommentCache(this.ds);
		// CustomAttributeCache takes modelCache, so modelCache has to be built first.
		this.caCache = new CustomAttributeCache(this.ds, this.modelCache);
		this.labelCache = new LabelCache(this.ds);
		this.worksheetCache = new WorksheetCache(this.ds);
		this.dashboardCache = new DashboardCache(this.ds);
		this.semanticTypeCache = new SemanticTypeCache(this.ds);
		this.collectionCache = new CollectionCache(this.ds);

		// This runs after every cache is built and before ExternalViewerCache, which is built from
		// caCache. Keep the viewer cache construction after this call.
		createSystemCustomAttribute(handle, "system.weburl", 308);
		this.viewerCache = new ExternalViewerCache(this.ds, this.caCache);
	}
	
	public Collection<ExternalServer> listServers(SessionHandle handle)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		ArrayList<ExternalServer> output = new ArrayList<ExternalServer>();
		// Only the attribute types listed here are loaded. Any attribute read in the loop below
		// must appear in this array.
		Entity[] entities = this.listMirEntities(handle, Repository.ROOT, new int[]{179},
			new AttributeType[]{
				new AttributeType(65),
				new AttributeType(512),
				new AttributeType(286),
				new AttributeType(510),
				new AttributeType(511),
				new AttributeType(513),
				new AttributeType(514)});
		for(Entity entity : entities)
		{
			// The server type is read as an int from attribute 512, which saveServer writes with
			// String.valueOf.
			ExternalServerImpl server = new ExternalServerImpl(entity.getId(),
				entity.getIntValue(new AttributeType(512)));
			server.setName(entity.getName());
			server.setDescription(entity.getStringValue(new AttributeType(65)));
			server.setUrl(entity.getStringValue(new AttributeType(286)));
			server.setUserName(entity.getStringValue(new AttributeType(510)));
			server.setPassword(entity.getStringValue(new AttributeType(511)));
			server.setDefault(entity.getBooleanValue(new AttributeType(513)));
			server.setConfiguration(entity.getStringValue(new AttributeType(514)));
			output.add(server);
		}			
		return output;
	}
	
	public void saveServer(SessionHandle handle, ExternalServer server)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		// The password passes through ExternalServerImpl.encode before it is stored. Numbers and
		// booleans are stored as their String.valueOf text.
		this.setSystem(handle, server.getId(), new AttributeValue[]{
				new AttributeValue((short) 174, server.getName()),
				new AttributeValue((short) 65, server.getDescription()),
				new AttributeValue((short) 512, String.valueOf(server.getServerType())),
				new AttributeValue((short) 286, server.getUrl()),
				new AttributeValue((short) 510, server.getUserName()),
				new AttributeValue((short) 511, ExternalServerImpl.encode(server.getPassword())),
				new AttributeValue((short) 513, String.valueOf(server.isDefault())),
				new AttributeValue((short) 514, server.getConfiguration())});
	}
	
	/**
	 * The read check is made before listing. Returns null unless exactly one definition comes
	 * back.
	 */
	public ObjectDefinition singleList(SessionHandle handle, ObjectIdentifier o, short[] extraRelationTypes, AttributeIdentifier[] extraAttributes)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		checkReadObject(handle, o);
		ObjectDefinition[] odo = this.list(handle, new ObjectIdentifier[] { o }, extraRelationTypes, extraAttributes);
		if(odo != null && odo.length == 1)
		{
			return odo[0];
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Returns the first object linked by the given relation type. Returns null when the object is
	 * missing or has no links left after unviewable ones are removed.
	 */
	public ObjectDefinition getUnaryLink(SessionHandle handle, ObjectIdentifier oid, short linkType, AttributeIdentifier[] extraAttributes)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		ObjectDefinition odo = this.singleList(handle, oid, new short[]{linkType}, extraAttributes);
		if(odo != null && odo.getLinks() != null && odo.getLinks().length > 0)
		{
			return odo.getLinks()[0].getObject();
		}
		return null;
	}
	
	private ObjectDefinition[] list(SessionHandle handle, ObjectIdentifier[] oids, short[] extraRelationTypes, AttributeIdentifier[] extraAttributes)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		checkReadObjects(handle, oids);
		ListObjs list = new ListObjs(oids, extraRelationTypes, extraAttributes);
		ds.executeStatement(list);
		ObjectDefinition[] odo = list.getResults();
		// A null result is passed on as null, and link filtering is skipped.
		if(odo == null)
		{
			return null;
		}
		else
		{
			return this.filterReadOnlyObjects(handle, odo);
		}
	}

	/**
	 * Each requested id becomes a model id. An id in the ROOT model contributes its object id; any
	 * other id contributes its own model id. For example, (ROOT, 42) and (17, 5) give {42, 17}.
	 * Null ids and model id -6 are skipped without a read check.
	 */
	public Collection<ObjectIdentifier> listConfigurations(SessionHandle handle, ObjectIdentifier... modelIds)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		TreeSet<Integer> models = new TreeSet<Integer>();
		for(ObjectIdentifier modelId : modelIds)
		{
			if(modelId != null && modelId.getModelId() != -6)
			{
				checkReadObject(handle, modelId);
				models.add(modelId.getModelId() == ROOT.getModelId() ? modelId.getObjectId() : modelId.getModelId());
			}
		}
		ArrayList<ObjectIdentifier> result = new ArrayList<ObjectIdentifier>();
		// A cached model of type 302 matches when its model and stitching ids, plus those of its
		// direct sub-models, cover every requested id. Sub-models are followed one level only.
		// With no usable input ids the set is empty, so every viewable type 302 model matches.
		for(ContextModelInfo cmi : this.modelCache.list())
		{
			if(cmi.getType() == 302)
			{
				if(this.services.getAuthorization().canViewObject(handle, cmi))
				{
					TreeSet<Integer> contextModels = new TreeSet<Integer>();
					contextModels.addAll(cmi.getModelIds());
					contextModels.addAll(cmi.getStitchingIds());
					for(int v : cmi.getModelIds())
					{
						ContextModelInfo sub = this.modelCache.getModel(new ObjectIdentifier(ROOT.getModelId(), v));
						if(sub != null)
						{
							contextModels.addAll(sub.getModelIds());
							contextModels.addAll(sub.getStitchingIds());
						}
					}
					if(contextModels.containsAll(models))
					{
						// The version id is returned, not the cached model itself.
						result.add(this.getVersionId(handle, cmi));		
					}
				}
			}
		}
		return result;
	}
	
	public Collection<ObjectIdentifier> listFolderContents(SessionHandle handle, ObjectIdentifier folder)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		checkReadObject(handle, folder);
		ListFolderContents list = new ListFolderContents(folder);
		ds.executeStatement(list);
		return list.getResults();
	}
	
	public Collection<Dependency> listDependencies(SessionHandle handle, ObjectIdentifier ... ids)
		throws AuthenticationException, AuthorizationException, DeleteDependenciesException, ServiceException
	{
		checkReadObjects(handle, ids);
		boolean direct = true;
		ArrayList<ObjectIdentifier> searchids = new ArrayList<ObjectIdentifier>();
		searchids.addAll(Arrays.asList(ids));
		// Only a single non-ROOT id that is a cached model widens the search. Its repo content id
		// is added and the search stops being direct. With several ids the search is always direct
		// on exactly those ids.
		if(ids.length == 1 && !ROOT.equals(ids[0]))
		{
			ContextModelInfo model = modelCache.getModel(ids[0]);
			if(model != null)
			{
				direct = false;
				searchids.add(model.getRepoContentId());
			}
		}
		Collection<Dependency> deps = listDependencies(handle, searchids, direct, true, true, false);
		return deps;
	}
	
	public Collection<Dependency> listDeleteDependencies(SessionHandle handle, ObjectIdentifier ... ids)
		throws AuthenticationException, AuthorizationException, DeleteDependenciesException, ServiceException
	{
		checkReadObjects(handle, ids);
		// Delete checks search only the given ids directly, include mappings but not links, and
		// set the delete-check flag.
		Collection<Dependency> deps = listDependencies(handle, Arrays.asList(ids), true, false, true, true);
		return deps;
	}

	/**
	 * Each dependency end that is a cached model with repo content is rewritten. The original
	 * entity moves to the version slot and the content slot gets a bare Entity holding the repo
	 * content id. All ids are then resolved in a single getMirEntities call.
	 */
	private Collection<Dependency> listDependencies(SessionHandle handle, Collection<ObjectIdentifier> ids, boolean direct,
		boolean includeLinks, boolean includeMapping, boolean deleteCheck)
		throws AuthenticationException, AuthorizationException, DeleteDependenciesException, ServiceException
	{
		ArrayList<Dependency> out = new ArrayList<Dependency>();
		ListDependencies list = new ListDependencies(ids, direct, includeLinks, includeMapping, deleteCheck);
		ds.executeStatement(list);

		Collection<Dependency> deps = list.getResults();
		if(!deps.isEmpty())
		{
			// The map is keyed by ObjectIdentifier in a TreeMap, so identifiers must compare
			// consistently. Null values mark ids not yet resolved.
			TreeMap<ObjectIdentifier, Entity> entityCache = new TreeMap<ObjectIdentifier, Entity>();
			for(Dependency dep : deps)
			{
				ContextModelInfo sc = this.modelCache.getModel(dep.getSrcContent().getId());
				if(sc != null && sc.getRepoContentId() != null)
				{
					// The original id is kept as a key so the version end can be resolved too.
					entityCache.put(dep.getSrcContent().getId(), null);
					dep.setSrcVersion(dep.getSrcContent());
					dep.setSrcContent(new Entity());
					dep.getSrcContent().setId(sc.getRepoContentId());
				}
				entityCache.put(dep.getSrcContent().getId(), null);
				ContextModelInfo dc = this.modelCache.getModel(dep.getDstContent().getId());
				if(dc != null && dc.getRepoContentId() != null)
				{
					entityCache.put(dep.getDstContent().getId(), null);
					dep.setDstVersion(dep.getDstContent());
					dep.setDstContent(new Entity());
					dep.getDstContent().setId(dc.getRepoContentId());
				}
				entityCache.put(dep.getDstContent().getId(), null);
			}

			Entity[] entities = getMirEntities(handle, entityCache.keySet().toArray(new ObjectIdentifier[entityCache.size()]),
				new AttributeType[]{
					new AttributeType(207)
				});
			for(Entity entity : entities)
			{
				entityCache.put(entity.getId(), entity);
			}
			
			for(Dependency dep : deps)
			{
				Entity ei = entityCache.get(dep.getSrcContent().getId());
				if(ei != null)
				{
					dep.setSrcContent(ei);
				}
				if(dep.getSrcVersion() != null)
				{
					ei = entityCache.get(dep.getSrcVersion().getId());
					if(ei != null)
					{
						dep.setSrcVersion(ei);
					}
				}
				ei = entityCache.get(dep.getDstContent().getId());
				if(ei != null)
				{
					dep.setDstContent(ei);
				}
				if(dep.getDstVersion() != null)
				{
					ei = entityCache.get(dep.getDstVersion().getId());
					if(ei != null)
					{
						dep.setDstVersion(ei);
					}
				}
				// A dependency is kept only if both content ends came back from getMirEntities. A
				// version end that did not resolve stays as the placeholder entity.
				if(entityCache.get(dep.getSrcContent().getId()) != null && entityCache.get(dep.getDstContent().getId()) != null)
				{
					out.add(dep);
				}
			}
		}
		return out;
	}
	
	/**
	 * Links to objects the caller cannot view are removed from the given definitions in place.
	 * When every distinct linked object is viewable, the array is returned untouched. A definition
	 * left with no links gets null, not an empty array.
	 */
	private ObjectDefinition[] filterReadOnlyObjects(SessionHandle handle, ObjectDefinition[] odo)
		throws AuthenticationException, AuthorizationException
	{
		Collection<ObjectIdentifier> objids = new TreeSet<ObjectIdentifier>();
		for(ObjectDefinition obj : odo)
		{
			if(obj.getLinks() != null)
			{
				for(LinkedObject link : obj.getLinks())
				{
					objids.add(link.getObject());
				}
			}
		}
		// The set removes duplicates, so this counts distinct linked objects. The size comparison
		// after filtering relies on that.
		int linkcounter = objids.size();
		if(linkcounter == 0)
		{
			return odo;
		}
		else
		{
			objids = this.filterViewableObjects(handle, objids);
			if(objids.size() == linkcounter)
			{
				return odo;
			}
			else
			{
				for(ObjectDefinition obj : odo)
				{
					if(obj.getLinks() != null)
					{
						ArrayList<LinkedObject> links = new ArrayList<LinkedObject>();
						for(LinkedObject link : obj.getLinks())
						{
							if(objids.contains(link.getObject()))
							{
								links.add(link);
							}
						}
						if(links.size() == 0)
						{
							obj.setLinks(null);
						}
						else
						{
							obj.setLinks(links.toArray(new LinkedObject[links.size()]));
						}
					}
				}
				return odo;
			}
		}
	}

	/**
	 * Labels are fetched only when no extensions are requested.
	 */
	private ObjectDefinition singleGet(SessionHandle handle, ObjectIdentifier o, short[] extensions)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		checkReadObject(handle, o);
		ObjectDefinition[] odo = this.get(handle, new ObjectIdentifier[] { o }, extensions, extensions == null);
		if(odo != null && odo.length == 1)
		{
			return odo[0];
		}
		else
		{
			return null;
		}
	}

	private ObjectDefinition[] get(SessionHandle handle, ObjectIdentifier[] oids, short[] extensions, boolean getLabels)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		checkReadObjects(handle, oids);
		Get get = new Get(oids, extensions, getLabels);
		ds.executeStatement(get);
		return get.getResults();
	}
	
	/**
	 * A type already on an ObjectDefinition is used unless it is -1 or 0. Otherwise the type is
	 * looked up, and a lookup result of -1 raises a ServiceException naming the object.
	 */
	private short getObjectType(ObjectIdentifier object)
	throws ServiceException
	{
		if(object instanceof ObjectDefinition)
		{
			short type = ((ObjectDefinition)object).getObjectType();
			if(type != -1 && type != 0)
			{
				return type;
			}
		}
		GetObjectType stmt = new GetObjectType(object);
		ds.executeStatement(stmt);
		short vent = stmt.getResult();
		if(vent == -1)
		{
			throw new ServiceException(REPO.ERR_INVALID_OBJECT.getMessage(new Object[]{object.toString()}));
		}
		return vent;
	}
	
	public boolean exists(ObjectIdentifier id)
	throws ServiceException
	{
		Exists exists = new Exists(id);
		ds.executeStatement(exists);
		return exists.getResult();
	}

	public Collection<ObjectIdentifier> listVersions(SessionHandle handle, ObjectIdentifier repoid)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		checkReadObject(handle, repoid);
		return this.modelCache.listVersions(repoid);
	}
	
	/**
	 * The repo content id is returned directly when it is the root content or the context already
	 * holds the searched model. Otherwise the content is resolved inside the version the context
	 * uses.
	 */
	public ObjectIdentifier getContextContentId(SessionHandle handle, ObjectIdentifier contextid, ObjectIdentifier searchid)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		ContextModelInfo context = this.modelCache.getModel(contextid);
		ContextModelInfo search = this.modelCache.getModel(searchid);
		if(search.getRepoContentId().equals(search.getRootContentId()) || context.getModelIds().contains(search.getModelId()))
		{
			return search.getRepoContentId();
		}
		else
		{
			ObjectIdentifier vid = getContextVersionId(handle, contextid, searchid);
			if(vid != null)
			{
				return this.getInternalContentId(handle, this.getVersionId(handle, searchid), vid);
			}
			else
			{
				return search.getRepoContentId();
			}
		}
	}

	/**
	 * Only the first context entry whose model id matches is used. Its parent becomes the version,
	 * except when the context is of type 302 and the parent is the context itself. Without a
	 * usable parent the searched id is used.
	 */
	public ObjectIdentifier getContextVersionId(SessionHandle handle, ObjectIdentifier contextid, ObjectIdentifier searchid)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		ModelInfo prt = this.getModelInfo(handle, contextid);
		ContextInfo[] ctx = this.getContextInfo(handle, contextid, true);
		ModelInfo pt = null;
		for(ContextInfo cfc : ctx)
		{
			if(cfc.getModelId() == searchid.getModelId()) 
			{
				if(!(prt.getType() == 302 && prt.equals(cfc.getParentId()))) //Exception to this rule is configurations, but only their children
				{
					pt = cfc.getParentId();
				}
				break;
			}
		}
		return getVersionId(handle, pt != null ? pt : searchid);
	}
	
	public ObjectIdentifier getContentId(SessionHandle handle, ObjectIdentifier repository)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		checkReadObject(handle, repository);
		ContextModelInfo model = this.modelCache.getModel(repository);
		if(model != null)
		{
			return model.getRepoContentId();
		}
		else
		{
			return null;
		}
	}
	
	public ObjectIdentifier getRootContentId(SessionHandle handle, ObjectIdentifier version)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		checkReadObject(handle, version);
		ContextModelInfo model = this.modelCache.getModel(version);
		if(model != null)
		{
			return model.getRootContentId();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * The version id is the cached model's model id inside the ROOT model. Returns null when the
	 * id is not a cached model.
	 */
	public ObjectIdentifier getVersionId(SessionHandle handle, ObjectIdentifier repository)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		checkReadObject(handle, repository);
		ContextModelInfo model = this.modelCache.getModel(repository);
		if(model != null)
		{
			return new ObjectIdentifier(ROOT.getModelId(), model.getModelId());
		}
		else
		{
			return null;
		}
	}

	public ObjectIdentifier getRootModelId(SessionHandle handle, ObjectIdentifier id)
	throws AuthenticationException, AuthorizationException, ServiceException
	{
		checkReadObject(handle, id);
		ContextModelInfo model = this.modelCache.getModel(id);
		if(model != null)
		{
			return new ObjectIdentifier(model);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * No read check is made here. An object inside a model maps to its repository-level id, (ROOT,
	 * model id). For example, (17, 5) gives (ROOT, 17). Ids already in ROOT are returned
	 * unchanged.
	 */
	public ObjectIdentifier getRepoObjectId(SessionHandle handle, ObjectIdentifier id)
	throws AuthenticationException, AuthorizationException,	ServiceException
	{
		if(id.getModelId() != ROOT.getModelId())
		{
			return new ObjectIdentifier(ROOT.getModelId(), id.getModelId());
		}
		else
		{
			return id;
		}
	}

	public ObjectIdentifier getEditableVersion(SessionHandle handle, ObjectIdentifier repositoryId)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		checkReadObject(handle, repositoryId);
		GetEditableVersion geav = new GetEditableVersion(repositoryId);
		ds.executeStatement(geav);
		return geav.getResult();
	}
	
	/**
	 * Links the model's repo content to this version with association 811. Does nothing when the
	 * version is not a cached model.
	 */
	public void setDefaultVersion(SessionHandle handle, ObjectIdentifier versionId)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		ContextModelInfo model = this.modelCache.getModel(versionId);
		if(model != null)
		{
			linkInternal(handle, new ObjectDefinition(model.getRepoContentId(), (short) 159),
				new ObjectDefinition(versionId, (short) 31), MIRMetaLink.getByAssociationType((short) 811));
		}
	}

	/**
	 * Removes the link made by setDefaultVersion. Does nothing when the version is not a cached
	 * model.
	 */
	public void unsetDefaultVersion(SessionHandle handle, ObjectIdentifier versionId)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		ContextModelInfo model = this.modelCache.getModel(versionId);
		if(model != null)
		{
			unlinkInternal(handle, new ObjectDefinition(model.getRepoContentId(), (short) 159),
				new ObjectDefinition(versionId, (short) 31), MIRMetaLink.getByAssociationType((short) 811));
		}
	}

	public ObjectIdentifier getLatestVersion(SessionHandle handle, ObjectIdentifier repositoryId)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		checkReadObject(handle, repositoryId);
		// true asks for the latest version; getDefaultVersion passes false.
		GetPublishedOrLatestVersion geav = new GetPublishedOrLatestVersion(repositoryId, true);
		ds.executeStatement(geav);
		return geav.getResult();
	}

	public ObjectIdentifier getDefaultVersion(SessionHandle handle, ObjectIdentifier repositoryId)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		checkReadObject(handle, repositoryId);
		GetPublishedOrLatestVersion geav = new GetPublishedOrLatestVersion(repositoryId, false);
		ds.executeStatement(geav);
		return geav.getResult();
	}
	
	/**
	 * The default version is preferred. The latest version is used only when no default is found,
	 * and both calls make their own read check.
	 */
	public ObjectIdentifier getDefaultOrLatestVersion(SessionHandle handle, ObjectIdentifier repositoryId)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		ObjectIdentifier mv = getDefaultVersion(handle, repositoryId);
		if(mv == null)
		{
			mv = getLatestVersion(handle, repositoryId);
		}
		return mv;
	}

	public ObjectIdentifier getPreviousVersion(SessionHandle handle, ObjectIdentifier repositoryId, ObjectIdentifier endVersionId)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		checkReadObject(handle, repositoryId);
		GetPreviousVersion gpv = new GetPreviousVersion(repositoryId, endVersionId);
		ds.executeStatement(gpv);
		return gpv.getResult();
	}
	
	/**
	 * Returns null when the object has no content model id.
	 */
	public ObjectIdentifier getRepresentedVersion(SessionHandle handle, ObjectIdentifier objectId)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		ObjectIdentifier contentId = getContentModelId(handle, objectId);
		if(contentId != null)
		{
			return getVersionId(handle, contentId);
		}
		return null;
	}

}
