/*
 * Approvals are user tags of type -7; addApproval fills an approval for an object and owner, with
 * equal creation and modification times, and adds it with checkUser, so when checkUser is given an
 * existing matching tag makes it return null.
 */
package MITI.server.services.repository.impl.tag.user;

import MITI.server.services.common.ServiceException;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.user.Approval;
import MITI.server.services.repository.impl.database.RepositoryDataSource;

/**
 * Cache for approvals.
 * 
 *  
 */
public class ApprovalCache extends UserTagCache<Approval>
{
    public ApprovalCache(RepositoryDataSource ds) throws ServiceException
    {
        super(ds, -7);
    }
    
    @Override
    protected Approval createTag(int id, Approval tag)
    {
        return new Approval(id, tag);
    }
    
    public Approval addApproval(int objectType, String objectId, ObjectIdentifier user, 
            ObjectIdentifier checkUser) throws ServiceException
    {
        // Id 0 is replaced by the cache count in add.
        Approval tag = new Approval(0, objectType);
        // The object id is kept as the tag text.
        tag.setText(objectId);
        tag.setUserId(user);
        tag.setCreationTime(System.currentTimeMillis());
        tag.setModificationTime(tag.getCreationTime());
        return add(tag, checkUser);
    }
}
