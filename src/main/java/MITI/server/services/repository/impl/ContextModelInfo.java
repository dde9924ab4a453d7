/*
 * Extends the base model record with two content identifiers, sets of related model ids and
 * stitching ids, and a counter that hands out object identifiers within the model. The id sets are
 * concurrent sorted sets, so several threads can read and change them, and they always iterate in
 * ascending order. getNextObjectId is synchronized so that concurrent callers each receive a
 * distinct number.
 */
package MITI.server.services.repository.impl;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.ModelInfo;

import java.util.Collection;
import java.util.concurrent.ConcurrentSkipListSet;

public class ContextModelInfo extends ModelInfo
{
    private ObjectIdentifier repoContentId;
    private ObjectIdentifier rootContentId;
    /**
     * Skip-list sets ignore an id that is already present and iterate in ascending order. That
     * ordering fixes the order of ids in the strings built by toString.
     */
    private ConcurrentSkipListSet<Integer> modelIds = new ConcurrentSkipListSet<Integer>();
    private ConcurrentSkipListSet<Integer> stitchingIds = new ConcurrentSkipListSet<Integer>();
    private int objectCounter;

    public ContextModelInfo(ObjectIdentifier modelId, int objectCount)
    {
        super(modelId);
        objectCounter = objectCount;
    }

    public ContextModelInfo(ModelInfo model)
    {
        super(model);
    }

    /**
     * Copies the ids into this object's own sets, so later changes to either object's sets do not
     * affect the other. The two content identifiers are shared references, not copies.
     */
    public ContextModelInfo(ContextModelInfo model)
    {
        super(model);
        repoContentId = model.repoContentId;
        rootContentId = model.rootContentId;
        modelIds.addAll(model.modelIds);
        stitchingIds.addAll(model.stitchingIds);
    }

    public ObjectIdentifier getRepoContentId()
    {
        return repoContentId;
    }

    public void setRepoContentId(ObjectIdentifier reposContentId)
    {
        this.repoContentId = reposContentId;
    }

    public ObjectIdentifier getRootContentId()
    {
        return rootContentId;
    }

    public void setRootContentId(ObjectIdentifier rootContentId)
    {
        this.rootContentId = rootContentId;
    }

    /**
     * Returns the live set, not a copy, so a caller that adds or removes ids changes this object.
     * getStitchingIds does the same.
     */
    public Collection<Integer> getModelIds()
    {
        return modelIds;
    }

    public String getModelIdsString()
    {
        return toString(modelIds);
    }

    public void addModelId(int modelId)
    {
        modelIds.add(modelId);
    }

    public void removeModelId(int modelId)
    {
        modelIds.remove(modelId);
    }

    public Collection<Integer> getStitchingIds()
    {
        return stitchingIds;
    }

    public String getStitchingIdsString()
    {
        return toString(stitchingIds);
    }

    public void addStitchingId(int stitchingId)
    {
        stitchingIds.add(stitchingId);
    }
    
    public void removeStitchingId(int stitchingId)
    {
        stitchingIds.remove(stitchingId);
    }
    
    public int getObjectCount()
    {
        return objectCounter;
    }
    
    /**
     * Pre-increments the counter. With a count of 5, the call returns an identifier numbered 6 and
     * leaves the count at 6.
     */
    public synchronized ObjectIdentifier getNextObjectId()
    {
        return new ObjectIdentifier(getModelId(), ++objectCounter);
    }
    
    /**
     * Joins the ids with commas and no spaces, for example {3, 7, 12} gives "3,7,12". An empty
     * collection yields null rather than an empty string.
     */
    public String toString(Collection<Integer> ids)
    {
        if (!ids.isEmpty())
        {
            StringBuilder buffer = new StringBuilder();
            for (int id : ids)
            {
                if (buffer.length() > 0)
                {
                    buffer.append(","); 
                }
                buffer.append(id);
            }
            return buffer.toString();
        }
        return null;
    }
}
