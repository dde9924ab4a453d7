/* Stand-in for the hosting server's common type of the same name: an error the services throw. */
package MITI.server.services.common;

public class AuthorizationException extends ServiceException
{
	public AuthorizationException(String message)
	{
		super(message);
	}
}
