/* Replacement for the maker's library class ObjectCollector: collects the objects of given element types that a model aggregates. */
package MITI.sdk.util;

import MITI.sdk.MIRModel;
import MITI.sdk.MIRModelObject;
import MITI.sdk.MIRObject;

import java.util.LinkedHashSet;
import java.util.Set;

public class ObjectCollector
{
	private final short[] types;

	public ObjectCollector(short[] types)
	{
		this.types = types.clone();
	}

	/**
	 * The root and the objects it aggregates, directly or through others, that are instances of
	 * one of the types, in depth-first order. Other models met on the way are not entered.
	 */
	public Set<MIRModelObject> collect(MIRModel root)
	{
		final Set<MIRModelObject> rv = new LinkedHashSet<MIRModelObject>();
		try
		{
			root.depthTraversal(new MITI.sdk.MIR_Object.MIRGenericTraversalOperation<RuntimeException>()
			{
				// how many first visits are under way: objects outside the aggregation tree are
				// offered after it, at depth 0
				private int depth = 0;

				@Override
				public boolean traverse(MIRObject object)
				{
					return object == root || (depth > 0 && !(object instanceof MIRModel));
				}

				@Override
				public void pre_process(MIRObject object, boolean first)
				{
					if (!first)
						return;
					depth++;
					for (short type : types)
						if (object.isInstanceOf(type))
						{
							rv.add((MIRModelObject) object);
							break;
						}
				}

				@Override
				public void post_process(MIRObject object)
				{
					depth--;
				}
			});
		}
		catch (MITI.MIRException e)
		{
			throw new IllegalStateException(e);
		}
		return rv;
	}
}
