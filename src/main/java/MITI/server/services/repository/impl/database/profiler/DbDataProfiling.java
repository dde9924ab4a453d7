/*
 * Loads a model file into the repository and reports the data-profiling properties of its objects,
 * each paired with the chain of entities from the root down to it. saveContent reads the file
 * through a MIRMixCache and hands the model to the inherited add method.
 * listDataProfilingAttributes rebuilds the parent tree from lineage links of type 7, then reads
 * each object's profiling properties from the inherited cache and resolves a path for those that
 * have any.
 */
package MITI.server.services.repository.impl.database.profiler;

import MITI.MIRException;
import MITI.lineage.links.Link;
import MITI.messages.MIRRepositoryImpl.REPO;
import MITI.sdk.MIRClassifier;
import MITI.sdk.MIRElement;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRModel;
import MITI.sdk.MIRObject;
import MITI.sdk.MIRPropertyType;
import MITI.sdk.MIRPropertyValue;
import MITI.sdk.mix.MIRMixCache;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.external.Attribute;
import MITI.server.services.common.external.AttributeSystemType;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.external.EntityType;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.ModelInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedSet;

public class DbDataProfiling extends DbProfiler
{
	/*
	 * Read the model found in the given file and add its content into the repository.
	 */
	public void saveContent(File file, ObjectIdentifier id, ModelInfo info) throws ServiceException
	{
		try
		{
			REPO.MSG_LOADING_MODEL.log();
			MIRMixCache cache = new MIRMixCache();
			MIRModel model = cache.readFile(file);

			add(info.getType(), model, null, id, cache);
		}
		catch (MIRException e)
		{
			throw new ServiceException(e.getMessage());
		}
	}

	/*
	 * Return the list of all data profiling attributes.
	 */
	public Collection<DbDataProfilingObject> listDataProfilingAttributes()
	{
		ArrayList<DbDataProfilingObject> rv = new ArrayList<DbDataProfilingObject>();

		ObjectIdentifier root = getRoot();
		// This array is indexed by object id, so the destination id of every parent link must be
		// no larger than getObjectCount(): with a count of 10, ids 0 to 10 fit. A slot left null
		// marks an object with no parent.
		ObjectIdentifier[] parents = new ObjectIdentifier[getObjectCount()+1];
		ArrayList<ObjectIdentifier> objIds = new ArrayList<ObjectIdentifier>();
		// The root goes first and never gets a parent slot, so its path is just itself.
		objIds.add(root);

		for (Link ref : getLineageLinks())
		{
			//  Link type 7 connects an object to its parent
			if (ref.getType() == 7)
			{
				parents[ref.getDestinationId().getObjectId()] = ref.getSourceId();
				objIds.add(ref.getDestinationId());
			}
		}

		for (ObjectIdentifier id : objIds)
		{
			Collection<Attribute> properties = getDataProfilingProperties(id);

			//  Only store profiling info
			if (!properties.isEmpty())
			{
				rv.add(new DbDataProfilingObject(getPath(id, parents), properties));
			}
		}
		return rv;
	}

	private Entity[] getPath(ObjectIdentifier id, ObjectIdentifier[] parents)
	{
		ArrayList<Entity> rv = new ArrayList<Entity>();
		// The object itself is always added, then each parent is inserted in front until a null
		// slot is reached. For column C under table T under root R, this yields R, T, C.
		do
		{
			rv.add(0, getEntity(id));
			id = parents[id.getObjectId()];
		} while (id != null);

		return rv.toArray(new Entity[rv.size()]);
	}

	private Entity getEntity(ObjectIdentifier id)
	{
		DbProfileObject obj = getProfileObject(id);
		// Profile objects take precedence, and the lineage object for the same id is the fallback.
		// Either one must have a system type set, since intValue is called on it.
		if (obj == null)
			obj = getLineageObject(id);

		Entity rv = new Entity();
		rv.setId(id);
		rv.setName(obj.getName());
		rv.setEntityType(new EntityType(obj.getEntityId(), obj.getSystemType().intValue()));

		return rv;
	}

	private Collection<Attribute> getDataProfilingProperties(ObjectIdentifier id)
	{
		ArrayList<Attribute> rv = new ArrayList<Attribute>();

		MIRObject obj = getCache().getMirObject(id);
		// Any other kind of object yields an empty list, which the caller skips.
		if ( (obj instanceof MIRModel) || (obj instanceof MIRClassifier) || (obj instanceof MIRFeature) )
		{
			for (MIRPropertyValue property : (SortedSet<MIRPropertyValue>) (SortedSet) ((MIRElement)obj).getPropertyValues())
			{
				MIRPropertyType type = property.getPropertyType();

				// Only properties whose type usage is dataProfiler count, and among those only the
				// names DataQuality and DataSampling. Any other name is ignored.
				if (PROP_USAGE.equals(type.getUsage()))
				{
					if ("DataQuality".equals(type.getName()))
					{
						rv.add(new Attribute(AttributeSystemType.DATA_PROFILING, property.getValue()));
					}
					else if ("DataSampling".equals(type.getName()))
					{
						rv.add(new Attribute(AttributeSystemType.DATA_SAMPLING, property.getValue()));
					}
				}
			}
		}

		return rv;
	}

	//
	//  Constants
	//
	private static final String PROP_USAGE		= "dataProfiler";
}
