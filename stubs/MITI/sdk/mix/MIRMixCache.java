/* Replacement for the maker's library class MIRMixCache: reads model files and keeps their objects, identified by model and object id. */
package MITI.sdk.mix;

import MITI.MIRException;
import MITI.sdk.MIRModel;
import MITI.sdk.MIRModelReader;
import MITI.sdk.MIRObject;
import MITI.server.services.common.mir.ObjectIdentifier;

import java.io.File;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MIRMixCache implements MIRObjectCache
{
	// key: identifier the object had when it was read
	private final Map<ObjectIdentifier, MIRObject> objects = new TreeMap<ObjectIdentifier, MIRObject>();
	private final Set<MIRObject> held = Collections.newSetFromMap(new IdentityHashMap<MIRObject, Boolean>());
	private int modelCount = 0;
	private File multiModelFile;

	/**
	 * Reads a model file (see MIRModelReader for its form). Each model read gets the next model id
	 * of the cache, starting at 1, and its objects keep the object ids of the file.
	 */
	public MIRModel readFile(File file) throws MIRException
	{
		List<MIRObject> read = MIRModelReader.read(file);
		if (multiModelFile == null)
			multiModelFile = file;
		int modelId = ++modelCount;
		for (MIRObject object : read)
		{
			object.setModelId(modelId);
			objects.put(new ObjectIdentifier(modelId, object.getObjectId()), object);
			held.add(object);
		}
		return (MIRModel) read.get(0);
	}

	/** The object read under this identifier, as long as it still carries it. */
	@Override
	public MIRObject getMirObject(ObjectIdentifier id)
	{
		MIRObject object = objects.get(new ObjectIdentifier(id.getModelId(), id.getObjectId()));
		return object != null && object.getModelId() == id.getModelId() && object.getObjectId() == id.getObjectId() ? object : null;
	}

	/** The object's current model and object ids, for an object read by this cache. */
	@Override
	public ObjectIdentifier getObjectIdentifier(MIRObject object)
	{
		return held.contains(object) ? new ObjectIdentifier(object.getModelId(), object.getObjectId()) : null;
	}

	/** The file the cache read first, which holds the models that came along with it; null before any. */
	public File getMultiModelFile()
	{
		return multiModelFile;
	}
}
