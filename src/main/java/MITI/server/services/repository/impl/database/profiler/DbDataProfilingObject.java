/*
 * Pairs an entity path, from the root down to a profiled object, with that object's profiling
 * attributes; the constructor keeps both references as given.
 */
package MITI.server.services.repository.impl.database.profiler;

import MITI.server.services.common.external.Attribute;
import MITI.server.services.common.external.Entity;

import java.util.Collection;

public class DbDataProfilingObject
{
	Entity[] path;
	Collection<Attribute> attributes;

	DbDataProfilingObject(Entity[] path, Collection<Attribute> attributes)
	{
		this.path = path;
		this.attributes = attributes;
	}

	public Entity[] getPath()
	{
		return path;
	}

	public Collection<Attribute> getAttributes()
	{
		return attributes;
	}
}
