package MITI.server.services.repository.impl;

import MITI.MIRException;
import MITI.messages.MIRDbUtil.SVRUTL;
import MITI.server.services.Services;
import MITI.server.services.authentication.Authentication;
import MITI.server.services.common.AuthenticationException;
import MITI.server.services.common.AuthorizationException;
import MITI.server.services.common.IllegalNameException;
import MITI.server.services.common.LicenseException;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.TagStatus;
import MITI.server.services.common.tag.global.Label;
import MITI.server.services.common.tag.user.Approval;
import MITI.server.services.common.tag.user.Comment;
import MITI.server.services.common.tag.user.FavoriteUserTag;
import MITI.server.services.common.tag.user.Worksheet;
import MITI.server.services.repository.DuplicateLabelException;
import MITI.server.services.repository.Repository;
import MITI.server.services.repository.RepositoryInternal;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.statement.tag.UntagContentObject;
import MITI.server.services.repository.impl.database.statement.tag.UntagModelObject;
import MITI.server.services.repository.impl.database.statement.tag.global.labels.GetLabels;
import MITI.server.services.repository.impl.database.statement.tag.global.labels.ListBusinessLabels;
import MITI.server.services.repository.impl.database.statement.tag.global.labels.ListLabeledBusinessEntities;
import MITI.server.services.repository.impl.database.statement.tag.global.labels.ListLabeledTechnicalEntities;
import MITI.server.services.repository.impl.database.statement.tag.global.labels.ListLabels;
import MITI.server.services.repository.impl.database.statement.tag.global.labels.ListTechnicalLabels;
import MITI.server.services.repository.impl.database.statement.tag.user.CreateUserTag;
import MITI.server.services.repository.impl.database.statement.tag.user.DeleteUserTag;
import MITI.server.services.repository.impl.database.statement.tag.user.ListUserTagIds;
import MITI.server.services.repository.impl.database.statement.tag.user.UpdateUserTag;
import MITI.server.services.repository.impl.database.statement.tag.user.comments.GetComments;
import MITI.server.services.repository.impl.database.statement.tag.user.comments.ListCommentedBusinessEntities;
import MITI.server.services.repository.impl.database.statement.tag.user.comments.ListComments;
import MITI.server.services.repository.impl.tag.global.LabelCache;
import MITI.server.services.repository.impl.tag.user.ApprovalCache;
import MITI.server.services.repository.impl.tag.user.CommentCache;
import MITI.server.services.repository.impl.tag.user.WorksheetCache;
import MITI.util.Pair;
import MITI.util.database.MIRConnection;
import MITI.util.database.Transaction;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * These fields start as null and are used without checks, so they must be assigned before any
 * method is called.
 */
public class RepositoryImpl extends RepositoryInternal {

  private RepositoryDataSource ds = null;
  private Services services = null;

  private ApprovalCache approvalCache = null;
  private CommentCache commentCache = null;
  private LabelCache labelCache = null;
  private WorksheetCache worksheetCache = null;

  /* COMMENTS */

  @Override
  public Comment[] listCommentedBusinessEntities (SessionHandle handle, ObjectIdentifier modelId) throws AuthenticationException, AuthorizationException, ServiceException {
    checkReadObject(handle, modelId);
    ListComments lc = new ListCommentedBusinessEntities(modelId.getModelId());
    ds.executeStatement(lc);
    return lc.getResults();
  }

  @Override
  public Comment[] getComments (SessionHandle handle, ObjectIdentifier objId) throws AuthenticationException, AuthorizationException, ServiceException {
    checkReadObject(handle, objId);
    ListComments lc = new GetComments(objId);
    ds.executeStatement(lc);
    return lc.getResults();
  }

