/* Stand-in for the hosting server's configuration constants: the types of the configuration objects that the repository meets (this stand-in numbers them in profile 3). */
package MITI.server.services.configuration;

import MITI.sdk.profiles.impl.MIRProfileId;
import MITI.server.services.repository.database.DbType;

public class ConfigurationConstants
{
	/**
	 * The attribute of a connection that holds the id of its stitching.
	 */
	public static final int STITCHING_ID_ID = MIRProfileId.getId(3, 1);

	/**
	 * A connection entity.
	 */
	public static final DbType CONNECTION = new DbType(MIRProfileId.getId(3, 2), 4);

	/**
	 * The relationship from a connection to the object that supplies it.
	 */
	public static final DbType SUPPLIER = new DbType(MIRProfileId.getId(3, 3), null);
}
