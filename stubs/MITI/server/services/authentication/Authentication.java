/* Stand-in for the hosting server's authentication service: only the system user, under whom the server runs its own work. */
package MITI.server.services.authentication;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.Repository;

public class Authentication
{
	/**
	 * The system user: object -1 of the root model, where users are (ShareableTag.SYSTEM_USER_ID
	 * is its object id).
	 */
	public static final ObjectIdentifier SYSTEM_USER = new ObjectIdentifier(Repository.ROOT.getModelId(), -1);
}
