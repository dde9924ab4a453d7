/* Stand-in for the hosting server's common type of the same name: one page of a sorted list. */
package MITI.server.services.common.filters;

public class Page
{
	/**
	 * Everything, as one page in ascending order.
	 */
	public static final Page ALL = new Page(Integer.MAX_VALUE, 1, 0);

	private final int size;
	private final int number;
	private final int order;

	/**
	 * @param size rows per page
	 * @param number the page, from 1
	 * @param order 0 for ascending, any other value for descending
	 */
	public Page(int size, int number, int order)
	{
		this.size = size;
		this.number = number;
		this.order = order;
	}

	/**
	 * The position of the page's first row, from 1.
	 */
	public int startOffset()
	{
		return (int) Math.min(Integer.MAX_VALUE, (long) (number - 1) * size + 1);
	}

	/**
	 * The position of the page's last row.
	 */
	public int endOffset()
	{
		return (int) Math.min(Integer.MAX_VALUE, (long) number * size);
	}

	/**
	 * The SQL sort direction.
	 */
	public String sort()
	{
		return order == 0 ? "ASC" : "DESC";
	}
}
