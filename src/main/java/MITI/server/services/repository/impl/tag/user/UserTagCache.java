/*
 * Adds user tags of one type: an optional check asks the database whether the user already has the
 * tag, then the subclass builds the tag with the current count as id, the row is written, and the
 * count advances and is stored only if a row was written. Adds are serialized on this cache
 * instance.
 */
package MITI.server.services.repository.impl.tag.user;

import MITI.server.services.common.ServiceException;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.user.UserTag;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.statement.tag.UpdateTagCacheCount;
import MITI.server.services.repository.impl.database.statement.tag.user.CreateUserTag;
import MITI.server.services.repository.impl.database.statement.tag.user.GetUserTag;
import MITI.server.services.repository.impl.tag.TagCache;

/**
 * Abstract class for user tag caches for given type.
 * 
 *  
 */
abstract public class UserTagCache<T extends UserTag> extends TagCache<T>
{
    protected UserTagCache(RepositoryDataSource ds, int type) throws ServiceException
    {
        super(ds, type);
    }
    
    /**
     * Redefine to create instance of a tag.
     */
    abstract protected T createTag(int id, T tag);
    
    public T add(T tag, ObjectIdentifier user) throws ServiceException
    {
        synchronized (this)
        {
            // user check
            if(user != null)
            {
                // For type -9 the owner is left out of the query; for other types the tag's owner
                // is passed.
                GetUserTag userStmt = new GetUserTag(user, tag.getId(), tag.getType(), tag.getType() == -9 ? null : tag.getUserId());
                ds.executeStatement(userStmt);
                // Any existing tag makes add return null without creating anything.
                if(userStmt.getResult() != null)
                {
                    return null;
                }
            }
            
            // add new tag
            T result = createTag(count, tag);
            CreateUserTag createStmt = new CreateUserTag(result);
            ds.executeStatement(createStmt);
            // Count 12 gives id 12 and stores 13 after a written row, while zero rows leave count
            // at 12 and return null.
            if(createStmt.getCount() > 0)
            {
                // increase the number
                ds.executeStatement(new UpdateTagCacheCount(type, ++count));
                return result;
            }
            else
            {
                // nothing was created
                return null;
            }
        }
    }
}
