/*
 * Dashboards are shareable user tags of type -14, added as given without the user check.
 */
package MITI.server.services.repository.impl.tag.user;

import MITI.server.services.common.ServiceException;
import MITI.server.services.common.tag.user.Dashboard;
import MITI.server.services.repository.impl.database.RepositoryDataSource;

/**
 * Cache for dashboards.
 * 
 *  
 */
public class DashboardCache extends ShareableTagCache<Dashboard>
{
    public DashboardCache(RepositoryDataSource ds) throws ServiceException
    {
        super(ds, -14);
    }

    @Override
    protected Dashboard buildTag(int id, Dashboard tag)
    {
        return new Dashboard(id, tag);
    }
    
    @Override
    protected String getKey(Dashboard tag)
    {
        // System dashboards are keyed by id, others by name, "##" and the scope string, so "Sales"
        // with no scope gives "Sales##" and one name may repeat under different scopes.
        return tag.isSystem() ? String.valueOf(tag.getId()) : tag.getName() + "##" + (tag.getScope() != null ? tag.getScope().toString() : "");
    }
    
    public Dashboard addDashboard(Dashboard entity) throws ServiceException
    {
        return add(entity, null);
    }
}
