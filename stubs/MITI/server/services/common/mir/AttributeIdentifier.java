/* Stand-in for the hosting server's common type of the same name: a MIR attribute type, on the object itself or reached through a link. */
package MITI.server.services.common.mir;

public class AttributeIdentifier implements Comparable<AttributeIdentifier>
{
	private short type;
	private LinkIdentifier link;

	public AttributeIdentifier()
	{
	}

	public AttributeIdentifier(short type)
	{
		this.type = type;
	}

	public AttributeIdentifier(LinkIdentifier link, short type)
	{
		this.link = link;
		this.type = type;
	}

	/**
	 * The attribute type id.
	 */
	public short getId()
	{
		return type;
	}

	/**
	 * The MIR attribute type, on the linked object when there is a link.
	 */
	public short getType()
	{
		return type;
	}

	public void setType(short type)
	{
		this.type = type;
	}

	/**
	 * The link to the object that holds the attribute, or null for the object itself.
	 */
	public LinkIdentifier getLink()
	{
		return link;
	}

	@Override
	public int compareTo(AttributeIdentifier o)
	{
		if (link == null || o.link == null)
		{
			if (link != o.link)
			{
				return link == null ? -1 : 1;
			}
		}
		else
		{
			int c = link.compareTo(o.link);
			if (c != 0)
			{
				return c;
			}
		}
		return Short.compare(type, o.type);
	}
}
