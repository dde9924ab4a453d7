package MITI.server.services.repository;

import MITI.sdk.MIRElementType;
import MITI.server.services.common.mir.ObjectDefinition;

/**
 * The repository service's base: the constants its API and callers share.
 */
public abstract class Repository
{
	/**
	 * The root of the repository: object -1 of the root model -1 (the model id that the SQL names).
	 * Repository objects, models among them, live in the root model; model n is the object (-1, n)
	 * there, so the root model is ROOT itself.
	 */
	public static final ObjectDefinition ROOT = new ObjectDefinition(-1, -1, MIRElementType.REPOSITORY, "Repository");
}