  @Override
  public Comment addComment (final SessionHandle sessionId, final ObjectIdentifier objectId, final String text, final int objectId2) throws AuthenticationException, AuthorizationException, ServiceException {
    checkReadObject(sessionId, objectId);

    Transaction<Comment> transaction = new Transaction<Comment>() {
      @Override
      protected Comment run (MIRConnection connection) throws SQLException, AuthenticationException, AuthorizationException, ServiceException {
        int curObjectId2 = objectId2;
        // A nonzero objectId2 names the comment's author, but it is kept only when the caller can
        // manage objectId. Otherwise, and always when objectId2 is 0, the comment is attributed to
        // the session user.
        if (curObjectId2 != 0) {
          if (! services.getAuthorization().canManageObject(sessionId, objectId)) {
            curObjectId2 = sessionId.getUserId();
          }
        } else {
          curObjectId2 = sessionId.getUserId();
        }

        // The author is stored as an identifier in the ROOT model. A null result means nothing was
        // added, so the object is neither tagged nor reindexed, and null is returned.
        Comment c = commentCache.add(text, new ObjectIdentifier(Repository.ROOT.getModelId(), curObjectId2));
        if (c != null) {
          tagObject(sessionId, c, objectId, TagStatus.APPROVED);
          updateSearch(objectId);
        }
        return c;
      }
    };

    return ds.executeTransaction(transaction);
  }

  @Override
  public boolean editComment (SessionHandle handle, ObjectIdentifier objId, int commentId, String text) throws AuthenticationException, AuthorizationException, ServiceException {
    // This always returns true, and failures arrive as exceptions.
    editUserTag(handle, objId, commentId, -4, text);
    return true;
  }

  @Override
  public boolean deleteComment (SessionHandle handle, int commentId, ObjectIdentifier objId) throws AuthenticationException, AuthorizationException, ServiceException {
    removeUserTag(handle, objId, commentId, -4);
    return true;
  }

  /**
   * There is no read check here, and the approval is always attributed to the session user.
   */
  private Approval addApproval (final SessionHandle sessionId, final ObjectIdentifier objectId, final int type, final String name) throws AuthenticationException, AuthorizationException, ServiceException {

    Transaction<Approval> transaction = new Transaction<Approval>() {
      @Override
      protected Approval run (MIRConnection connection) throws SQLException, AuthenticationException, AuthorizationException, ServiceException {
        Approval approval = approvalCache.addApproval(type, name, new ObjectIdentifier(Repository.ROOT.getModelId(), sessionId.getUserId()), objectId);
        if (approval != null) {
          tagObject(sessionId, approval, objectId, TagStatus.APPROVED);
          updateSearch(objectId);
        }
        return approval;
      }
    };

    return ds.executeTransaction(transaction);
  }

  /* GLOBAL LABELS */

  @Override
  public void reloadAnnotations () throws AuthenticationException, AuthorizationException, ServiceException {
    // This only reloads the label cache, and needs no session.
    labelCache.reload();
  }

  @Override
  public Collection<Label> listLabels (SessionHandle handle) throws AuthenticationException, AuthorizationException, ServiceException {
    // This is served from the label cache without a read check.
    return labelCache.list();
  }

  @Override
  public Label getLabel (SessionHandle handle, String name) throws AuthenticationException, AuthorizationException, ServiceException {
    return labelCache.get(name);
  }

  @Override
  public Label getLabel (SessionHandle handle, int labelId) throws AuthenticationException, AuthorizationException, ServiceException {
    return labelCache.get(labelId);
  }

  @Override
  public Map<Label, Integer> listTechnicalLabels (SessionHandle handle, ObjectIdentifier contextId, boolean sharedModels) throws AuthenticationException, AuthorizationException, ServiceException {
    // The read check uses the caller's object, and only afterwards is the context widened to its
    // root model.
    checkReadObject(handle, contextId);
    contextId = getRootModelId(handle, contextId);

    Map<Label, Integer> labels = new TreeMap<Label, Integer>();
    ListLabels ll = new ListTechnicalLabels(getContextModels(contextId, sharedModels));
    ds.executeStatement(ll);

    Label label;
    // Each pair holds a label id and its value. Ids no longer in the label cache are dropped, and
    // the TreeMap orders the result by Label's own ordering.
    for (Pair<Integer, Integer> labelId : ll.getResults()) {
      label = labelCache.get(labelId.obj1);
      if (label != null) {
        labels.put(label, labelId.obj2);
      }
    }
    return labels;
  }

