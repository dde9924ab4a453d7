/* Stand-in for the hosting server's authorization service: the system session may do all, any other session may read all and change nothing; stewards and grantees are those handed to it. */
package MITI.server.services.authorization;

import MITI.server.services.authentication.Authentication;
import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.external.CustomAttribute;
import MITI.server.services.common.mir.ObjectIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AuthorizationInternal
{
	private final Map<ObjectIdentifier, Grantee> grantees = new TreeMap<ObjectIdentifier, Grantee>();
	private final Map<ObjectIdentifier, List<ObjectIdentifier>> stewards = new HashMap<ObjectIdentifier, List<ObjectIdentifier>>();

	/**
	 * Makes a user or group known (the host's user directory).
	 */
	public synchronized void addGrantee(Grantee grantee)
	{
		grantees.put(grantee.getId(), grantee);
	}

	public synchronized Grantee getGrantee(SessionHandle session, ObjectIdentifier id)
	{
		return grantees.get(id);
	}

	/**
	 * The grantees that may be named stewards: every known one.
	 */
	public synchronized Grantee[] listStewards(SessionHandle session)
	{
		return grantees.values().toArray(new Grantee[0]);
	}

	public synchronized void setStewards(SessionHandle session, ObjectIdentifier objectId, ObjectIdentifier[] stewardIds)
	{
		stewards.put(objectId, new ArrayList<ObjectIdentifier>(Arrays.asList(stewardIds)));
	}

	public synchronized boolean isSteward(SessionHandle session, ObjectIdentifier objectId)
	{
		List<ObjectIdentifier> ids = stewards.get(objectId);
		return ids != null && ids.contains(userId(session));
	}

	/**
	 * Whether the session's user is one of the grantees.
	 */
	public boolean isUserGroupSession(SessionHandle session, Collection<ObjectIdentifier> granteeIds)
	{
		return granteeIds.contains(userId(session));
	}

	/**
	 * Forgets the stewards of deleted objects.
	 */
	public synchronized void delete(SessionHandle session, Collection<ObjectIdentifier> deletedIds)
	{
		stewards.keySet().removeAll(deletedIds);
	}

	/**
	 * Rights here do not depend on where an object is, so a move changes none.
	 */
	public void move(SessionHandle session, ObjectIdentifier objectId, ObjectIdentifier parentId)
	{
	}

	public boolean canViewObject(SessionHandle session, ObjectIdentifier id)
	{
		return true;
	}

	public boolean canViewObjects(SessionHandle session, ObjectIdentifier[] ids)
	{
		return true;
	}

	public boolean canViewObjectData(SessionHandle session, ObjectIdentifier id)
	{
		return true;
	}

	public boolean canUpdateObject(SessionHandle session, ObjectIdentifier id)
	{
		return isSystem(session);
	}

	public boolean canUpdateObjects(SessionHandle session, ObjectIdentifier[] ids)
	{
		return isSystem(session);
	}

	public boolean canManageObject(SessionHandle session, ObjectIdentifier id)
	{
		return isSystem(session);
	}

	public boolean canManageObjectData(SessionHandle session, ObjectIdentifier id)
	{
		return isSystem(session);
	}

	public boolean canEditCustomAttribute(SessionHandle session, CustomAttribute attribute)
	{
		return isSystem(session);
	}

	public boolean isApplicationAdmin(SessionHandle session)
	{
		return isSystem(session);
	}

	public boolean isSecurityAdmin(SessionHandle session)
	{
		return isSystem(session);
	}

	private static boolean isSystem(SessionHandle session)
	{
		return session.getUserId() == Authentication.SYSTEM_USER.getObjectId();
	}

	private static ObjectIdentifier userId(SessionHandle session)
	{
		return new ObjectIdentifier(Authentication.SYSTEM_USER.getModelId(), session.getUserId());
	}
}
