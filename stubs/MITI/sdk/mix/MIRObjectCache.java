/* Replacement for the maker's library interface MIRObjectCache: finds model objects by identifier and identifiers of model objects. */
package MITI.sdk.mix;

import MITI.sdk.MIRObject;
import MITI.server.services.common.mir.ObjectIdentifier;

public interface MIRObjectCache
{
	/** The object with this identifier, or null. */
	MIRObject getMirObject(ObjectIdentifier id);

	/** The identifier of an object of the cache, or null for an object it does not hold. */
	ObjectIdentifier getObjectIdentifier(MIRObject object);
}
