/* Replacement for the maker's library class PathUtil: writes a path of entities as text, the text whose hash identifies the last entity. */
package MITI.sdk.util;

import MITI.server.services.common.external.Entity;

public final class PathUtil
{
	private PathUtil()
	{
	}

	/**
	 * For each entity from the root down: its entity type id and ',' (when withTypes), its name,
	 * and the line separator '\u2028'. With types, this is the text whose SHA-1 digest
	 * ExternalWriter stores as the entity's technical or business path hash.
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
