/*
 * Converts a SQLException into a ServiceException whose message depends on how the wrapped data
 * source classifies the error. Fatal errors use the shared fatal-error text, retry errors use a
 * retry-failed message, and anything else uses a generic SQL error message. In each branch the
 * original exception is attached as the cause.
 */
package MITI.server.services.repository.impl.database;

import MITI.messages.MIRDbUtil.DBUTL;
import MITI.messages.MIRDbUtil.SVRUTL;
import MITI.server.services.common.IllegalNameException;
import MITI.server.services.common.ServiceException;
import MITI.server.services.repository.DeleteDependenciesException;
import MITI.server.services.repository.DuplicateLabelException;
import MITI.util.database.CommonDataSource;
import MITI.util.database.DBErrorCodes;
import MITI.util.database.MIRDataSource;

import java.sql.SQLException;

public class RepositoryDataSource extends CommonDataSource<ServiceException>
{
	public RepositoryDataSource(MIRDataSource ds)
	{
		super(ds, ServiceException.class);
	}

	@Override
	public void handle(SQLException exception) throws DeleteDependenciesException, DuplicateLabelException, IllegalNameException, ServiceException
	{
		// Fatal is checked before retry, so an error code reported as both takes the fatal branch.
		DBErrorCodes error = ds.getErrorCode(exception);
		if (error.isFatalError())
		{
			throw new ServiceException(DBErrorCodes.getFatalErrorMsg(exception), exception);
		}
		else if (error.isRetryError())
		{
			String msg = DBUTL.ERR_DB_EXCEPTION_RETRY_FAILED.getMessage(Integer.toString(5), exception.getMessage());
			throw new ServiceException(msg, exception);
		}
		else
		{
			String msg = SVRUTL.ERR_SQL_EXCEPTION.getMessage(exception.getMessage());
			throw new ServiceException(msg, exception);
		}
	}
}
