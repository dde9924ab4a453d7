/* Stand-in for the hosting server's common type of the same name: an endorsement, the approval of tag type -7. */
package MITI.server.services.common.tag.user;

public class Endorsement extends Approval
{
	public Endorsement(int id)
	{
		super(id, -7);
	}
}
