/* Replacement for the maker's library class MIR_Object: element type tests and the callbacks of a model traversal. */
package MITI.sdk;

import MITI.MIRException;

public final class MIR_Object
{
	private MIR_Object()
	{
	}

	/**
	 * True when the element type is superType or derives from it in the metamodel. An element type
	 * the metamodel does not hold is an instance of itself only.
	 */
	public static boolean isInstanceOf(short type, short superType)
	{
		if (type == superType)
			return true;
		MIRMetaClass metaClass = MIRMetaClass.getByElementType(type);
		return metaClass != null && metaClass.isSubClassOf(superType);
	}

	/**
	 * Callbacks of MIRModel.depthTraversal: traverse filters an object (false: neither it nor what
	 * it aggregates is visited), pre_process is called on arrival with first true on the first
	 * visit and false when the object is met again, post_process after its aggregated objects.
	 */
	public interface MIRTraversalOperation
	{
		boolean traverse(MIRObject object) throws MIRException;

		void pre_process(MIRObject object, boolean first) throws MIRException;

		void post_process(MIRObject object) throws MIRException;
	}

	/**
	 * The same callbacks, which may also throw an exception of the caller's own kind.
	 */
	public interface MIRGenericTraversalOperation<E extends Exception>
	{
		boolean traverse(MIRObject object) throws MIRException, E;

		void pre_process(MIRObject object, boolean first) throws MIRException, E;

		void post_process(MIRObject object) throws MIRException, E;
	}
}
