package MITI.server.services.repository;

import MITI.server.services.common.ServiceException;

/** Thrown when an object cannot be deleted because other objects depend on it. */
public class DeleteDependenciesException extends ServiceException
{
	public DeleteDependenciesException(String message)
	{
		super(message);
	}
}
