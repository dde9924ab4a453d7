/* Stand-in for the hosting server's authentication service: only the system user, under whom the server runs its own work. */
package MITI.server.services.authentication;

import MITI.server.services.common.mir.ObjectIdentifier;

public class Authentication
{
	/**
	 * The system user: object -1 of the root model (ShareableTag.SYSTEM_USER_ID is its object id).
	 */
	public static final ObjectIdentifier SYSTEM_USER = new ObjectIdentifier(1, -1);
}
