/* Replacement for the maker's library class MIRModel: a model, the root of the objects it aggregates. */
package MITI.sdk;

import MITI.MIRException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class MIRModel extends MIRElement
{
	@Override
	public short getElementType()
	{
		return MIRElementType.MODEL;
	}

	public MIRMetadataOrigin getMetadataOrigin()
	{
		return getLinkedObject(MIRAssociationType.MODEL_METADATA_ORIGIN);
	}

	public Collection<MIRPropertyElementTypeScope> getPropertyElementTypeScopes()
	{
		return getLinked(MIRAssociationType.MODEL_PROPERTY_ELEMENT_TYPE_SCOPES);
	}

	/**
	 * Visits the model and, depth first, every object it aggregates (directly or through other
	 * objects); then the objects outside that tree which a visited object references, without the
	 * objects they aggregate. An object met again is passed to pre_process with first false.
	 */
	public <E extends Exception> void depthTraversal(MIR_Object.MIRGenericTraversalOperation<E> operation) throws MIRException, E
	{
		Map<MIRObject, Boolean> visited = new IdentityHashMap<MIRObject, Boolean>();
		List<MIRObject> referenced = new ArrayList<MIRObject>();
		visit(this, operation, visited, referenced);
		for (MIRObject object : referenced)
		{
			if (visited.containsKey(object))
				operation.pre_process(object, false);
			else if (operation.traverse(object))
			{
				visited.put(object, Boolean.TRUE);
				operation.pre_process(object, true);
				operation.post_process(object);
			}
		}
	}

	public void depthTraversal(final MIR_Object.MIRTraversalOperation operation) throws MIRException
	{
		depthTraversal(new MIR_Object.MIRGenericTraversalOperation<MIRException>()
		{
			@Override
			public boolean traverse(MIRObject object) throws MIRException
			{
				return operation.traverse(object);
			}

			@Override
			public void pre_process(MIRObject object, boolean first) throws MIRException
			{
				operation.pre_process(object, first);
			}

			@Override
			public void post_process(MIRObject object) throws MIRException
			{
				operation.post_process(object);
			}
		});
	}

	private static <E extends Exception> void visit(MIRObject object, MIR_Object.MIRGenericTraversalOperation<E> operation, Map<MIRObject, Boolean> visited,
		List<MIRObject> referenced) throws MIRException, E
	{
		if (!operation.traverse(object))
			return;
		if (visited.containsKey(object))
		{
			operation.pre_process(object, false);
			return;
		}
		visited.put(object, Boolean.TRUE);
		operation.pre_process(object, true);
		referenced.addAll(object.getForwardLinked(false));
		for (MIRObject child : object.getForwardLinked(true))
			visit(child, operation, visited, referenced);
		operation.post_process(object);
	}
}
