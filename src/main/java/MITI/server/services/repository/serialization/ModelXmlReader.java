package MITI.server.services.repository.serialization;

import MITI.MIRException;
import MITI.sdk.MIRModel;
import MITI.sdk.MIRModelReader;
import MITI.sdk.MIRObject;
import MITI.sdk.mix.MIRObjectCache;
import MITI.server.services.common.ServiceException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

/**
 * Reads a model kept in the repository (a model file, or what ModelXmlWriter wrote; the form is
 * MIRModelReader's) back into model objects, all in the given model and with the object ids of the
 * file.
 */
public class ModelXmlReader
{
	/**
	 * One cache serves every model this reader reads. A later object with the same model and
	 * object ids replaces the earlier one.
	 */
	private ModelObjectCache cache = new ModelObjectCache();

	public MIRModel readModel(int modelId, byte[] content) throws ServiceException
	{
		try
		{
			return add(modelId, MIRModelReader.read(new ByteArrayInputStream(content)));
		}
		catch (MIRException e)
		{
			throw new ServiceException(e.getMessage(), e);
		}
	}

	public MIRModel readModel(int modelId, File file) throws ServiceException
	{
		try
		{
			return add(modelId, MIRModelReader.read(file));
		}
		catch (MIRException e)
		{
			throw new ServiceException(e.getMessage(), e);
		}
	}

	/**
	 * The objects of the models read, by their model and object ids.
	 */
	public MIRObjectCache getCache()
	{
		return cache;
	}

	private MIRModel add(int modelId, List<MIRObject> objects)
	{
		for (MIRObject object : objects)
		{
			// The model id is set before caching because the cache key is taken from the object's
			// ids when it is added.
			object.setModelId(modelId);
			cache.add(object);
		}
		// The first object read is the model, so the list must not be empty.
		return (MIRModel) objects.get(0);
	}
}
