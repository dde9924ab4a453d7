/* Stand-in for the hosting server's common type of the same name: the session of a signed-in user. */
package MITI.server.services.common;

public class SessionHandle
{
	private final int userId;

	public SessionHandle(int userId)
	{
		this.userId = userId;
	}

	public int getUserId()
	{
		return userId;
	}
}
