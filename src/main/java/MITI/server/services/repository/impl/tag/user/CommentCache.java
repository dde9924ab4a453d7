/*
 * Comments are user tags of type -4; add stores text for an owner with equal creation and
 * modification times.
 */
package MITI.server.services.repository.impl.tag.user;

import MITI.server.services.common.ServiceException;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.user.Comment;
import MITI.server.services.repository.impl.database.RepositoryDataSource;

/**
 * Cache for comments.
 * 
 *  
 */
public class CommentCache extends UserTagCache<Comment>
{
    public CommentCache(RepositoryDataSource ds)throws ServiceException
    {
        super(ds, -4);
    }

    @Override
    protected Comment createTag(int id, Comment tag)
    {
        return new Comment(id, tag);
    }
    
    /**
     * user is the owner; add is called with a null check user, so no existing-tag query runs and
     * null means no row was written.
     */
    public Comment add(String text, ObjectIdentifier user) throws ServiceException
    {
        Comment c = new Comment(0);
        c.setText(text);
        c.setUserId(user);
        c.setCreationTime(System.currentTimeMillis());
        c.setModificationTime(c.getCreationTime());
        return add(c, null);
    }
}
