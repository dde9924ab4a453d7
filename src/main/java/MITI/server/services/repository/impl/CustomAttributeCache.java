/*
 * Keeps an in-memory copy of the custom attribute definitions stored in the database, loaded once
 * at construction. Add, update and delete change the database and two maps, one keyed by id and
 * one keyed by name. All map access synchronizes on the id map, and readers receive copies so they
 * cannot alter cached entries. When an update drops scopes or an attribute is deleted, ModelCache
 * is searched for models whose technical or business profile owns those scopes. The stored values
 * in those models are then removed on a background thread.
 */
package MITI.server.services.repository.impl;

import MITI.bridges.profiles.ProfileIds;
import MITI.messages.MIR.MIRSDK;
import MITI.messages.MIRDbUtil.SVRUTL;
import MITI.sdk.profiles.impl.MIRProfileId;
import MITI.server.services.common.AuthenticationException;
import MITI.server.services.common.AuthorizationException;
import MITI.server.services.common.IllegalNameException;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.external.CustomAttribute;
import MITI.server.services.common.external.EntityType;
import MITI.server.services.repository.ModelInfo;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.statement.mir.CreateCustomAttribute;
import MITI.server.services.repository.impl.database.statement.mir.DeleteCustomAttribute;
import MITI.server.services.repository.impl.database.statement.mir.DeleteCustomAttributeValues;
import MITI.server.services.repository.impl.database.statement.mir.ListCustomAttributes;
import MITI.server.services.repository.impl.database.statement.mir.UpdateCustomAttribute;
import MITI.server.services.repository.profiles.RepositoryProfiles;
import MITI.util.database.MIRConnection;
import MITI.util.database.Transaction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class CustomAttributeCache 
{
    private RepositoryDataSource ds;
    private ModelCache models;
    
    /**
     * Ordered by id, so list() returns attributes in ascending id order. This map is also the lock
     * object for both maps.
     */
    private Map<Integer, CustomAttribute> cache = new TreeMap<Integer, CustomAttribute>();
    /**
     * Name index over the same objects as cache. addUdp and removeUdp always change both maps
     * together, which keeps the two consistent.
     */
    private Map<String, CustomAttribute> lookup = new HashMap<String, CustomAttribute>();

    
    /**
     * A ServiceException while loading is logged and the cache starts empty. Authentication and
     * authorization failures are not caught, so they abort construction.
     */
    public CustomAttributeCache(RepositoryDataSource ds, ModelCache models)
    throws AuthenticationException, AuthorizationException
    {
        this.ds = ds;
        this.models = models;
        try
        {
            fetchUdps();
        }
        catch (ServiceException e1)
        {
            MIRSDK.EXCEPTION.log(e1, e1.getMessage());
        }
    }
    
    public int add(CustomAttribute udp)
    throws ServiceException, AuthenticationException, AuthorizationException
    {
        // The name check, the database insert and the cache insert all run under one lock, so two
        // concurrent adds with the same name cannot both pass the check. The lock stays held for
        // the whole database round trip.
        synchronized (cache)
        {
            if (lookup.containsKey(udp.getName()))
            {
                throw new IllegalNameException(SVRUTL.ERR_NAME_ALREADY_EXISTS.getMessage());
            }
            
            // Works on a copy, so the caller's object never enters the cache; the copy also
            // receives the generated id.
            udp = new CustomAttribute(udp);
            
            final CustomAttribute att = udp;
            Transaction   transaction = new Transaction<Void>()
            {
               @Override
               protected Void run(MIRConnection connection)
               throws SQLException
               {
                   try
                   {
                       CreateCustomAttribute stmt = new CreateCustomAttribute(att);
                       ds.executeStatement(stmt);
                       
                       att.setId(stmt.getResult());
                   }
                   catch (ServiceException e)
                   {
                       // The run method declares only SQLException, so the service error is
                       // rewrapped, keeping its message.
                       throw new SQLException(e.getMessage());
                   }
                   return null;
               }
            };
            ds.executeTransaction(transaction);
            
            
            
            // Reached only if the transaction did not throw, so a failed insert leaves the cache
            // unchanged.
            addUdp(att);
            
            return att.getId();
        }
    }

    public void update(CustomAttribute udp) 
    throws ServiceException, AuthenticationException, AuthorizationException
    {
        // Collects the scope ids the existing attribute had but the updated one lacks. The set is
        // filled under the lock and read after it, to purge values left in dropped scopes.
        final TreeSet<Integer> deletedScopes = new TreeSet<Integer>();
        final CustomAttribute  att           = new CustomAttribute(udp);
        
        synchronized (cache)
        {
            // Rejects the update when a different attribute already uses the new name. An
            // unchanged name finds this same attribute and passes the check.
            CustomAttribute oldUdp = lookup.get(udp.getName());
            if (oldUdp != null && oldUdp.getId() != udp.getId())
            {
                throw new IllegalNameException(SVRUTL.ERR_NAME_ALREADY_EXISTS.getMessage());
            }

            CustomAttribute existing = cache.get(att.getId());
            // An id that is not in the cache makes the update a silent no-op, and nothing is
            // written to the database.
            if (existing == null)
            {
                return;
            }
            
            for (EntityType scope : existing.getScopes())
            {
                if (!att.appliesTo(scope.getId()))
                {
                    deletedScopes.add(scope.getId());
                }
            }
                    
            // The database is written first, then the cache entry is swapped. Removing the old
            // entry before adding the new one clears the old name from the lookup map in case the
            // name changed.
            ds.executeStatement(new UpdateCustomAttribute(att));
            
            removeUdp(existing);
            addUdp(att);
        }

        // Runs after the lock is released. For example, if scopes 4 and 9 were dropped, every
        // model whose profile matches the profile of scope 4 or 9 loses its values for this
        // attribute in those scopes.
        if (!deletedScopes.isEmpty())
        {
            final List<Integer> modelIds = getImpactedModels(deletedScopes);
            if (!modelIds.isEmpty())
            {
                // The purge runs on a new thread, so update returns before it finishes. Any
                // ServiceException on that thread is discarded without logging.
                new Thread()
                {
                   @Override
                   public void run()
                   {
                       try
                    {
                        ds.executeStatement(new DeleteCustomAttributeValues(att.getId(), modelIds,
                                deletedScopes));
                    }
                    catch (ServiceException ignored)
                    {
                    }
                   }
                }.start();
            }
        }
    }


    /**
     * Removal from the cache happens first, so the attribute disappears from reads before the
     * database delete finishes; that delete runs on its own thread and its errors are logged.
     */
    public void delete(final int udpId)
    throws ServiceException, AuthenticationException, AuthorizationException
    {
       CustomAttribute udp = null;
       
       synchronized (cache)
       {
           udp = cache.get(udpId);
           if (udp != null)
           {
               removeUdp(udp);
           }
       }
       if (udp != null)
       {
           // Every scope of the removed attribute counts here, because the whole attribute is gone
           // rather than just some of its scopes.
           TreeSet<Integer> scopes = new TreeSet<Integer>();
           
           for (EntityType scope : udp.getScopes())
           {
               scopes.add(scope.getId());
           }
           final List<Integer> modelIds = getImpactedModels(scopes);
           
           new Thread()
           {
              @Override
              public void run()
              {
                  try
                  {
                      ds.executeStatement(new DeleteCustomAttribute(udpId, modelIds));
                  }
                  catch (ServiceException e)
                  {
                      MIRSDK.EXCEPTION.log(e, e.getMessage());
                  }
              }
           }.start();
       }           
    }
    
    /**
     * Returns a copy, or null for an unknown id, so callers cannot change the cached entry.
     */
    public CustomAttribute get(int udpId)
    {
        CustomAttribute udp = null;
        synchronized (cache)
        {
            udp = cache.get(udpId);
        }
        if (udp != null)
        {
            return new CustomAttribute(udp);
        }
        return null;
    }
    
    public CustomAttribute get(String udpName)
    {
        CustomAttribute udp = null;
        
        synchronized (cache)
        {
            udp = lookup.get(udpName);
        }
        if (udp != null)
        {
            return new CustomAttribute(udp);
        }
        return null;
    }
    
    /**
     * Unlike get, this answers without making a copy. It is visible only within the package and to
     * subclasses.
     */
    protected boolean exists(String udpName)
    {
        synchronized(cache)
        {
            return lookup.containsKey(udpName);
        }
    }
    
    /**
     * Copies every entry while holding the lock, so the returned array is a snapshot that later
     * adds or deletes do not change.
     */
    public CustomAttribute[] list()
    {
        ArrayList<CustomAttribute> udps = new ArrayList<CustomAttribute>();
        synchronized (cache)
        {
            for (CustomAttribute udp : cache.values())
            {
                udps.add(new CustomAttribute(udp));
            }
        }        
        return udps.toArray(new CustomAttribute[udps.size()]);
    }

    /**
     * Builds the same kind of snapshot, limited to the attributes whose appliesTo accepts the
     * given object type id.
     */
    public CustomAttribute[] list(int objectTypeId)
    {
        ArrayList<CustomAttribute> udps = new ArrayList<CustomAttribute>();
        synchronized (cache)
        {
            for (CustomAttribute udp : cache.values())
            {
                if (udp.appliesTo(objectTypeId))
                {
                    udps.add(new CustomAttribute(udp));    
                }
            }
        }
        return udps.toArray(new CustomAttribute[udps.size()]);
    }
    
    
    /**
     * The database query runs before the lock is taken, so only the inserts into the maps are
     * synchronized.
     */
    private void fetchUdps()
    throws ServiceException, AuthenticationException, AuthorizationException
    {
        ListCustomAttributes stmt = new ListCustomAttributes();
        ds.executeStatement(stmt);
        CustomAttribute[] udps = stmt.getResults();
        synchronized (cache)
        {
            for (CustomAttribute udp : udps)
            {
                addUdp(udp);
            }
        }
    }
    
    /**
     * Stores the given object itself and fills each scope's display name from RepositoryProfiles.
     * The lock here is re-entrant, so callers that already hold it, such as add and update, do not
     * block.
     */
    private void addUdp(CustomAttribute udp)
    {
        synchronized(cache)
        {
            cache.put(udp.getId(), udp);
            lookup.put(udp.getName(), udp);
            
            for (EntityType scope : udp.getScopes())
            {
                scope.setDisplayName(RepositoryProfiles.getEntityName(scope.getId())); 
            }
        }
    }

    private void removeUdp(CustomAttribute udp)
    {
        synchronized(cache)
        {
            cache.remove(udp.getId());
            lookup.remove(udp.getName());
        }
    }
    

    
    /**
     * Maps each scope id to its profile id, counting 0 as ProfileIds.REPOSITORY, then picks the
     * models whose technical or business profile is in that set. For example, scopes with profiles
     * 0 and 7 match models that use REPOSITORY or 7 in either role. An empty input returns an
     * empty list without scanning the models.
     */
    private List<Integer> getImpactedModels(Collection<Integer> deletedScopes)
    {
        ArrayList<Integer> impactedModels = new ArrayList<Integer>();
        
        TreeSet<Integer> profileIds = new TreeSet<Integer>();
        for (int scopeId : deletedScopes)
        {
            int profileId = MIRProfileId.getProfileId(scopeId);
            if (profileId == 0)
            {
                profileId = ProfileIds.REPOSITORY;
            }
            profileIds.add(profileId);
        }
        if (!profileIds.isEmpty())
        {
            for (ModelInfo model : models.list())
            {
                if (profileIds.contains(model.getTechnicalProfileId()) ||
                        profileIds.contains(model.getBusinessProfileId()))
                {
                    impactedModels.add(model.getModelId());
                }
            }
        }
        
        return impactedModels;
    }
}