  @Override
  public Map<Label, Integer> listBusinessLabels (SessionHandle handle, ObjectIdentifier contextId) throws AuthenticationException, AuthorizationException, ServiceException {
    checkReadObject(handle, contextId);
    contextId = getRootModelId(handle, contextId);

    Map<Label, Integer> labels = new TreeMap<Label, Integer>();
    ListLabels ll = new ListBusinessLabels(getContextModels(contextId, true));
    ds.executeStatement(ll);

    Label label;
    for (Pair<Integer, Integer> labelId : ll.getResults()) {
      label = labelCache.get(labelId.obj1);
      if (label != null) {
        labels.put(label, labelId.obj2);
      }
    }
    return labels;
  }

  @Override
  public Entity[] listLabeledTechnicalEntities (SessionHandle handle, String label, ObjectIdentifier contextId, boolean includeSharedModels) throws AuthenticationException, AuthorizationException, ServiceException {
    // A null context requires an application admin, and the null is passed on to getContextModels.
    // Otherwise the read check runs against the given object before it is replaced by its root
    // model.
    if (contextId == null) {
      checkApplicationAdminSesion(handle);
    } else {
      checkReadObject(handle, contextId);
      contextId = getRootModelId(handle, contextId);
    }

    // An unknown label name yields an empty array, never null.
    Label l = labelCache.get(label);
    if (l != null) {
      ListLabeledTechnicalEntities lle = new ListLabeledTechnicalEntities(l.getId(), getContextModels(contextId, includeSharedModels));
      ds.executeStatement(lle);
      Collection<Entity> lEntities = lle.getResults();
      Entity[] entities = lEntities.toArray(new Entity[lEntities.size()]);
      return entities;
    }

    return new Entity[0];
  }

  @Override
  public Entity[] listLabeledBusinessEntities (SessionHandle handle, String label, ObjectIdentifier contextId, AttributeType[] entityTypes) throws AuthenticationException, AuthorizationException, ServiceException {
    if (contextId == null) {
      checkApplicationAdminSesion(handle);
    } else {
      checkReadObject(handle, contextId);
      contextId = getRootModelId(handle, contextId);
    }

    Label l = labelCache.get(label);
    if (l != null) {
      ListLabeledBusinessEntities lle = new ListLabeledBusinessEntities(l.getId(), getContextModels(contextId, true), entityTypes);
      ds.executeStatement(lle);
      Collection<Entity> lEntities = lle.getResults();
      Entity[] entities = lEntities.toArray(new Entity[lEntities.size()]);
      return entities;
    }

    return new Entity[0];
  }

  @Override
  public Label createLabel (SessionHandle handle, String name) throws AuthenticationException, AuthorizationException, DuplicateLabelException, ServiceException {
    checkApplicationAdminSesion(handle);

    // An existing label with this name is returned as is, and no transaction is used.
    Label l = labelCache.get(name);
    if (l == null) {
      l = labelCache.add(new Label(0, name));
    }

    return l;
  }

  @Override
  public void deleteLabel (SessionHandle handle, String name, ObjectIdentifier contextId) throws AuthenticationException, AuthorizationException, ServiceException {
    checkApplicationAdminSesion(handle);

    // Deleting an unknown name is a no-op.
    final Label label = labelCache.get(name);
    if (label != null) {
      Transaction<Void> transaction = new Transaction<Void>() {
        @Override
        protected Void run (MIRConnection connection) throws AuthenticationException, AuthorizationException, LicenseException, ServiceException {
          labelCache.delete(label.getId());
          return null;
        }
      };

      ds.executeTransaction(transaction);
    }
  }

  @Override
  public Collection<Label> getLabels (SessionHandle handle, ObjectIdentifier objectId) throws AuthenticationException, AuthorizationException, ServiceException {
    checkReadObject(handle, objectId);
    GetLabels cl = new GetLabels(objectId);
    ds.executeStatement(cl);

    return cl.getResults();
  }

