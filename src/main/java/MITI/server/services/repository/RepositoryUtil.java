package MITI.server.services.repository;

/**
 * Sorts repository element types by who may create and change them.
 */
public class RepositoryUtil
{
	/**
	 * External servers (179) are the system objects: kept by the service, changed through the
	 * system calls only.
	 */
	public static boolean isSystemObject(short type)
	{
		return type == 179;
	}

	/**
	 * Objects users make in folders: anything but system objects and versions (31, and 169 for
	 * configurations), which are made through createVersion.
	 */
	public static boolean isUserObject(short type)
	{
		return !isSystemObject(type) && type != 31 && type != 169;
	}

	/**
	 * Only application administrators may create or delete external servers.
	 */
	public static boolean isApplicationAdminObject(short type)
	{
		return type == 179;
	}

	/**
	 * No repository type is kept by the security administrators.
	 */
	public static boolean isSecurityAdminObject(short type)
	{
		return false;
	}
}
