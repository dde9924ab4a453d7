/*
 * Collections are shareable user tags of type -10, keyed within each owner by name alone.
 * addCollection builds one from the given fields and owner and adds it without the user check, so
 * the result is null only when no row is written.
 */
package MITI.server.services.repository.impl.tag.user;

import MITI.server.services.common.ServiceException;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.user.UserCollection;
import MITI.server.services.repository.impl.database.RepositoryDataSource;

import java.util.Collection;

/**
 * Cache for collections.
 * 
 *  
 */
public class CollectionCache extends ShareableTagCache<UserCollection>
{

    public CollectionCache(RepositoryDataSource ds) throws ServiceException
    {
        super(ds, -10);
    }

    @Override
    protected UserCollection buildTag(int id, UserCollection tag)
    {
        return new UserCollection(id, tag);
    }

    @Override
    protected String getKey(UserCollection tag)
    {
        // Two collections of one owner with the same name share a key; the later one replaces the
        // earlier in that owner's map.
        return tag.getName();
    }
    
    public UserCollection addCollection(String name, String description, 
            Collection<ObjectIdentifier> sharedWith, UserCollection.RefreshSettings settings, 
            ObjectIdentifier user) throws ServiceException
    {
        // Id 0 is replaced by the cache count in add.
        UserCollection c = new UserCollection(0);
        c.setName(name);
        c.setDescription(description);
        c.setSharedWithGranteeIds(sharedWith);
        c.setRefreshSettings(settings);
        c.setUserId(user);
        c.setCreationTime(System.currentTimeMillis());
        c.setModificationTime(c.getCreationTime());
        return add(c, null);
    }
}
