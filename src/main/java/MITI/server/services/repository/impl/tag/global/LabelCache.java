/*
 * Labels are global tags of type -3 holding only an id and a name, the stored string being the
 * name; the rename and delete hooks are empty, so those changes touch only the label row and the
 * maps.
 */
package MITI.server.services.repository.impl.tag.global;

import MITI.server.services.common.ServiceException;
import MITI.server.services.common.tag.global.Label;
import MITI.server.services.repository.impl.database.RepositoryDataSource;

/**
 * Cache for labels.
 * 
 *  
 */
public class LabelCache extends GlobalTagCache<Label>
{

    public LabelCache(RepositoryDataSource ds) throws ServiceException
    {
        super(ds, -3);
    }

    @Override
    protected Label createTag(int id, Label tag)
    {
        return new Label(id, tag.getName());
    }
    
    @Override
    protected Label createTag(int id, String name)
    {
        return new Label(id, name);
    }

    @Override
    protected void updateTag(Label oldTag, Label newTag)
    {
    }

    @Override
    protected void deleteTag(Label tag)
    {
    }
}
