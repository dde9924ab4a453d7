/* Replacement for the maker's library class PathUtil: the text form of an entity path, which HashUtil.hash turns into the path hash that ExternalWriter stores. */
package MITI.sdk.util;

import MITI.server.services.common.external.Entity;

public final class PathUtil
{
	private PathUtil()
	{
	}

	/**
	 * Each element of the path, root first, as "typeId,name" (or "name" without types) followed
	 * by U+2028.
	 */
	public static String serializeEntityPathToString(Entity[] path, boolean withTypes)
	{
		StringBuilder sb = new StringBuilder();
		for (Entity entity : path)
		{
			if (withTypes)
				sb.append(entity.getEntityType().getId()).append(',');
			sb.append(entity.getName()).append('\u2028');
		}
		return sb.toString();
	}
}
