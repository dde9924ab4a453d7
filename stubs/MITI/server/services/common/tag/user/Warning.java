/* Stand-in for the hosting server's common type of the same name: a warning, the approval of tag type -8. */
package MITI.server.services.common.tag.user;

public class Warning extends Approval
{
	public Warning(int id)
	{
		super(id, -8);
	}
}
