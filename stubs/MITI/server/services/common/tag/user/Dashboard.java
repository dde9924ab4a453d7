/* Stand-in for the hosting server's common type of the same name: a user's dashboard (tag type -14), a worksheet kind; one with a scope is an overview of that scope. */
package MITI.server.services.common.tag.user;

public class Dashboard extends Worksheet
{
	public Dashboard(int id)
	{
		super(id, -14);
	}

	public Dashboard(int id, Dashboard dashboard)
	{
		super(id, dashboard);
	}
}
