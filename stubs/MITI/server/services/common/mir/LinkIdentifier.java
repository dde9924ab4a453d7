/* Stand-in for the hosting server's common type of the same name: a link between MIR objects, as a path of association types. */
package MITI.server.services.common.mir;

import java.util.Arrays;

public class LinkIdentifier implements Comparable<LinkIdentifier>
{
	private short id;
	private short[] associations = new short[0];

	public LinkIdentifier()
	{
	}

	/**
	 * A link of one association of the given type.
	 */
	public LinkIdentifier(short id)
	{
		this.id = id;
		this.associations = new short[] { id };
	}

	public short getId()
	{
		return id;
	}

	public short[] getAssociations()
	{
		return associations;
	}

	public void setAssociations(short[] associations)
	{
		this.associations = associations;
	}

	/**
	 * The association type of the last step of the path, 0 for an empty path.
	 */
	public short associationType()
	{
		return associations.length > 0 ? associations[associations.length - 1] : 0;
	}

	@Override
	public int compareTo(LinkIdentifier o)
	{
		int c = Short.compare(id, o.id);
		return c != 0 ? c : Arrays.compare(associations, o.associations);
	}
}
