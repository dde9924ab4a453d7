/* Stand-in for the hosting server's common type of the same name: a user's approval of an object, of tag type -7 (endorsement), -8 (warning) or -9 (certification). */
package MITI.server.services.common.tag.user;

public class Approval extends UserTag
{
	public Approval(int id, int type)
	{
		super(id, type);
	}

	public Approval(int id, Approval approval)
	{
		super(id, approval);
	}
}