  @Override
  public Label addLabel (final SessionHandle sessionId, final String name, final ObjectIdentifier objectId) throws AuthenticationException, AuthorizationException, DuplicateLabelException, ServiceException {
    checkReadObject(sessionId, objectId);

    Transaction<Label> transaction = new Transaction<Label>() {
      @Override
      protected Label run (MIRConnection connection) throws SQLException, AuthenticationException, AuthorizationException, ServiceException {
        // Unlike createLabel, this adds a missing global label for any user who can read objectId.
        // The new label is added within the same transaction as the tagging.
        Label label = labelCache.get(name);
        if (label == null) {
          label = labelCache.add(new Label(0, name));
        }

        tagObject(sessionId, label, objectId, TagStatus.APPROVED);
        updateSearch(objectId);
        return label;
      }
    };

    // The label cache is reloaded on failure because labelCache.add may already have run inside
    // the rolled-back transaction. Reloading brings the cache back in line with what the database
    // holds, and the original exception is then rethrown.
    try {
      return ds.executeTransaction(transaction);
    } catch (ServiceException e) {
      labelCache.reload();
      throw e;
    }
  }

  @Override
  public void removeLabel (final SessionHandle sessionId, final String name, final ObjectIdentifier objectId) throws AuthenticationException, AuthorizationException, ServiceException {
    checkReadObject(sessionId, objectId);

    Transaction<Void> transaction = new Transaction<Void>() {
      @Override
      protected Void run (MIRConnection connection) throws SQLException, AuthenticationException, AuthorizationException, ServiceException {
        // An unknown label name does nothing. Only the tag is removed, never the global label.
        Label label = labelCache.get(name);
        if (label != null) {
          untagObject(sessionId, label, objectId);
          updateSearch(objectId);
        }

        return null;
      }
    };

    ds.executeTransaction(transaction);
  }

  /* WORKSHEETS */

    @Override
  public int countWorksheets(SessionHandle handle,
      ObjectIdentifier objectId)
  throws AuthenticationException, AuthorizationException, ServiceException {
    checkReadObject(handle, objectId);

    int n = 0;
    Collection<Worksheet> ws = worksheetCache.list(objectId.getObjectId(), null, false);
    for (Worksheet w : ws) {
      // Only worksheets with a null scope are counted, with no visibility filter.
      // countDefaultWorksheets counts the rest of the same list.
      if (w.getScope() == null) {
        n++;
      }
    }
    return n;
  }

  @Override
  public Collection<Worksheet> listWorksheets (SessionHandle handle)
  throws AuthenticationException, AuthorizationException, ServiceException {
    return listWorksheets(handle, handle.getUserId(), null, false);
  }

  @Override
  public Collection<Worksheet> listFavoriteWorksheets (SessionHandle handle)
  throws AuthenticationException, AuthorizationException, ServiceException {
    Collection<Worksheet> worksheets = new ArrayList<Worksheet>();

    ListUserTagIds statement = new ListUserTagIds(-13, handle.getUserId());
    ds.executeStatement(statement);

    // Each id is resolved through the cache, and ids whose worksheet is not visible are skipped.
    for (Integer id : statement.getResults()) {
      Worksheet worksheet = worksheetCache.get(handle.getUserId(), id.intValue(), true);
      if (isVisibleUserTag(handle, worksheet)) {
        worksheets.add(buildTag(handle, worksheet));
      }
    }

    return worksheets;
  }

  @Override
  public Collection<Worksheet> listPublicWorksheets (SessionHandle handle, ObjectIdentifier context, String text)
  throws AuthenticationException, AuthorizationException, ServiceException {
    return listWorksheets(handle, (context != null ? context.getObjectId() : 0), text, false);
  }

  @Override
  public Collection<Worksheet> listSystemWorksheets (SessionHandle handle)
  throws AuthenticationException, AuthorizationException, ServiceException {
    // Admins get every system worksheet. Other users get only those passing isVisibleUserTag.
    return listWorksheets(handle, Authentication.SYSTEM_USER.getObjectId(), null, services.getAuthorization().isApplicationAdmin(handle));
  }

  private Collection<Worksheet> listWorksheets (SessionHandle handle, int objectId, String text, boolean all)
  throws AuthenticationException, AuthorizationException, ServiceException {
    Collection<Worksheet> worksheets = new ArrayList<Worksheet>();

    // The cache's restricting flag is set only when not listing all and the owner differs from the
    // caller. For example, with caller 7 and owner 7 the flag is false, and with owner 0 (no
    // context) it is true.
    Collection<Worksheet> lWs = worksheetCache.list(objectId, text, (!all && handle.getUserId() != objectId));
    for (Worksheet w : lWs) {
      // Worksheets with a non-null scope are default worksheets and are left out here. They are
      // served by listDefaultWorksheets.
      if ((w.getScope() == null) && (all || isVisibleUserTag(handle, w))){
        worksheets.add(buildTag(handle, w));
      }
    }

    return worksheets;
  }

