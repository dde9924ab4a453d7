/* Replacement for the maker's library class ProfiledAttribute: the value of an attribute of an object as a profile shows it. */
package MITI.sdk.profiles;

import MITI.server.services.common.mir.AttributeIdentifier;

public class ProfiledAttribute
{
	private final AttributeIdentifier id;
	private final String name;
	private final String displayName;
	private final String value;
	private final boolean udp;
	private final int position;

	/**
	 * id: the metamodel attribute the value was read from (an empty identifier for a user-defined
	 * property); name: the metamodel attribute's name, or the property's full name; position: the
	 * attribute's place among those of the object's entity.
	 */
	public ProfiledAttribute(AttributeIdentifier id, String name, String displayName, String value, boolean udp, int position)
	{
		this.id = id;
		this.name = name;
		this.displayName = displayName;
		this.value = value;
		this.udp = udp;
		this.position = position;
	}

	public AttributeIdentifier getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	/** The name the profile shows for the attribute. */
	public String getDisplayName()
	{
		return displayName;
	}

	public String getValue()
	{
		return value;
	}

	/** True for the value of a user-defined property of the model that the profile does not name. */
	public boolean isUdp()
	{
		return udp;
	}

	public int getPosition()
	{
		return position;
	}
}
