/*
 * Keeps an in-memory index of model info records read from the database, keyed by model id, plus,
 * for each repository content, the ids of its versions. The constructor starts a background thread
 * that loads every record, so the cache can be empty for a short time after construction.
 * Additions write to the database and then fetch the record back, so the cached entry is always
 * the instance the database returned. All access to both maps locks on models; per-record counter
 * updates lock on the record itself.
 */
package MITI.server.services.repository.impl;

import MITI.messages.MIR.MIRSDK;
import MITI.sdk.MIRConnection;
import MITI.sdk.MIRContent;
import MITI.sdk.MIRObject;
import MITI.sdk.mix.checksum.FileChecksum;
import MITI.sdk.mix.checksum.MixChecksum;
import MITI.server.services.common.AuthenticationException;
import MITI.server.services.common.AuthorizationException;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.ModelInfo;
import MITI.server.services.repository.Repository;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.statement.SaveModel;
import MITI.server.services.repository.impl.database.statement.repository.AddModelInfo;
import MITI.server.services.repository.impl.database.statement.repository.ListModelInfos;
import MITI.server.services.repository.impl.database.statement.repository.UpdateModelInfoCounter;
import MITI.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class ModelCache
{
	private RepositoryDataSource ds = null;

	// key: object id of the repository content => value: model ids of its versions
	private TreeMap<Integer, TreeSet<Integer>> contents = null;

	// key: modelId (for local contexts, objectId of context) => value: modelInfo
	private TreeMap<Integer, ContextModelInfo> models = null;
	
	/**
	 * Returns before loading ends; the thread runs with the system session and clears it in
	 * finally, and a failed load is only logged.
	 */
	public ModelCache(final SessionHandle systemSession, RepositoryDataSource ds) throws AuthenticationException, AuthorizationException
	{
		this.ds = ds;
		contents = new TreeMap<Integer, TreeSet<Integer>>();
		models = new TreeMap<Integer, ContextModelInfo>();

		new Thread()
		{
			public void run()
			{
				SessionHandle.setUserSession(systemSession);
				try
				{
					// The lock is held for the whole fetch, so once the thread has taken it, other
					// methods that lock models wait until the first load is done.
					synchronized (models)
					{
						fetchModelInfos(null);
					}
				}
				catch (ServiceException e)
				{
					MIRSDK.EXCEPTION.log(e, new Object[]{e.getMessage()});
				}
				finally
				{
					SessionHandle.clear();
				}
			}
		}.start();
	}

	/**
	 * Version ids come out highest first because of the reverse-ordered set, each paired with
	 * ROOT's model id; an unknown content gives an empty collection.
	 */
	protected Collection<ObjectIdentifier> listVersions(ObjectIdentifier modelId)
	{
		Collection<ObjectIdentifier> versions = new ArrayList<ObjectIdentifier>();
		
		synchronized (models)
		{
			TreeSet<Integer> ids = contents.get(modelId.getObjectId());
			if (ids != null)
			{
				for (Integer id : ids)
				{
					versions.add(new ObjectIdentifier(Repository.ROOT.getModelId(), id));
				}
			}
		}
		
		return versions;
	}

	protected Collection<ContextModelInfo> list()
	{
		Collection<ContextModelInfo> l = new ArrayList<ContextModelInfo>();
		synchronized (models)
		{
			l.addAll(models.values());
		}
		return l;
	}

	/**
	 * For content entries the referenced model id is added only if that model is saved; connection
	 * entries add stitching ids; other key types are ignored.
	 */
	protected void addModel(ModelInfo modelInfo, Map<MIRObject, Pair<ObjectIdentifier, Boolean>> refIds, File uri) throws ServiceException
	{
		ContextModelInfo info = new ContextModelInfo(modelInfo);

		// update model and stitching identifiers
		if (refIds != null)
		{
			for (Map.Entry<MIRObject, Pair<ObjectIdentifier, Boolean>> entry : refIds.entrySet())
			{
				if (entry.getKey() instanceof MIRContent)
				{
					if (this.getModel(entry.getValue().obj1).isSaved())
					{
						info.addModelId(entry.getValue().obj1.getObjectId());
					}
				}
				else
				{
					if (entry.getKey() instanceof MIRConnection)
						info.addStitchingId(entry.getValue().obj1.getObjectId());
				}
			}
		}

		addModel(info, uri);
	}

	/**
	 * Returns null when the source is not cached; the nested addModel re-enters the models lock in
	 * fetchModelInfos, which is reentrant.
	 */
	protected ModelInfo copyModel(ObjectIdentifier sourceModelId, ObjectIdentifier targetModelId) throws ServiceException
	{
		ContextModelInfo newCI = null;
		
		synchronized (models)
		{
			ContextModelInfo ci = models.get(getModelId(sourceModelId));
			if (ci != null)
			{
				newCI = new ContextModelInfo(ci);
				newCI.setModelId(getModelId(targetModelId));
				
				addModel(newCI, null);
			}
		}

		return newCI;
	}

	/**
	 * The identity check drops updates for records that were removed or replaced by a later fetch;
	 * the write locks on the record, like getNextObjectId.
	 */
	protected void updateModel(ContextModelInfo info) throws ServiceException
	{
		// if info was removed, just ignore the update
		synchronized (models)
		{
			if (info != models.get(getModelId(info)))
				return;
		}

		synchronized (info)
		{
			ds.executeStatement(new AddModelInfo(info));
		}
	}

	/**
	 * Example: type 101 with an existing file stores both file and checksum, type 303 with an
	 * existing file stores only the checksum, and a missing file skips SaveModel.
	 */
	private void addModel(ContextModelInfo info, File uri) throws ServiceException
	{
		boolean cached = false;
		MixChecksum checksum = null;
		if (uri != null && uri.exists())
		{
			checksum = FileChecksum.read(uri);

			// only these model types keep their file in the repository
			if (info.getType() == 101 || info.getType() == 107 || info.getType() == 102
					|| info.getType() == 105 || info.getType() == 401
					|| info.getType() == 405 || info.getType() == 406)
			{
				cached = true;
			}
		}

		info.setCached(cached);
		ds.executeStatement(new AddModelInfo(info));

		if (cached || checksum != null)
		{
			ds.executeStatement(new SaveModel(info, cached ? uri : null, checksum != null ? checksum.toXml() : null));
		}

		// update the model info counter
		ds.executeStatement(new UpdateModelInfoCounter(info, null));

		// The fetch puts a new instance in the cache, so older references no longer pass the check
		// in updateModel.
		fetchModelInfos(new int[]
		{ getModelId(info) });
	}

	/**
	 * Removes the version id from its content's set but leaves an emptied set in contents.
	 */
	protected void deleteModel(ObjectIdentifier modelId)
	{
		synchronized (models)
		{
			ContextModelInfo ci = models.remove(getModelId(modelId));
			if (ci != null && ci.getRepoContentId() != null)
			{
				TreeSet<Integer> versions = contents.get(ci.getRepoContentId().getObjectId());
				if (versions != null)
					versions.remove(getModelId(modelId));
			}
		}
	}

	public ContextModelInfo getModel(ObjectIdentifier modelId)
	{
		synchronized (models)
		{
			return models.get(getModelId(modelId));
		}
	}

	/**
	 * Locking the record keeps taking the next id and storing the counter together across
	 * concurrent callers.
	 */
	protected ObjectIdentifier getNextObjectId(ObjectIdentifier modelId) throws ServiceException
	{
		ContextModelInfo modelInfo = getModel(modelId);
		
		synchronized (modelInfo)
		{
			ObjectIdentifier objectId = modelInfo.getNextObjectId();
			
			// increment the counter
			ds.executeStatement(new UpdateModelInfoCounter(modelInfo, objectId));
			
			return objectId;
		}
	}
	
	protected boolean isMirObject(ObjectIdentifier objectId)
	{
		return objectId.getModelId() == Repository.ROOT.getModelId();
	}

	/**
	 * Uses the identifier's model id directly, not getModelId, so a ROOT identifier is looked up
	 * by ROOT's own model id.
	 */
	protected boolean isGlossary(ObjectIdentifier modelId)
	{
		synchronized (models)
		{
			ContextModelInfo contextModelInfo = models.get(modelId.getModelId());
			if (contextModelInfo != null)
			{
				return contextModelInfo.getType() == 303;
			}
			else
				return false;
		}
	}
	
	private void fetchModelInfos(int[] modelIds) throws ServiceException
	{
		ListModelInfos listStmt = new ListModelInfos(modelIds);
		ds.executeStatement(listStmt);
		
		ContextModelInfo[] results = listStmt.getResults();
		
		synchronized (models)
		{
			for (ContextModelInfo info : results)
			{
				// A model id already present is replaced by the newly fetched record.
				models.put(info.getModelId(), info);

				if(info.getRepoContentId() != null)
				{
					// add model version to the list of versions
					TreeSet<Integer> versions = contents.get(info.getRepoContentId().getObjectId());
					if (versions == null)
					{
						// Reverse order makes iteration start at the highest model id.
						versions = new TreeSet<Integer>(Collections.reverseOrder());
						contents.put(info.getRepoContentId().getObjectId(), versions);
					}
					
					versions.add(info.getModelId());
				}
			}
		}
	}

	/**
	 * A ROOT identifier maps to its object id, e.g. (ROOT, 42) gives 42; any other gives its model
	 * id.
	 */
	private int getModelId(ObjectIdentifier mid)
	{
		return (mid.getModelId() == Repository.ROOT.getModelId()) ? mid.getObjectId() : mid.getModelId();
	}
}