  @Override
  public int countDefaultWorksheets(SessionHandle handle,
      ObjectIdentifier objectId)
  throws AuthenticationException, AuthorizationException, ServiceException {
    checkReadObject(handle, objectId);

    int n = 0;
    Collection<Worksheet> ws = worksheetCache.list(objectId.getObjectId(), null, false);
    for (Worksheet w : ws) {
      if (w.getScope() != null) {
        n++;
      }
    }
    return n;
  }

  @Override
  public Collection<Worksheet> listDefaultWorksheets (SessionHandle handle, Worksheet.Scope scope)
  throws AuthenticationException, AuthorizationException, ServiceException {
    return listDefaultWorksheets(handle, handle.getUserId(), scope, false);
  }

  @Override
  public Collection<Worksheet> listSystemDefaultWorksheets (SessionHandle handle, Worksheet.Scope scope)
  throws AuthenticationException, AuthorizationException, ServiceException {
    // Asking for all scopes at once needs an application admin. A single scope may be listed by
    // anyone, and non-admins then see only visible worksheets.
    if (scope == null) {
      checkApplicationAdminSesion(handle);
    }

    return listDefaultWorksheets(handle, Authentication.SYSTEM_USER.getObjectId(), scope, services.getAuthorization().isApplicationAdmin(handle));
  }

  private Collection<Worksheet> listDefaultWorksheets (SessionHandle handle, int objectId, Worksheet.Scope scope, boolean all)
  throws AuthenticationException, AuthorizationException, ServiceException {
    Collection<Worksheet> worksheets = new ArrayList<Worksheet>();

    for (Worksheet w : worksheetCache.list(objectId, null, false)) {
      // A null scope matches any default worksheet. A given scope must compare equal to the
      // worksheet's scope.
      if (w.getScope() != null && (scope == null || w.getScope().compareTo(scope) == 0)) {
        if (all || isVisibleUserTag(handle, w)) {
          worksheets.add(buildTag(handle, w));
        }
      }
    }

    return worksheets;
  }

  @Override
  public Worksheet getWorksheet (SessionHandle handle, int worksheetId)
  throws AuthenticationException, AuthorizationException, ServiceException {
    int userId = handle.getUserId();
    // Only an application admin reads a system worksheet as the system user, and that lookup skips
    // the visibility check. Anyone else looks it up under their own id, must pass
    // isVisibleUserTag, and gets null if they don't.
    if (worksheetCache.isSystem(worksheetId)) {
      if (services.getAuthorization().isApplicationAdmin(handle)) {
        userId = Authentication.SYSTEM_USER.getObjectId();
      }
    }

    Worksheet w = worksheetCache.get(userId, worksheetId, true);
    if (userId == Authentication.SYSTEM_USER.getObjectId() || isVisibleUserTag(handle, w)) {
      return buildTag(handle, w);
    }

    return null;
  }

  @Override
  public Worksheet createWorksheet (SessionHandle handle, Worksheet worksheet, boolean system)
  throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException {
    int userId = handle.getUserId();
    if (system) {
      checkApplicationAdminSesion(handle);
      userId = Authentication.SYSTEM_USER.getObjectId();
    }

    // An existing match for this worksheet under the same owner is reported as a name clash. The
    // owner is the system user when system is true.
    if (worksheetCache.get(userId, worksheet) != null) {
      throw new IllegalNameException(SVRUTL.ERR_NAME_ALREADY_EXISTS.getMessage());
    }

    // This mutates the caller's worksheet: it sets the owner, and sets both timestamps to the same
    // current time. The result comes from the cache, and that result is what the audit entry
    // records.
    worksheet.setUserId(new ObjectIdentifier(Repository.ROOT.getModelId(), userId));
    worksheet.setCreationTime(System.currentTimeMillis());
    worksheet.setModificationTime(worksheet.getCreationTime());
    Worksheet w = worksheetCache.addWorksheet(worksheet);
    services.getAudit().addTag(handle, w.getId(), w.getType(), null, w.getName());
    return w;
  }

