package MITI.server.services.repository.serialization;

import MITI.MIRException;
import MITI.sdk.MIRElementType;
import MITI.sdk.MIRModel;
import MITI.sdk.MIRModelWriter;
import MITI.sdk.MIRObject;
import MITI.sdk.MIR_Object;
import MITI.sdk.mix.MIRObjectCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Writes a model as XML (MIRModelReader's form, which ModelXmlReader reads back) for the repository
 * model of the given id. The objects written are those a traversal of the model meets without
 * entering other models, the same that the model's profiling saves; each gets the model id and an
 * object id: the model 1, an object that already has a unique id in the model's numbering keeps
 * it, the others get the next free ids. The ids stay on the objects, so what is saved from them
 * afterwards matches the XML.
 */
public class ModelXmlWriter
{
	private int modelId;
	private ModelObjectCache cache = new ModelObjectCache();

	public ModelXmlWriter(int modelId)
	{
		this.modelId = modelId;
	}

	public String writeModel(final MIRModel model) throws MIRException
	{
		final List<MIRObject> objects = new ArrayList<MIRObject>();
		model.depthTraversal(new MIR_Object.MIRTraversalOperation()
		{
			@Override
			public boolean traverse(MIRObject object)
			{
				// Nested models are neither listed nor entered, but the model being written is.
				return object == model || !object.isInstanceOf(MIRElementType.MODEL);
			}

			@Override
			public void pre_process(MIRObject object, boolean first)
			{
				// Only the first visit adds, so an object reached twice is written once.
				if (first)
					objects.add(object);
			}

			@Override
			public void post_process(MIRObject object)
			{
			}
		});

		// The ids are taken as the objects have them before any is changed.
		int numbering = model.getModelId();
		Set<Integer> used = new HashSet<Integer>();
		// Id 1 is reserved for the model.
		used.add(1);
		List<MIRObject> unnumbered = new ArrayList<MIRObject>();
		for (MIRObject object : objects)
		{
			if (object == model)
				continue;
			// An id is kept only if it is in this model's numbering, is above 1 and no earlier
			// object holds it. Of two objects with one id, the first in traversal order keeps it.
			if (object.getModelId() == numbering && object.getObjectId() > 1 && used.add(object.getObjectId()))
				continue;
			unnumbered.add(object);
		}
		int next = 1;
		for (int id : used)
			next = Math.max(next, id);
		model.setObjectId(1);
		for (MIRObject object : unnumbered)
			object.setObjectId(++next);
		for (MIRObject object : objects)
		{
			// The repository model id is set after numbering, which compares the old ids, and
			// before caching, which keys on the new ones.
			object.setModelId(modelId);
			cache.add(object);
		}
		return MIRModelWriter.write(model, objects);
	}

	/**
	 * The objects of the models written, by the model and object ids they were given.
	 */
	public MIRObjectCache getCache()
	{
		return cache;
	}
}
