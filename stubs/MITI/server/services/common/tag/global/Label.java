/* Stand-in for the hosting server's common type of the same name: a label, a global tag (type -3) whose stored text is its name. */
package MITI.server.services.common.tag.global;

public class Label extends GlobalTag implements Comparable<Label>
{
	/**
	 * A label whose name is set afterwards.
	 */
	public Label(int id)
	{
		this(id, null);
	}

	public Label(int id, String name)
	{
		super(id, -3, name);
	}

	@Override
	public String getText()
	{
		return getName();
	}

	/**
	 * Ordered by name, then id.
	 */
	@Override
	public int compareTo(Label o)
	{
		int c = getName().compareTo(o.getName());
		return c != 0 ? c : Integer.compare(getId(), o.getId());
	}
}
