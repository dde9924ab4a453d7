/*
 * Semantic types are global tags of type -6 stored as XML. After the base load, the constructor
 * merges the bundled system types when the stored cache version differs from VERSION, and renames
 * or deletes are carried into the composite types that list the changed name.
 */
package MITI.server.services.repository.impl.tag.global;

import MITI.messages.MIR.MIRSDK;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.tag.global.SemanticType;
import MITI.server.services.common.tag.global.SemanticTypeSerializer;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.statement.tag.UpdateGlobalTag;
import MITI.server.services.repository.impl.database.statement.tag.UpdateTagCacheVersion;
import MITI.util.file.FileUtil;

import java.util.Collection;
import java.util.Scanner;

/**
 * Cache for semantic types.
 * 
 *  
 */
public class SemanticTypeCache extends GlobalTagCache<SemanticType>
{
    // increase this value to reload system types into repository
    private static final int VERSION = 2;
    
    public SemanticTypeCache(RepositoryDataSource ds) throws ServiceException
    {
        super(ds, -6);
        reloadSystemTypes();
    }
    
    private void reloadSystemTypes() throws ServiceException
    {
        // Runs only on a version mismatch: with stored version 1 and VERSION 2 the merge runs, and
        // once 2 is stored later starts skip it.
        if(version != VERSION)
        {
            synchronized (cache)
            {
                // The "\\A" delimiter makes next() return the whole resource as one token.
                try(Scanner in = new Scanner(SemanticTypeCache.class.getResourceAsStream("/semanticTypes/system.xml"), FileUtil.UTF8.name()).useDelimiter("\\A"))
                {
                    Collection<SemanticType> systemTypes = (Collection<SemanticType>) (Collection) SemanticTypeSerializer.fromXml(in.next());
                    for(SemanticType t : systemTypes)
                    {
                        // Matching is by name: new names are added with fresh ids, known names are
                        // updated.
                        SemanticType current = lookup.get(t.getName());
                        if(current == null)
                        {
                            add(t);
                        }
                        else
                        {
                            // Keeps the existing id and takes the rest from the system definition.
                            update(new SemanticType(current.getId(), t));                    
                        }
                    }
                    // Reached only when every add and update succeeded; any exception is logged
                    // and leaves the version unchanged, so the merge runs again on the next
                    // construction.
                    ds.executeStatement(new UpdateTagCacheVersion(type, VERSION));
                }
                catch(Exception e)
                {
                    MIRSDK.EXCEPTION.log(e, e.getMessage());
                }
            }
        }        
    }
    
    @Override
    protected SemanticType createTag(int id, SemanticType tag)
    {
        return new SemanticType(id, tag);
    }

    @Override
    protected SemanticType createTag(int id, String xml)
    {
        // The stored string is XML, parsed into a type with this id.
        return SemanticTypeSerializer.fromXml(id, xml);
    }

    /**
     * Composite types refer to their parts by name, so a rename is applied to, and stored for,
     * every composite that lists the old name.
     */
    @Override
    protected void updateTag(SemanticType oldTag, SemanticType newTag) throws ServiceException
    {
        // Changes the cached instances in place, then writes each changed one.
        for(SemanticType tag : cache.values())
        {
            if(tag.getDataType() == SemanticType.DataType.COMPOSITE && tag.getCompositeTypes().contains(oldTag.getName()))
            {
                tag.removeCompositeType(oldTag.getName());
                tag.addCompositeType(newTag.getName());
                ds.executeStatement(new UpdateGlobalTag(tag));
            }
        }
    }

    /**
     * Removes the deleted name from, and stores, every composite type that lists it.
     */
    @Override
    protected void deleteTag(SemanticType tag) throws ServiceException
    {
        for(SemanticType t : cache.values())
        {
            if(t.getDataType() == SemanticType.DataType.COMPOSITE && t.getCompositeTypes().contains(tag.getName()))
            {
                t.removeCompositeType(tag.getName());
                ds.executeStatement(new UpdateGlobalTag(t));
            }
        }
    }
}
