/* Replacement for the maker's library class MIRProfileLink: a link of a profile entity, a path of associations to the objects it relates. */
package MITI.sdk.profiles;

import MITI.server.services.common.mir.LinkIdentifier;

public final class MIRProfileLink
{
	private final int id;
	private final String name;
	private final LinkIdentifier linkIdentifier;
	private final byte type;
	private final int position;
	private final String groupName;

	MIRProfileLink(int id, String name, LinkIdentifier linkIdentifier, byte type, int position, String groupName)
	{
		this.id = id;
		this.name = name;
		this.linkIdentifier = linkIdentifier;
		this.type = type;
		this.position = position;
		this.groupName = groupName;
	}

	/** The id of the link within its profile. */
	public int getId()
	{
		return id;
	}

	/** The name the profile shows for the link. */
	public String getName()
	{
		return name;
	}

	/** The associations followed from the entity's object, in order. */
	public LinkIdentifier getLinkIdentifier()
	{
		return linkIdentifier;
	}

	/**
	 * The kind of the last association of the path (MIRMetaLink.REFERENCE, REVERSE_REFERENCE or
	 * AGGREGATION): an aggregation makes the related objects children of the entity's object.
	 */
	public byte getType()
	{
		return type;
	}

	/** The place of the link among the links of its entity, from 0. */
	public int getPosition()
	{
		return position;
	}

	/** The group the related objects are shown under, or null when they are not grouped. */
	public String getGroupName()
	{
		return groupName;
	}
}
