/* Stand-in for the hosting server's common type of the same name: an object reached from another through a link. */
package MITI.server.services.common.mir;

public class LinkedObject
{
	private final ObjectDefinition object;
	private final LinkIdentifier link;

	public LinkedObject(ObjectDefinition object, LinkIdentifier link)
	{
		this.object = object;
		this.link = link;
	}

	public ObjectDefinition getObject()
	{
		return object;
	}

	public LinkIdentifier getLink()
	{
		return link;
	}
}
