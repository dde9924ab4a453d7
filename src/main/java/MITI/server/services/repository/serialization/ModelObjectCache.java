/*
 * Maps each added model object both ways: a TreeMap finds it by its (model id, object id), and an
 * identity set tells which objects belong. The key is built when the object is added, so
 * ModelXmlReader and ModelXmlWriter must add objects only after their ids are final.
 */
package MITI.server.services.repository.serialization;

import MITI.sdk.MIRObject;
import MITI.sdk.mix.MIRObjectCache;
import MITI.server.services.common.mir.ObjectIdentifier;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The objects of one model read or written as XML, found by the model and object ids they were
 * given there.
 */
class ModelObjectCache implements MIRObjectCache
{
	private final Map<ObjectIdentifier, MIRObject> objects = new TreeMap<ObjectIdentifier, MIRObject>();
	private final Set<MIRObject> held = Collections.newSetFromMap(new IdentityHashMap<MIRObject, Boolean>());

	void add(MIRObject object)
	{
		objects.put(new ObjectIdentifier(object.getModelId(), object.getObjectId()), object);
		held.add(object);
	}

	@Override
	public MIRObject getMirObject(ObjectIdentifier id)
	{
		return objects.get(new ObjectIdentifier(id.getModelId(), id.getObjectId()));
	}

	@Override
	public ObjectIdentifier getObjectIdentifier(MIRObject object)
	{
		// Only the very instances that were added are recognised; any other object gets null.
		return held.contains(object) ? new ObjectIdentifier(object.getModelId(), object.getObjectId()) : null;
	}
}
