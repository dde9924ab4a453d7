/* Stand-in for the hosting server's common type of the same name: an object definition as a profile sees it, possibly a named group of objects. */
package MITI.server.services.common.mir;

public class ProfiledObjectDefinition extends ObjectDefinition
{
	private String groupName;

	public ProfiledObjectDefinition(ObjectDefinition definition)
	{
		super(definition, definition.getObjectType(), definition.getObjectName());
		setAttributes(definition.getAttributes());
		setLinks(definition.getLinks());
	}

	/**
	 * The profile group this definition stands for, or null for a plain object.
	 */
	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}
}
