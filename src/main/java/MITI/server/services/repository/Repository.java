package MITI.server.services.repository;

import MITI.sdk.MIRElementType;
import MITI.server.services.common.AuthenticationException;
import MITI.server.services.common.AuthorizationException;
import MITI.server.services.common.IllegalNameException;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.external.Attribute;
import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.mir.AttributeValue;
import MITI.server.services.common.mir.ObjectDefinition;
import MITI.server.services.common.mir.ObjectIdentifier;

/**
 * The repository service's base: the constants its API and callers share, and the members that
 * other services call on it.
 */
public abstract class Repository
{
	/**
	 * The root of the repository: object -1 of the root model -1 (the model id that the SQL names).
	 * Repository objects, models among them, live in the root model; model n is the object (-1, n)
	 * there, so the root model is ROOT itself.
	 */
	public static final ObjectDefinition ROOT = new ObjectDefinition(-1, -1, MIRElementType.REPOSITORY, "Repository");

	/**
	 * Sets attributes of a repository object, by type or by custom attribute name.
	 */
	public abstract void set(SessionHandle sessionId, ObjectIdentifier objId, AttributeValue[] attributes)
		throws IllegalNameException, ServiceException, AuthenticationException, AuthorizationException;

	/**
	 * The attribute of the given type of a repository object, or null.
	 */
	public abstract Attribute getMirAttribute(SessionHandle handle, ObjectIdentifier id, int aType)
		throws AuthenticationException, AuthorizationException, ServiceException;

	/**
	 * The entities that the data packaging links of the given types lead to from the parent.
	 */
	public abstract Entity[] listDataPackagingEntities(SessionHandle sessionId, ObjectIdentifier parentId, int[] entityTypeIds,
		int[] linkTypeIds, AttributeType[] attributeTypes) throws AuthenticationException, AuthorizationException, ServiceException;
}
