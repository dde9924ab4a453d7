/*
 * Worksheets are shareable user tags of type -11, added as given without the user check.
 */
package MITI.server.services.repository.impl.tag.user;

import MITI.server.services.common.ServiceException;
import MITI.server.services.common.tag.user.Worksheet;
import MITI.server.services.repository.impl.database.RepositoryDataSource;

/**
 * Cache for worksheets.
 * 
 *  
 */
public class WorksheetCache extends ShareableTagCache<Worksheet>
{
    public WorksheetCache(RepositoryDataSource ds) throws ServiceException
    {
        super(ds, -11);
    }

    @Override
    protected Worksheet buildTag(int id, Worksheet tag)
    {
        return new Worksheet(id, tag);
    }

    @Override
    protected String getKey(Worksheet tag)
    {
        // System worksheets are keyed by id, others by name, "##" and the scope string, so "Q1"
        // with no scope gives "Q1##" and one name may repeat under different scopes.
        return tag.isSystem() ? String.valueOf(tag.getId()) : tag.getName() + "##" + (tag.getScope() != null ? tag.getScope().toString() : "");
    }
    
    public Worksheet addWorksheet(Worksheet entity) throws ServiceException
    {
        return add(entity, null);
    }
}
