/* Stand-in for the hosting server's common type of the same name: a tag, known by its id within its tag type. */
package MITI.server.services.common.tag;

public abstract class Tag
{
	private final int id;
	private final int type;

	protected Tag(int id, int type)
	{
		this.id = id;
		this.type = type;
	}

	public int getId()
	{
		return id;
	}

	/**
	 * The tag type: a negative number per kind of tag, e.g. -3 for labels or -4 for comments.
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * The text stored for the tag.
	 */
	public abstract String getText();
}
