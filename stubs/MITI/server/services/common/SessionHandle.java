/* Stand-in for the hosting server's common type of the same name: the session of a signed-in user. */
package MITI.server.services.common;

public class SessionHandle
{
	/** The session the current thread works under. */
	private static final ThreadLocal<SessionHandle> userSession = new ThreadLocal<>();

	private final int userId;

	public SessionHandle(int userId)
	{
		this.userId = userId;
	}

	public int getUserId()
	{
		return userId;
	}

	/** Makes the session the one the current thread works under. */
	public static void setUserSession(SessionHandle session)
	{
		userSession.set(session);
	}

	/** Forgets the current thread's session. */
	public static void clear()
	{
		userSession.remove();
	}
}
