/* Stand-in for the hosting server's Services: it builds the sibling services and, under the system session, the repository service on a data source, and hands each out. */
package MITI.server.services;

import MITI.server.services.audit.Audit;
import MITI.server.services.authorization.AuthorizationInternal;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.SessionHandle;
import MITI.server.services.configuration.ConfigurationInternal;
import MITI.server.services.connection.internal.ConnectionInternal;
import MITI.server.services.documenter.Documenter;
import MITI.server.services.license.License;
import MITI.server.services.repository.Repository;
import MITI.server.services.repository.impl.RepositoryImpl;
import MITI.server.services.schedule.internal.ScheduleInternal;
import MITI.server.services.search.internal.SearchInternal;
import MITI.util.database.MIRDataSource;

public class Services
{
	private final AuthorizationInternal authorization = new AuthorizationInternal();
	private final Audit audit = new Audit();
	private final SearchInternal search = new SearchInternal();
	private final ScheduleInternal schedule = new ScheduleInternal();
	private final ConnectionInternal connection = new ConnectionInternal();
	private final ConfigurationInternal configuration = new ConfigurationInternal();
	private final License license = new License();
	private final Documenter documenter = new Documenter();
	private final Repository repository;

	public Services(SessionHandle systemSession, MIRDataSource ds) throws ServiceException
	{
		repository = new RepositoryImpl(systemSession, this, ds);
	}

	public Repository getRepository()
	{
		return repository;
	}

	public AuthorizationInternal getAuthorization()
	{
		return authorization;
	}

	public Audit getAudit()
	{
		return audit;
	}

	public SearchInternal getSearch()
	{
		return search;
	}

	public ScheduleInternal getSchedule()
	{
		return schedule;
	}

	public ConnectionInternal getConnection()
	{
		return connection;
	}

	public ConfigurationInternal getConfiguration()
	{
		return configuration;
	}

	public License getLicense()
	{
		return license;
	}

	public Documenter getDocumenter()
	{
		return documenter;
	}
}
