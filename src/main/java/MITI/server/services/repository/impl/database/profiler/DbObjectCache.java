/*
 * Wraps a MIRObjectCache for one model and gives the model's objects identifiers under a database
 * model id. The constructor runs a depth traversal in which traverse keeps the walk inside this
 * model. During that walk, pre_process records the highest id already owned by the in-memory model
 * and collects every other object. assignIds then numbers the collected objects after that highest
 * id. getMirObject tries the wrapped cache first and the renumbered objects second.
 */
package MITI.server.services.repository.impl.database.profiler;

import MITI.MIRException;
import MITI.sdk.MIRModel;
import MITI.sdk.MIRObject;
import MITI.sdk.MIR_Object;
import MITI.sdk.mix.MIRObjectCache;
import MITI.server.services.common.mir.ObjectDefinition;
import MITI.server.services.common.mir.ObjectIdentifier;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * This class is used to store all traversed MIRObjects and attach a valid id
 * to it. This is an in memory optimization done using the depth traversal algorithm.
 */
class DbObjectCache
	implements MIR_Object.MIRTraversalOperation, MIRObjectCache
{
	private MIRModel model = null;
	private int dbModelId = 0;
	private int memModelId = 0;
	private MIRObjectCache cache = null;
	/**
	 * This ends as the highest object id in use, which getObjectCount returns so callers can size
	 * id-indexed arrays.
	 */
	private int objectCounter = 1;
	private TreeMap<ObjectIdentifier, MIRObject> mirObjs = new TreeMap<ObjectIdentifier, MIRObject>();

	public DbObjectCache(MIRModel model, int modelId, MIRObjectCache cache) throws MIRException
	{
		this.model = model;
		this.dbModelId = modelId;
		this.cache = cache;
		this.memModelId = cache.getObjectIdentifier(model).getModelId();
		assignIds();
	}

	public int getObjectCount()
	{
		return objectCounter;
	}
	public ObjectIdentifier getObjectIdentifier(MIRObject object)
	{
		return new ObjectIdentifier(dbModelId, object.getObjectId());
	}
	public ObjectDefinition getObjectDefinition(MIRObject object)
	{
		return new ObjectDefinition(dbModelId, object.getObjectId(), object.getElementType(), object.getName());
	}

	public MIRObject getMirObject(ObjectIdentifier id)
	{
		// The database model id is swapped for the in-memory one before the wrapped lookup; only a
		// miss falls back to the renumbered objects.
		MIRObject rv = cache.getMirObject(new ObjectIdentifier(memModelId, id.getObjectId()));
		if (rv == null)
		{
			rv = mirObjs.get(id);
		}
		return rv;
	}

	private void assignIds() throws MIRException
	{
		model.depthTraversal(this);
		if (!mirObjs.isEmpty())
		{
			// Values are copied out before clearing because every key changes. Each object is
			// moved to the database model and keyed by its new id.
			ArrayList<MIRObject> objs = new ArrayList<MIRObject>(mirObjs.values());
			mirObjs.clear();
			for (MIRObject object : objs)
			{
				object.setModelId(dbModelId);
				// Pre-increment keeps new ids above all existing ones: with objectCounter at 40,
				// the first collected object gets 41.
				object.setObjectId(++objectCounter);
				mirObjs.put(new ObjectIdentifier(dbModelId, object.getObjectId()), object);
			}
		}	
	}
	
	/**
	 * Do not traverse into models other than the cached model (element type 218)
	 * @return true if the object should continue to be traversed
	 */
	@Override
	public boolean traverse(MIRObject object) throws MIRException
	{
		if (object.isInstanceOf((short) 218) && (object != model))
		{
			return false;
		}
		return true;
	}
	
	@Override
	public void pre_process(MIRObject object, boolean shallow) throws MIRException
	{
		if (shallow)
		{
			if ((object.getModelId() != memModelId) || (object.getObjectId() < 1))
			{
				// An object from another model, or one without a positive id, gets a temporary key
				// from the map size; assignIds replaces that key.
				mirObjs.put(new ObjectIdentifier(dbModelId, mirObjs.size()), object);
			}
			else
			{
				if (object.getObjectId() > objectCounter)
				{
					objectCounter = object.getObjectId();
				}
			}
		}
	}

	@Override
	public void post_process(MIRObject object) throws MIRException
	{
		// do nothing
	}
}
