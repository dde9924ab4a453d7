package MITI.server.services.repository;

import MITI.server.services.common.ServiceException;

/**
 * Thrown when a label of the same name already exists.
 */
public class DuplicateLabelException extends ServiceException
{
	/**
	 * Only a message is taken; there is no constructor with a cause.
	 */
	public DuplicateLabelException(String message)
	{
		super(message);
	}
}
