/* Stand-in for the hosting server's common type of the same name: a user's worksheet (tag type -11); one with a scope is a default worksheet of that scope. */
package MITI.server.services.common.tag.user;

import org.w3c.dom.Element;

public class Worksheet extends ShareableTag
{
	/**
	 * Where a default worksheet or overview applies, known by its name.
	 */
	public static class Scope implements Comparable<Scope>
	{
		private final String name;

		public Scope(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}

		@Override
		public int compareTo(Scope o)
		{
			return name.compareTo(o.name);
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	private Scope scope;

	public Worksheet(int id)
	{
		this(id, -11);
	}

	public Worksheet(int id, Worksheet worksheet)
	{
		super(id, worksheet);
		scope = worksheet.scope;
	}

	protected Worksheet(int id, int type)
	{
		super(id, type);
	}

	/**
	 * Null for a plain worksheet.
	 */
	public Scope getScope()
	{
		return scope;
	}

	public void setScope(Scope scope)
	{
		this.scope = scope;
	}

	/**
	 * The scope is kept as a scope attribute.
	 */
	@Override
	protected void writeText(Element e)
	{
		if (scope != null)
		{
			e.setAttribute("scope", scope.getName());
		}
	}

	@Override
	protected void readText(Element e)
	{
		scope = e != null && e.hasAttribute("scope") ? new Scope(e.getAttribute("scope")) : null;
	}
}
