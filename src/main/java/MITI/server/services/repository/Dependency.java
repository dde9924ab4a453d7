package MITI.server.services.repository;

import MITI.server.services.common.external.Entity;

/**
 * A dependency between two contents (and their versions): a configuration holding a version, a
 * mapping model connected to a content, or a physical data model using a glossary.
 */
public class Dependency
{
	public enum DependencyType
	{
		CONFIGURATION_MODEL,
		MAPPING_MODEL,
		PDM_GLOSSARY
	}

	private DependencyType type;
	/**
	 * Defaults to false, so a Dependency never prevents delete until reverse is set.
	 */
	private boolean reverse;
	private Entity srcContent;
	private Entity srcVersion;
	private Entity dstContent;
	private Entity dstVersion;

	public DependencyType getType()
	{
		return type;
	}

	public void setType(DependencyType type)
	{
		this.type = type;
	}

	/**
	 * True when the destination depends on the source, false when the source depends on the
	 * destination.
	 */
	public boolean isReverse()
	{
		return reverse;
	}

	public void setReverse(boolean reverse)
	{
		this.reverse = reverse;
	}

	/**
	 * Whether the dependency keeps the source from being deleted: the destination depends on it,
	 * as a configuration or a physical data model does. Mapping models do not prevent it; their
	 * connections to a deleted content are dropped.
	 */
	public boolean preventsDelete()
	{
		// False for any MAPPING_MODEL, for any non-reverse dependency, and for a type never set
		// (null), whatever the rest holds.
		return reverse && (type == DependencyType.CONFIGURATION_MODEL || type == DependencyType.PDM_GLOSSARY);
	}

	public Entity getSrcContent()
	{
		return srcContent;
	}

	public void setSrcContent(Entity srcContent)
	{
		this.srcContent = srcContent;
	}

	/**
	 * Null unless the source is a version of its content.
	 */
	public Entity getSrcVersion()
	{
		return srcVersion;
	}

	public void setSrcVersion(Entity srcVersion)
	{
		this.srcVersion = srcVersion;
	}

	public Entity getDstContent()
	{
		return dstContent;
	}

	public void setDstContent(Entity dstContent)
	{
		this.dstContent = dstContent;
	}

	/**
	 * Null unless the destination is a version of its content.
	 */
	public Entity getDstVersion()
	{
		return dstVersion;
	}

	public void setDstVersion(Entity dstVersion)
	{
		this.dstVersion = dstVersion;
	}
}
