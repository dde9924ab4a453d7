/* Stand-in for the hosting server's search service: it keeps, in memory, the models and objects it is told to index. */
package MITI.server.services.search.internal;

import MITI.server.services.common.ServiceException;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.ModelInfo;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class SearchInternal
{
	private final Map<ObjectIdentifier, ModelInfo> models = new TreeMap<ObjectIdentifier, ModelInfo>();
	private final Set<ObjectIdentifier> objects = new TreeSet<ObjectIdentifier>();

	/**
	 * Indexes the model, in place of what was indexed of it before.
	 */
	public synchronized void addModel(ModelInfo model)
	{
		models.put(new ObjectIdentifier(model), model);
	}

	public synchronized void deleteModel(ObjectIdentifier modelId)
	{
		models.remove(new ObjectIdentifier(modelId));
	}

	/**
	 * Indexes the object, in place of what was indexed of it before.
	 */
	public synchronized void updateObject(ObjectIdentifier id)
	{
		objects.add(new ObjectIdentifier(id));
	}

	/**
	 * Drops the object from the index; a model is indexed under its id.
	 */
	public synchronized void deleteObject(ObjectIdentifier id) throws ServiceException
	{
		objects.remove(new ObjectIdentifier(id));
		models.remove(new ObjectIdentifier(id));
	}
}
