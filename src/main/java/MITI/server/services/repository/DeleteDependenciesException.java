package MITI.server.services.repository;

import MITI.server.services.common.ServiceException;

/**
 * Thrown when objects cannot be deleted because others depend on them.
 */
public class DeleteDependenciesException extends ServiceException
{
	/**
	 * Only a message is taken; there is no constructor with a cause.
	 */
	public DeleteDependenciesException(String message)
	{
		super(message);
	}
}
