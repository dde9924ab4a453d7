/* Stand-in for the hosting server's Services: it builds the sibling services the repository calls and hands each out. */
package MITI.server.services;

import MITI.server.services.audit.Audit;
import MITI.server.services.authorization.AuthorizationInternal;
import MITI.server.services.configuration.ConfigurationInternal;
import MITI.server.services.connection.internal.ConnectionInternal;
import MITI.server.services.documenter.Documenter;
import MITI.server.services.license.License;
import MITI.server.services.repository.Repository;
import MITI.server.services.schedule.internal.ScheduleInternal;
import MITI.server.services.search.internal.SearchInternal;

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
	private Repository repository;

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
