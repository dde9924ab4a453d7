/*
 * Holds every tag of one type in memory, in an id-ordered map and a name map, filled by reload at
 * construction and kept in step with the database by add, update and delete. Each public method
 * locks on cache, writes the row first and then changes both maps, and each getter returns a new
 * instance built by createTag rather than the cached object. Subclasses build the tags and supply
 * update and delete hooks, which run last, under the same lock.
 */
package MITI.server.services.repository.impl.tag.global;

import MITI.messages.MIRDbUtil.SVRUTL;
import MITI.messages.MIRRepositoryImpl.REPO;
import MITI.server.services.common.IllegalNameException;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.tag.global.GlobalTag;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.statement.tag.UntagContentObject;
import MITI.server.services.repository.impl.database.statement.tag.UntagModelObject;
import MITI.server.services.repository.impl.database.statement.tag.UpdateGlobalTag;
import MITI.server.services.repository.impl.database.statement.tag.UpdateTagCacheCount;
import MITI.server.services.repository.impl.database.statement.tag.global.CreateGlobalTag;
import MITI.server.services.repository.impl.database.statement.tag.global.DeleteGlobalTag;
import MITI.server.services.repository.impl.database.statement.tag.global.ListGlobalTags;
import MITI.server.services.repository.impl.tag.TagCache;
import MITI.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Abstract class for global tag caches.
 * 
 * @param <T> tag type
 *  
 */
abstract public class GlobalTagCache<T extends GlobalTag> extends TagCache<T>
{

    protected GlobalTagCache(RepositoryDataSource ds, int type) throws ServiceException
    {
        super(ds, type);
        // Runs after TagCache has read count, version and type, so the list statement has its
        // type.
        reload();
    }

    public void reload() throws ServiceException
    {
        ListGlobalTags list = new ListGlobalTags(type);
        ds.executeStatement(list);
        T tag;
        // The list is read outside the lock; the maps are cleared and refilled under it, so
        // readers see either the old or the new contents.
        synchronized (cache)
        {
            cache.clear();
            lookup.clear();
            for (Pair<Integer, String> pair : list.getResults())
            {
                tag = createTag(pair.obj1, pair.obj2);
                // Rows for which createTag returns null are left out.
                if (tag != null)
                {
                    addTag(tag);
                }
            }
        }
    }
    
    /**
     * Builds a new instance with the given id from an existing tag; used both for copies and for
     * new ids.
     */
    protected abstract T createTag(int id, T tag);
    
    /**
     * Builds a tag from a stored id and string, as listed by reload.
     */
    protected abstract T createTag(int id, String name);
    
    /**
     * Hook called after the row is updated and the maps hold newTag.
     */
    protected abstract void updateTag(T oldTag, T newTag) throws ServiceException;
    
    /**
     * Hook called after the row is deleted and the tag is gone from both maps.
     */
    protected abstract void deleteTag(T tag) throws ServiceException;

    public T add(T tag) throws ServiceException
    {
        T newTag;
        synchronized (cache)
        {
            // Names are unique across the cache; a duplicate throws before any id is used.
            if (lookup.containsKey(tag.getName()))
            {
                throw new IllegalNameException(SVRUTL.ERR_NAME_ALREADY_EXISTS.getMessage());
            }
            // The id is the current count, which then advances: with count 7 the tag gets id 7,
            // and 8 is stored after the row and the maps are written.
            newTag = createTag(count++, tag);
            ds.executeStatement(new CreateGlobalTag(newTag));
            addTag(newTag);
            ds.executeStatement(new UpdateTagCacheCount(type, count));
        }
        return newTag;
    }

    public void update(T tag) throws ServiceException
    {
        synchronized (cache)
        {
            T oldTag = cache.get(tag.getId());
            if (oldTag == null)
            {
                throw new ServiceException(REPO.ERR_UDP_NOT_FOUND.getMessage());
            }
            // A new name must be free; the old name entry is dropped once the row is updated.
            if (!oldTag.getName().equals(tag.getName()))
            {
                if (lookup.containsKey(tag.getName()))
                {
                    throw new IllegalNameException(SVRUTL.ERR_NAME_ALREADY_EXISTS.getMessage());
                }
            }
            // The cache keeps its own instance, not the caller's.
            T newTag = createTag(tag.getId(), tag);
            ds.executeStatement(new UpdateGlobalTag(newTag));
            // The old name entry is removed first, as addTag only adds the new name.
            lookup.remove(oldTag.getName());
            addTag(newTag);
            updateTag(oldTag, newTag);
        }
    }

    public void delete(int id) throws ServiceException
    {
        synchronized (cache)
        {
            // An unknown id is ignored without error.
            T tag = cache.get(id);
            if (tag != null)
            {
                // References from model and content objects are removed before the tag row itself.
                ds.executeStatement(new UntagModelObject(tag, null));
                ds.executeStatement(new UntagContentObject(tag, 0, null));
                ds.executeStatement(new DeleteGlobalTag(tag));
                removeTag(tag);
                deleteTag(tag);
            }
        }
    }

    /**
     * Returns a copy, or null when the id is unknown, so callers cannot change cached state. The
     * copy is made under the lock, as renames and deletes change composite tags under it.
     */
    public T get(int id)
    {
        T tag = null;
        synchronized (cache)
        {
            tag = cache.get(id);
            if (tag != null)
            {
                return createTag(tag.getId(), tag);
            }
            else
            {
                return null;
            }
        }
    }

    public T get(String name)
    {
        T tag = null;
        synchronized (cache)
        {
            // Exact, case-sensitive match on the name.
            tag = lookup.get(name);
            if (tag != null)
            {
                return createTag(tag.getId(), tag);
            }
            else
            {
                return null;
            }
        }
    }

    public boolean exists(String name)
    {
        synchronized (cache)
        {
            return lookup.containsKey(name);
        }
    }

    /**
     * Returns copies in ascending id order, as cache is a TreeMap.
     */
    public Collection<T> list()
    {
        ArrayList<T> list = new ArrayList<T>();
        synchronized (cache)
        {
            for (T tag : cache.values())
            {
                list.add(createTag(tag.getId(), tag));
            }
        }
        return list;
    }

    /**
     * Locks again on cache; callers already hold that lock, which Java allows for the same thread.
     */
    private void addTag(T tag)
    {
        synchronized (cache)
        {
            cache.put(tag.getId(), tag);
            lookup.put(tag.getName(), tag);
        }
    }

    private void removeTag(T tag)
    {
        synchronized (cache)
        {
            cache.remove(tag.getId());
            lookup.remove(tag.getName());
        }
    }

    /**
     * Id to tag; also the lock object for all access to both maps.
     */
    protected Map<Integer, T> cache = new TreeMap<Integer, T>();

    /**
     * Name to the same tag instances held in cache.
     */
    protected Map<String, T> lookup = new HashMap<String, T>();
}
