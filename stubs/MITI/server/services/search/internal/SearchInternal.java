/* Stand-in for the hosting server's search service: it keeps, in memory, the models it is told to index. */
package MITI.server.services.search.internal;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.ModelInfo;

import java.util.Map;
import java.util.TreeMap;

public class SearchInternal
{
	private final Map<ObjectIdentifier, ModelInfo> models = new TreeMap<ObjectIdentifier, ModelInfo>();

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
	 * Drops the object from the index; a model is indexed under its id.
	 */
	public synchronized void deleteObject(ObjectIdentifier id)
	{
		models.remove(new ObjectIdentifier(id));
	}
}
