/*
 * Base for the tag caches: the constructor stores the data source and type, then reads the stored
 * tag count and cache version for that type from the database, which subclasses use as the next
 * tag id and as a reload check.
 */
package MITI.server.services.repository.impl.tag;

import MITI.server.services.common.ServiceException;
import MITI.server.services.common.tag.Tag;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.statement.tag.GetTagCacheCount;
import MITI.server.services.repository.impl.database.statement.tag.GetTagCacheVersion;

/**
 * Abstract class for tag caches.
 * 
 * @param <T> tag type
 *  
 */
abstract public class TagCache<T extends Tag> 
{
    /**
     * Read from the database; subclasses hand it out as the next tag id and write it back after
     * each add.
     */
    protected int count;

    protected int version;

    protected int type;

    protected TagCache(RepositoryDataSource ds, int type) throws ServiceException
    {
        // Set before init, which runs both statements through ds.
        this.ds = ds;
        this.type = type;
        init();
    }

    private void init() throws ServiceException
    {
        GetTagCacheCount countStmt = new GetTagCacheCount(type);
        ds.executeStatement(countStmt);
        count = countStmt.getResult();
        
        GetTagCacheVersion versionStmt = new GetTagCacheVersion(type);
        ds.executeStatement(versionStmt);
        version = versionStmt.getResult();
    }

    protected RepositoryDataSource ds = null;
}