  @Override
  public void updateWorksheet (final SessionHandle sessionId, final Worksheet worksheet)
  throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException {
    int userId = sessionId.getUserId();
    if (worksheetCache.isSystem(worksheet.getId())) {
      checkApplicationAdminSesion(sessionId);
      userId = Authentication.SYSTEM_USER.getObjectId();
    }

    Worksheet curWorksheet = worksheetCache.get(userId, worksheet);
    // A same-name match is a clash only when it is a different worksheet. Saving a worksheet under
    // its own current name is allowed.
    if (curWorksheet != null && curWorksheet.getId() != worksheet.getId()) {
      throw new IllegalNameException(SVRUTL.ERR_NAME_ALREADY_EXISTS.getMessage());
    }

    final Worksheet w = worksheetCache.get(userId, worksheet.getId(), false);
    if (w != null) {
      // Only the text is taken from the argument. Every other field of the cached worksheet stays
      // as it was, including the name used in the audit entry.
      w.setText(worksheet.getText());

      Transaction<Void> transaction = new Transaction<Void>() {
        @Override
        protected Void run (MIRConnection connection) throws SQLException, AuthenticationException, AuthorizationException, ServiceException {
          // The timestamp is set inside the transaction, before the update statement. The cache is
          // updated only after that statement succeeds.
          w.setModificationTime(System.currentTimeMillis());
          ds.executeStatement(new UpdateUserTag(w.getId(), w.getType(), w.getModificationTime(), w.getText()));
          worksheetCache.update(w);
          services.getAudit().editTag(sessionId, w.getId(), w.getType(), null, w.getName());
          return null;
        }
      };

      ds.executeTransaction(transaction);
    }
  }

  @Override
  public void deleteWorksheet (final SessionHandle sessionId, final int id)
  throws AuthenticationException, AuthorizationException, ServiceException {
    int userId = sessionId.getUserId();
    if (worksheetCache.isSystem(id)) {
      checkApplicationAdminSesion(sessionId);
      userId = Authentication.SYSTEM_USER.getObjectId();
    }

    final Worksheet w = worksheetCache.get(userId, id, false);
    if (w != null) {
      Transaction<Void> transaction = new Transaction<Void>() {
        @Override
        protected Void run (MIRConnection connection) throws AuthenticationException, AuthorizationException, LicenseException, ServiceException, MIRException, SQLException {
          // References are removed before the worksheet itself: model tags, content tags, then
          // favorites built with user id 0, and only then the tag row. The cache entry is dropped
          // only after every statement succeeds, so a failure leaves the cache unchanged.
          ds.executeStatement(new UntagModelObject(w, null));
          ds.executeStatement(new UntagContentObject(w, 0, null));
          ds.executeStatement(new DeleteUserTag(FavoriteUserTag.buildWorksheet(id, 0)));
          ds.executeStatement(new DeleteUserTag(w));
          worksheetCache.delete(w);
          services.getAudit().removeTag(sessionId, w.getId(), w.getType(), null, w.getName());
          return null;
        }
      };

      ds.executeTransaction(transaction);
    }
  }

  @Override
  public void addFavoriteWorksheet (SessionHandle handle, int worksheetId)
  throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException {
    // Nothing is stored, and no error is raised, when the worksheet is not visible to the caller.
    if (isVisibleUserTag(handle, (Worksheet)worksheetCache.get(handle.getUserId(), worksheetId, true))) {
      ds.executeStatement(new CreateUserTag(FavoriteUserTag.buildWorksheet(worksheetId, handle.getUserId())));
    }
  }

  @Override
  public void removeFavoriteWorksheet (SessionHandle handle, int worksheetId)
  throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException {
    // The favorite is built from the caller's own user id, so only the caller's entry is removed.
    // There is no visibility check.
    ds.executeStatement(new DeleteUserTag(FavoriteUserTag.buildWorksheet(worksheetId, handle.getUserId())));
  }

}
