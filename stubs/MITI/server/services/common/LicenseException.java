/* Stand-in for the hosting server's common type of the same name: an error the services throw. */
package MITI.server.services.common;

public class LicenseException extends ServiceException
{
	public LicenseException(String message)
	{
		super(message);
	}
}
