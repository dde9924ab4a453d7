/*
 * Keeps every tag of one type in an id map and in per-owner maps keyed by the subclass's getKey.
 * The constructor loads all stored tags of the type; createTag copies a tag with buildTag and
 * registers the copy in both maps, so the add inherited from UserTagCache also caches the new tag.
 * update and delete change only the maps, and reads that return tags hand out buildTag copies
 * while holding the cache lock.
 */
package MITI.server.services.repository.impl.tag.user;

import MITI.server.services.common.ServiceException;
import MITI.server.services.common.tag.user.ShareableTag;
import MITI.server.services.common.tag.user.UserTag;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.statement.tag.user.ListAllUserTags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract cache for shareable user tags.
 * 
 *  
 */
abstract public class ShareableTagCache<T extends ShareableTag> extends UserTagCache<T> 
{
    /**
     * These fields are like GlobalTagCache's fields of the same names. Here cache is also the lock
     * object.
     */
    protected Map<Integer, T> cache = new TreeMap<Integer, T>();

    // first map key is user ID, second map key is element key
    protected Map<Integer, Map<String, T>> lookup = new TreeMap<Integer, Map<String, T>>();

    protected ShareableTagCache(RepositoryDataSource ds, int type) throws ServiceException
    {
        super(ds, type);
        // The subclass constructor has not run yet, so getKey and buildTag must not depend on
        // subclass fields.
        ListAllUserTags stmt = new ListAllUserTags(type, null, null);
        ds.executeStatement(stmt);
        
        // Field initializers have already run here, as they run right after super returns.
        synchronized (cache)
        {
            for (UserTag tag : stmt.getResults()) 
            {
                // Rows of other types in the result are skipped.
                if(tag.getType() == type)
                {
                    createTag(tag.getId(), (T)tag);
                }
            } 
        }
    }
    
    protected abstract T buildTag(int id, T tag);
    protected abstract String getKey(T tag);
    
    /**
     * Only the maps change; no statement runs. The owner's entry is found by the key of the given
     * tag, so passing the cached instance removes the key it was stored under.
     */
    public void delete(T tag)
    {
        synchronized (cache)
        {
            cache.remove(tag.getId());
            Map<String, T> lookupMap = lookup.get(tag.getUserId().getObjectId());
            if(lookupMap != null)
            {
                lookupMap.remove(getKey(tag));
            }
        }
    }

    public void update(T tag)
    {
        synchronized (cache)
        {
            T current = cache.get(tag.getId());
            if(current != null)
            {
                // The cached instance is passed so its old key is removed even when the name or
                // scope changed.
                delete(current);
                // Unknown ids are ignored; nothing is added.
                createTag(tag.getId(), tag);
            }
        }
    }
    
    public boolean isSystem(int id)
    {
        synchronized (cache)
        {
            ShareableTag tag = cache.get(id);
            // False for an unknown id.
            return tag != null && tag.isSystem();
        }
    }

    public T get(int uid, int id, boolean publicOnly)
    {
        synchronized (cache)
        {
            T tag = cache.get(id);
            // Owners always get their tag; others only when publicOnly is set and the tag is
            // public, so uid 5 asking for user 3's public tag gets it only with publicOnly true.
            if(tag == null || (tag.getUserId().getObjectId() != uid && !(publicOnly && tag.isPublic())))
            {
                return null;
            }
            return buildTag(tag.getId(), tag);
        }
    }
    
    public T get(int uid, T tagToFind)
    {
        synchronized (cache)
        {
            T result = null;
            // Looks only in uid's own map, by the key of tagToFind.
            Map<String, T> lookupMap = lookup.get(uid);
            if(lookupMap != null)
            {
                result = lookupMap.get(getKey(tagToFind));
                if(result != null)
                {
                    return buildTag(result.getId(), result);
                }
            }
        }
        return null;
    }
    
    public Collection<T> list(int uid, String fragment, boolean publicOnly)
    {
        ArrayList<T> collection = new ArrayList<T>();
        Pattern pattern = null;
        if(fragment != null)
        {
            // Quoting makes the fragment match literally, ignoring case, so "a.b" finds "A.B" but
            // not "axb".
            pattern = Pattern.compile(Pattern.quote(fragment), Pattern.CASE_INSENSITIVE);
        }
        
        synchronized (cache)
        {
            Collection<T> all = null;
            // Uid 0 lists every owner's tags; any other uid only its own.
            if(uid == 0)
            {
                all = cache.values();
            }
            else
            {            
                Map<String, T> lookupMap = lookup.get(uid);
                all = (lookupMap != null) ? lookupMap.values() : Collections.<T>emptyList();
            }
            for(T tag : all)
            {
                if(publicOnly && !tag.isPublic())
                {
                    continue;
                }
                if(pattern != null)
                {
                    Matcher nameMatcher = pattern.matcher(tag.getName());
                    // A tag passes when the fragment occurs in its name or its description.
                    if(!(nameMatcher.find() || pattern.matcher(tag.getDescription()).find()))
                    {
                        continue;
                    }
                }
                collection.add(buildTag(tag.getId(), tag));
            }
        }
        return collection;
    }
    
    @Override
    protected T createTag(int id, T tag)
    {
        // The maps hold the copy, not the given object.
        T copy = buildTag(id, tag);
        synchronized (cache)
        {
            cache.put(id, copy);
            Map<String, T> lookupMap = lookup.get(copy.getUserId().getObjectId());
            if(lookupMap == null)
            {
                lookupMap = new HashMap<String, T>();
                lookup.put(copy.getUserId().getObjectId(), lookupMap);
            }
            // A tag with the same owner and key replaces the previous entry in this map, though
            // both stay in cache by id.
            lookupMap.put(getKey(copy), copy);
        }
        return copy;
    }
}
