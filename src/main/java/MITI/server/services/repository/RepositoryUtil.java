package MITI.server.services.repository;

import MITI.sdk.MIRMetaLink;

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
		// Both this and isApplicationAdminObject test the same single type; they answer different
		// questions, so keep them apart.
		return type == 179;
	}

	/**
	 * Objects users make in folders: anything but system objects and versions (31, and 169 for
	 * configurations), which are made through createVersion.
	 */
	public static boolean isUserObject(short type)
	{
		// Built on isSystemObject, so a type added there also stops being a user object.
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

	/**
	 * Links users may make and remove (link, unlink): any from an object other than a system one,
	 * except the link from a content to the contents it connects to (1120), which the service
	 * keeps itself through linkSystem.
	 */
	public static boolean isUserLink(short sourceType, MIRMetaLink link)
	{
		// Only the source type is tested, so a user link may still point at a system object.
		return !isSystemObject(sourceType) && link.getID() != 1120;
	}
}
