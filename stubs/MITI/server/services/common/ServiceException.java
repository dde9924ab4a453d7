/* Stand-in for the hosting server's common type of the same name: the base error of the services. */
package MITI.server.services.common;

public class ServiceException extends Exception
{
	public ServiceException(String message)
	{
		super(message);
	}

	public ServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
