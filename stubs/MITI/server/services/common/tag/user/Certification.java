/* Stand-in for the hosting server's common type of the same name: a certification, the approval of tag type -9. */
package MITI.server.services.common.tag.user;

public class Certification extends Approval
{
	public Certification(int id)
	{
		super(id, -9);
	}
}
