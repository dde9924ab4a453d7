package MITI.server.services.repository.impl;

import MITI.MIRException;
import MITI.license.info.FeatureCode;
import MITI.messages.MIRDbUtil.SVRUTL;
import MITI.messages.MIRRepositoryImpl.REPO;
import MITI.server.services.Services;
import MITI.server.services.authentication.Authentication;
import MITI.server.services.authorization.AuthorizationInternal;
import MITI.server.services.common.AuthenticationException;
import MITI.server.services.common.AuthorizationException;
import MITI.server.services.common.IllegalNameException;
import MITI.server.services.common.LicenseException;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.TagStatus;
import MITI.server.services.common.tag.global.SemanticType;
import MITI.server.services.common.tag.global.SemanticTypeSerializer;
import MITI.server.services.common.tag.user.Dashboard;
import MITI.server.services.common.tag.user.FavoriteUserTag;
import MITI.server.services.common.tag.user.ShareableTag;
import MITI.server.services.common.tag.user.UserTag;
import MITI.server.services.connection.internal.ConnectionInternal;
import MITI.server.services.repository.Repository;
import MITI.server.services.repository.RepositoryInternal;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.statement.tag.GetTagIds;
import MITI.server.services.repository.impl.database.statement.tag.UntagContentObject;
import MITI.server.services.repository.impl.database.statement.tag.UntagModelObject;
import MITI.server.services.repository.impl.database.statement.tag.user.CreateUserTag;
import MITI.server.services.repository.impl.database.statement.tag.user.DeleteUserTag;
import MITI.server.services.repository.impl.database.statement.tag.user.ListUserTagIds;
import MITI.server.services.repository.impl.database.statement.tag.user.UpdateUserTag;
import MITI.server.services.repository.impl.tag.global.SemanticTypeCache;
import MITI.server.services.repository.impl.tag.user.DashboardCache;
import MITI.util.Pair;
import MITI.util.database.MIRConnection;
import MITI.util.database.Transaction;
import MITI.util.file.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * <p>
 * Implementation of the <i>Repository</i> Service.
 * </p>
 */
public class RepositoryImpl extends RepositoryInternal
{
  /**
   * The database where this repository stores its data.
   */
  private RepositoryDataSource ds = null;
  /**
   * The services used by this repository implementation.
   */
  private Services services = null;
  /**
   * In-memory cache for dashboards.
   */
  private DashboardCache dashboardCache = null;
  /**
   * In-memory cache for semantic types.
   */
  private SemanticTypeCache semanticTypeCache = null;

  /**
   * Counts the dashboards of the provided user.
   *
   * @param sessionId
   *          the identifier of the session
   * @param userId
   *          the object ID of the object
   * @return the number of dashboards of that user
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws ServiceException
   */
  public int countDashboards(
    SessionHandle sessionId,
    ObjectIdentifier userId)
    throws AuthenticationException, AuthorizationException, ServiceException
  {
    // Access is checked on the user object before counting, so a caller without read access gets
    // an exception, not 0.
    checkReadObject(sessionId, userId);

    int ret = 0;
    Collection<Dashboard> col = this.dashboardCache.list(userId.getObjectId(),null, false);

    for (Dashboard d : col)
    {
      // The cache holds dashboards and overviews together. A null scope marks a dashboard and a
      // non-null scope an overview; countOverviews uses the opposite test. Sharing is not checked:
      // after the read check on the user, all of that user's dashboards are counted.
      if (d.getScope() == null)
      {
        ret++;
      }
    }
    return ret;
  }

  /**
   * Lists the dashboards of the session user.
   *
   * @param sessionId
   *          the identifier of the session
   * @return a list of the dashboards visible by the session user
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws ServiceException
   */
  public Collection<Dashboard> listDashboards(
    SessionHandle sessionId)
    throws AuthenticationException, AuthorizationException, ServiceException
  {
    return this.listDashboards(sessionId, sessionId.getUserId(), null, false);
  }

  /**
   * Lists the favorite dashboards of the session user.
   *
   * @param sessionId
   *          the identifier of the session
   * @return a list of the dashboards favorited by the session user
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws ServiceException
   */
  public Collection<Dashboard> listFavoriteDashboards(
    SessionHandle sessionId)
    throws AuthenticationException, AuthorizationException, ServiceException
  {
    ArrayList<Dashboard> col = new ArrayList<Dashboard>();

    // Each stored ID is resolved through the cache. Favorites that no longer pass the visibility
    // check are left out of the result but stay stored.
    ListUserTagIds ids = new ListUserTagIds(-15, sessionId.getUserId());
    this.ds.executeStatement(ids);

    for (Integer id : ids.getResults())
    {
      Dashboard t = this.dashboardCache.get(sessionId.getUserId(), id, true);
      if (this.isVisibleUserTag(sessionId, t))
      {
        col.add(this.buildTag(sessionId, t));
      }
    }
    return col;
  }

  /**
   * Lists the dashboards of the provided user shared with the session user.
   *
   * @param sessionId
   *          the identifier of the session
   * @param userId
   *          the object ID of the user
   * @param filter
   *          optionally, a filter on the dashboards
   * @return a list of the dashboards of the provided user filtered by <code>filter</code> and shared with the session user
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws ServiceException
   */
  public Collection<Dashboard> listPublicDashboards(
    SessionHandle sessionId,
    ObjectIdentifier userId,
    String filter)
    throws AuthenticationException, AuthorizationException, ServiceException
  {
    // A null user is passed on as ID 0, not rejected. Visibility is enforced per dashboard by
    // isVisibleUserTag, not by a read check on the user.
    return this.listDashboards(sessionId, userId != null ? userId.getObjectId() : 0, filter, false);
  }

  /**
   * Lists the system dashboards.
   *
   * @param sessionId
   *          the identifier of the session
   * @return a list of the system dashboards
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws ServiceException
   */
  public Collection<Dashboard> listSystemDashboards(
    SessionHandle sessionId)
    throws AuthenticationException, AuthorizationException, ServiceException
  {
    this.checkApplicationAdminSesion(sessionId);
    // The override is passed only after the administrator check, so all system dashboards are
    // returned whether or not they are shared.
    return this.listDashboards(sessionId, Authentication.SYSTEM_USER.getObjectId(), null, true);
  }

  /**
   * Lists the system dashboards that are shared with the session user.
   *
   * @param sessionId
   *          the identifier of the session
   * @return a list of the system dashboards shared with the session user
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws ServiceException
   */
  public Collection<Dashboard> listApplicableSystemDashboards(
    SessionHandle sessionId)
    throws AuthenticationException, AuthorizationException, ServiceException
  {
    // Without the override, only system dashboards shared with the session user are returned.
    return this.listDashboards(sessionId, Authentication.SYSTEM_USER.getObjectId(), null, false);
  }

  /**
   * Lists the dashboards of the provided user shared with the session user.
   *
   * @param sessionId
   *          the identifier of the session
   * @param userId
   *          the object ID of the user
   * @param filter
   *          optionally, a filter on the dashboards
   * @param allowAllDashboards
   *          if <code>true</code> the session user is allowed to see all dashboards
   *          of this user, no matter if there is no explicit sharing involved;
   *          otherwise, the session user is only allowed to see the explicitly shared dashboards
   * @return a list of the dashboards of the provided user filtered by <code>filter</code> and shared with the session user
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws ServiceException
   */
  private Collection<Dashboard> listDashboards(
    SessionHandle sessionId,
    int userId,
    String filter,
    boolean allowAllDashboards)
    throws AuthenticationException, AuthorizationException, ServiceException
  {
    ArrayList<Dashboard> col = new ArrayList<Dashboard>();

    // The third argument is true only when the session user lists another owner's dashboards
    // without the all-dashboards override. For example, session user 5 listing user 7 with
    // allowAllDashboards false passes true; listing user 5, or any call with the override, passes
    // false.
    Collection<Dashboard> dbs = this.dashboardCache.list(userId, filter, !allowAllDashboards && sessionId.getUserId() != userId);
    for (Dashboard db : dbs)
    {
      // Filter out non-dashboards and, unless all dashboards are allowed, also dashboards not visible to the session user:
      if (db.getScope() == null && (allowAllDashboards || this.isVisibleUserTag(sessionId, db)))
      {
        col.add(this.buildTag(sessionId, db));
      }
    }

    return col;
  }

  /**
   * Counts the overviews of the provided user.
   *
   * @param sessionId
   *          the identifier of the session
   * @param userId
   *          the object ID of the object
   * @return the number of overviews of that user
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws ServiceException
   */
  public int countOverviews(
    SessionHandle sessionId,
    ObjectIdentifier userId)
    throws AuthenticationException, AuthorizationException, ServiceException
  {
    checkReadObject(sessionId, userId);
    int ret = 0;
    Collection<Dashboard> col = this.dashboardCache.list(userId.getObjectId(),null, false);

    for (Dashboard d : col)
    {
      if (d.getScope() != null)
      {
        ret++;
      }
    }
    return ret;
  }

  /**
   * Lists the overviews of the session user.
   *
   * @param sessionId
   *          the identifier of the session
   * @param scope
   *          an overview scope as defined in {@link Dashboard.Scope} applied as a filter; may also be <code>null</code>
   * @return a list of the overviews visible by the session user
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws ServiceException
   */
  public Collection<Dashboard> listOverviews(
    SessionHandle sessionId,
    Dashboard.Scope scope)
    throws AuthenticationException, AuthorizationException, ServiceException
  {
    return this.listDefaultDashboards(sessionId, sessionId.getUserId(), scope, false);
  }

  /**
   * Lists the system overviews.
   *
   * @param sessionId
   *          the identifier of the session
   * @param scope
   *          an overview scope as defined in {@link Dashboard.Scope} applied as a filter; may also be <code>null</code>
   * @return a list of the system overviews
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws ServiceException
   */
  public Collection<Dashboard> listSystemOverviews(
    SessionHandle sessionId,
    Dashboard.Scope scope)
    throws AuthenticationException, AuthorizationException, ServiceException
  {
    // Without a scope filter, only administrators may list system overviews. With a scope, any
    // session may list them, but non-administrators get only those shared with them, because
    // allowAllDashboards is then false.
    if (scope == null)
    {
      this.checkApplicationAdminSesion(sessionId);
    }
    // The administrator query runs for every call, including those with a scope where no check was
    // made above.
    return this.listDefaultDashboards(sessionId, Authentication.SYSTEM_USER.getObjectId(), scope, this.services.getAuthorization().isApplicationAdmin(sessionId));
  }

  /**
   * Lists the overviews or homepages of the provided user shared with the session user.
   *
   * @param sessionId
   *          the identifier of the session
   * @param userId
   *          the object ID of the user
   * @param scope
   *          an overview scope as defined in {@link Dashboard.Scope} applied as a filter; if it is <code>null</code> no filter is applied
   * @param allowAllDashboards
   *          if <code>true</code> the session user is allowed to see all dashboards
   *          of this user, no matter if there is no explicit sharing involved;
   *          otherwise, the session user is only allowed to see the explicitly shared dashboards
   * @return a list of the overviews or homepages of the provided user and shared with the session user.
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws ServiceException
   */
  private Collection<Dashboard> listDefaultDashboards(
    SessionHandle sessionId,
    int userId,
    Dashboard.Scope scope,
    boolean allowAllDashboards)
    throws AuthenticationException, AuthorizationException, ServiceException
  {
    ArrayList<Dashboard> col = new ArrayList<Dashboard>();

    Collection<Dashboard> dbs = this.dashboardCache.list(userId, null, false);
    for (Dashboard db : dbs)
    {
      // Filter out dashboards without scope and, unless all dashboards are allowed, also dashboards not visible to the session user:
      if (db.getScope() != null && (scope == null || db.getScope().compareTo(scope) == 0)
        && (allowAllDashboards || this.isVisibleUserTag(sessionId, db)))
      {
        col.add(this.buildTag(sessionId, db));
      }
    }

    return col;
  }

  /**
   * Gets the requested dashboard.
   *
   * @param sessionId
   *          the identifier of the session
   * @param dashboardId
   *          the requested dashboard
   * @return the requested dashboard or <code>null</code> if it is not visible to the session user
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws ServiceException
   */
  public Dashboard getDashboard(
    SessionHandle sessionId,
    int dashboardId)
    throws AuthenticationException, AuthorizationException, ServiceException
  {
    int userId = sessionId.getUserId();
    Dashboard d = null;
    // Check if we are retrieving a system dashboard:
    if (this.dashboardCache.isSystem(dashboardId) && this.services.getAuthorization().isApplicationAdmin(sessionId))
    {
      userId = Authentication.SYSTEM_USER.getObjectId();
    }
    d = this.dashboardCache.get(userId, dashboardId, true);

    // Visibility is skipped only when the lookup ran as the system user, which happens only for an
    // administrator asking for a system dashboard. A missing dashboard for anyone else fails the
    // visibility test and returns null.
    if (userId != Authentication.SYSTEM_USER.getObjectId() && !this.isVisibleUserTag(sessionId, d))
    {
      return null;
    }
    return this.buildTag(sessionId, d);
  }

  /**
   * Creates the provided dashboard.
   *
   * @param sessionId
   *          the identifier of the session
   * @param dashboard
   *          the dashboard to be created
   * @param asSystem
   *          if <code>true</code>, the dashboard is created as a system dashboard; if <code>false</code>, it belongs to the session user
   * @return the newly created dashboard
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws IllegalNameException
   *           if the name already exists
   * @throws ServiceException
   */
  public Dashboard createDashboard(
    SessionHandle sessionId,
    Dashboard dashboard,
    boolean asSystem)
    throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException
  {
    int userId = sessionId.getUserId();
    if (asSystem)
    {
      this.checkApplicationAdminSesion(sessionId);
      // System dashboards form their own name space. The same name may exist once under the system
      // user and once under each user.
      userId = Authentication.SYSTEM_USER.getObjectId();
    }

    // Dashboard name must be unique per owner.
    Dashboard d = this.dashboardCache.get(userId, dashboard);
    if (d != null)
    {
      throw new IllegalNameException(SVRUTL.ERR_NAME_ALREADY_EXISTS.getMessage());
    }
    // The owner is recorded as an identifier in the root model, whatever owner the caller put in
    // the argument.
    dashboard.setUserId(new ObjectIdentifier(Repository.ROOT.getModelId(), userId));

    dashboard.setCreationTime(System.currentTimeMillis());
    // A new dashboard starts with equal creation and modification times.
    dashboard.setModificationTime(dashboard.getCreationTime());

    // Create the new dashboard by adding it to the cache:
    Dashboard ret = this.dashboardCache.addDashboard(dashboard);
    // Add to audit trail:
    this.services.getAudit().addTag(sessionId, ret.getId(), ret.getType(), null, ret.getName());
    return ret;
  }

  /**
   * Updates the provided dashboard.
   *
   * @param sessionId
   *          the identifier of the session
   * @param dashboard
   *          the dashboard to be updated
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws IllegalNameException
   *           if the new name already exists
   * @throws ServiceException
   */
  public void updateDashboard(
    SessionHandle sessionId,
    Dashboard dashboard)
    throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException
  {
    int userId = sessionId.getUserId();
    // Check if we are trying to update a system dashboard:
    if (this.dashboardCache.isSystem(dashboard.getId()))
    {
      // A non-administrator addressing a system dashboard fails here rather than being redirected
      // to their own dashboards.
      this.checkApplicationAdminSesion(sessionId);
      userId = Authentication.SYSTEM_USER.getObjectId();
    }

    // Check if there is already a dashboard with this name.
    Dashboard other = this.dashboardCache.get(userId, dashboard);
    // A match with the same ID is the dashboard itself, so saving under its current name is
    // allowed.
    if (other != null && other.getId() != dashboard.getId())
    {
      throw new IllegalNameException(SVRUTL.ERR_NAME_ALREADY_EXISTS.getMessage());
    }

    // Get existing tag object by ID:
    final Dashboard tag = this.dashboardCache.get(userId, dashboard.getId(), false);
    // An ID not found for the resolved owner makes the update a silent no-op.
    if (tag != null)
    {
      // Update the text:
      tag.setText(dashboard.getText());
      Transaction<Void> transaction = new Transaction<Void>()
      {
        protected Void run(MIRConnection conn)
          throws SQLException, AuthenticationException, AuthorizationException, ServiceException
        {
          tag.setModificationTime(System.currentTimeMillis());
          RepositoryImpl.this.ds.executeStatement(new UpdateUserTag(tag.getId(), tag.getType(), tag.getModificationTime(), tag.getText()));
          // Reflect change in the cache:
          RepositoryImpl.this.dashboardCache.update(tag);
          RepositoryImpl.this.services.getAudit().editTag(sessionId, tag.getId(), tag.getType(), null, tag.getName());
          return null;
        }
      };
      this.ds.executeTransaction(transaction);
    }
  }

  /**
   * Deletes the provided dashboard.
   *
   * @param sessionId
   *          the identifier of the session
   * @param id
   *          the ID of the dashboard to be removed
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws ServiceException
   */
  public void deleteDashboard(
    SessionHandle sessionId,
    int id)
    throws AuthenticationException, AuthorizationException, ServiceException
  {
    int userId = sessionId.getUserId();
    // Check if we are trying to delete a system dashboard:
    if (this.dashboardCache.isSystem(id))
    {
      this.checkApplicationAdminSesion(sessionId);
      userId = Authentication.SYSTEM_USER.getObjectId();
    }

    final Dashboard d = this.dashboardCache.get(userId, id, false);
    // An ID not found for the resolved owner makes the delete a silent no-op.
    if (d != null)
    {
      Transaction<Void> transaction = new Transaction<Void>()
      {
        @Override
        protected Void run(MIRConnection conn)
          throws AuthenticationException, AuthorizationException, LicenseException, ServiceException, MIRException, SQLException
        {
          // Remove dashboard and any tagging:
          RepositoryImpl.this.ds.executeStatement(new UntagModelObject(d, null));
          RepositoryImpl.this.ds.executeStatement(new UntagContentObject(d, 0, null));
          // The favorite entry is built with user ID 0, not with the session user.
          RepositoryImpl.this.ds.executeStatement(new DeleteUserTag(FavoriteUserTag.buildDashboard(id, 0)));
          RepositoryImpl.this.ds.executeStatement(new DeleteUserTag(d));

          // The cache entry goes only after all statements succeed, so a failure leaves the cache
          // unchanged.
          RepositoryImpl.this.dashboardCache.delete(d);

          // Add to audit trail:
          RepositoryImpl.this.services.getAudit().removeTag(sessionId, d.getId(), d.getType(), null, d.getName());
          return null;
        }
      };
      this.ds.executeTransaction(transaction);
    }
  }

  /**
   * Adds the requested dashboard as favorite to the current user.
   *
   * @param sessionId
   *          the identifier of the session
   * @param id
   *          the ID of the dashboard to be added as favorite
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws ServiceException
   */
  public void addFavoriteDashboard(
    SessionHandle sessionId,
    int id)
    throws AuthenticationException, AuthorizationException, ServiceException
  {
    final Dashboard d = this.dashboardCache.get(sessionId.getUserId(), id, true);
    // A dashboard that is missing or not visible is ignored without error.
    if (this.isVisibleUserTag(sessionId, d))
    {
      this.ds.executeStatement(new CreateUserTag(FavoriteUserTag.buildDashboard(id, sessionId.getUserId())));
    }
  }

  /**
   * Removes the requested dashboard as favorite from the current user.
   *
   * @param sessionId
   *          the identifier of the session
   * @param id
   *          the ID of the dashboard to be removed as favorite
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws ServiceException
   */
  public void removeFavoriteDashboard(
    SessionHandle sessionId,
    int id)
    throws AuthenticationException, AuthorizationException, ServiceException
  {
    // No lookup or visibility check is made. Only the session user's own favorite entry is
    // targeted.
    this.ds.executeStatement(new DeleteUserTag(FavoriteUserTag.buildDashboard(id, sessionId.getUserId())));
  }

  /**
   * Lists the semantic types.
   *
   * @param sessionId
   *          the identifier of the session
   * @return all semantic types in the repository
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws ServiceException
   */
  public Collection<SemanticType> listSemanticTypes(
    SessionHandle sessionId)
    throws AuthenticationException, AuthorizationException, ServiceException
  {
    return this.semanticTypeCache.list();
  }

  /**
   * Creates the provided semantic type.
   *
   * @param sessionId
   *          the identifier of the session
   * @param type
   *          the semantic type to be created
   * @return the newly created semantic type
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws LicenseException
   * @throws IllegalNameException
   *           if the name already exists
   * @throws ServiceException
   */
  public SemanticType createSemanticType(
    SessionHandle sessionId,
    SemanticType type)
    throws AuthenticationException, AuthorizationException, LicenseException, IllegalNameException, ServiceException
  {
    // Check for proper license:
    this.services.getLicense().checkLicensedFeature(sessionId, FeatureCode.SEMANTIC_TYPES.getId());
    // Only system administrators can manage semantic types:
    this.checkApplicationAdminSesion(sessionId);

    SemanticType ret = this.semanticTypeCache.add(type);
    this.services.getAudit().addTag(sessionId, ret.getId(), ret.getType(), null, ret.getName());
    return ret;
  }

  /**
   * Deletes the semantic type with the provided name.
   *
   * @param sessionId
   *          the identifier of the session
   * @param id
   *          the name of the semantic type to be deleted
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws LicenseException
   * @throws IllegalNameException
   * @throws ServiceException
   *           if the semantic type could not be found
   */
  public void deleteSemanticType(
    SessionHandle sessionId,
    final String id)
    throws AuthenticationException, AuthorizationException, LicenseException, IllegalNameException, ServiceException
  {
    // Check for proper license:
    this.services.getLicense().checkLicensedFeature(sessionId, FeatureCode.SEMANTIC_TYPES.getId());
    // Only system administrators can manage semantic types:
    this.checkApplicationAdminSesion(sessionId);

    // The lookup is by name; the parameter name says ID, but it is a String.
    final SemanticType t = this.semanticTypeCache.get(id);
    if (t == null)
    {
      throw new ServiceException(REPO.ERR_UDP_NOT_FOUND.getMessage());
    }
    else
    {
      Transaction<Void> transaction = new Transaction<Void>()
      {
        @Override
        protected Void run(MIRConnection conn)
          throws AuthenticationException, AuthorizationException, LicenseException, ServiceException
        {
          // Remove from lineage cache:
          ObjectIdentifier oid = new ObjectIdentifier(t.getType(), t.getId());
          ((ConnectionInternal) (Object) RepositoryImpl.this.services.getConnection()).removeFromLineageCache(sessionId, oid, null, null, (byte) 1);
          // Delete semantic type:
          RepositoryImpl.this.semanticTypeCache.delete(t.getId());
          // Add to audit trail:
          RepositoryImpl.this.services.getAudit().removeTag(sessionId, t.getId(), t.getType(), null, id);
          return null;
        }
      };
      this.ds.executeTransaction(transaction);
    }
  }

  /**
   * Gets the semantic type with the provided ID.
   *
   * @param sessionId
   *          the identifier of the session
   * @param id
   *          the ID of the requested semantic type.
   * @return the requested semantic type or <code>null</code> if it could not be found.
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws ServiceException
   */
  public SemanticType getSemanticType(
    SessionHandle sessionId,
    int id)
    throws AuthenticationException, AuthorizationException, ServiceException
  {
    return this.semanticTypeCache.get(id);
  }

  /**
   * Gets the semantic type with the provided name.
   *
   * @param sessionId
   *          the identifier of the session
   * @param name
   *          the name of the requested semantic type
   * @return the requested semantic type or <code>null</code> if it could not be found
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws ServiceException
   */
  public SemanticType getSemanticType(
    SessionHandle sessionId,
    String name)
    throws AuthenticationException, AuthorizationException, ServiceException
  {
    return this.semanticTypeCache.get(name);
  }

  /**
   * Updates the provided semantic type.
   *
   * @param sessionId
   *          the identifier of the session
   * @param type
   *          the semantic type to be updated
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws LicenseException
   * @throws IllegalNameException
   *           if the new name already exists
   * @throws ServiceException
   */
  public void updateSemanticType(
    SessionHandle sessionId,
    SemanticType type)
    throws AuthenticationException, AuthorizationException, LicenseException, IllegalNameException, ServiceException
  {
    // Check for proper license:
    this.services.getLicense().checkLicensedFeature(sessionId, FeatureCode.SEMANTIC_TYPES.getId());
    // Only system administrators can manage semantic types:
    this.checkApplicationAdminSesion(sessionId);

    SemanticType old = this.semanticTypeCache.get(type.getId());
    if (old == null)
    {
      throw new ServiceException(REPO.ERR_UDP_NOT_FOUND.getMessage());
    }
    else
    {
      // Remove old term from the cache:
      ObjectIdentifier oid = new ObjectIdentifier(old.getType(), old.getId());
      ((ConnectionInternal) (Object) this.services.getConnection()).removeFromLineageCache(sessionId, oid, null, oid, (byte) 1);
      // Add new term under this type only to the cache if it has a term identifier:
      if (type.getTermId() != null)
      {
        // Need to check term identifier w.r.t. all versions of its model:
        Collection<ObjectIdentifier> versions = this.listVersions(sessionId, type.getTermId().getContentId());
        for (ObjectIdentifier version : versions)
        {
          ObjectIdentifier term = this.getObjectByHash(sessionId, version, type.getTermId().getHashId());
          if (term != null)
          {
            ((ConnectionInternal) (Object) this.services.getConnection()).addToLineageCache(sessionId, oid, term, oid, (byte) 1);
          }
        }
      }
      // The cache is updated after the lineage changes. The audit entry uses the old name, so a
      // rename is recorded under the previous name.
      this.semanticTypeCache.update(type);
      // Add to audit trail:
      this.services.getAudit().editTag(sessionId, old.getId(), old.getType(), null, old.getName());
    }
  }

  /**
   * Gets the semantic types that the provided object has been tagged with.
   *
   * @param sessionId
   *          the identifier of the session
   * @param objectId
   *          the object identifier
   * @return a map of assigned semantic types to their tagging status, leaving out rejected ones
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws ServiceException
   */
  public Map<SemanticType, TagStatus> getSemanticTypes(
    SessionHandle sessionId,
    ObjectIdentifier objectId)
    throws AuthenticationException, AuthorizationException, ServiceException
  {
    checkReadObject(sessionId, objectId);

    // TreeMap orders and de-duplicates keys by SemanticType's own ordering. Two types that compare
    // equal keep only the last status put.
    TreeMap<SemanticType, TagStatus> map = new TreeMap<SemanticType, TagStatus>();
    GetTagIds q = new GetTagIds(objectId, -6);
    this.ds.executeStatement(q);

    for (Pair<Integer, Integer> a : q.getResults())
    {
      SemanticType t = this.semanticTypeCache.get(a.obj1);
      // Status is stored as the TagStatus ordinal, so reordering or inserting TagStatus constants
      // changes the meaning of existing rows. A stored value outside the enum range throws
      // ArrayIndexOutOfBoundsException here. Entries whose semantic type is no longer in the cache
      // are skipped.
      TagStatus status = TagStatus.values()[a.obj2];
      if (t != null && status != TagStatus.REJECTED)
      {
        map.put(t, TagStatus.values()[a.obj2]);
      }
    }
    return map;
  }

  /**
   * Tags the provided object with the semantic type as approved.
   *
   * @param sessionId
   *          the identifier of the session
   * @param type
   *          the name of the semantic type
   * @param objectId
   *          the object identifier
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws LicenseException
   * @throws ServiceException
   */
  public void addSemanticType(
    SessionHandle sessionId,
    final String type,
    final ObjectIdentifier objectId)
    throws AuthenticationException, AuthorizationException, LicenseException, ServiceException
  {
    // Check for proper license:
    this.services.getLicense().checkLicensedFeature(sessionId, FeatureCode.SEMANTIC_TYPES.getId());
    this.checkWriteObject(sessionId, objectId);

    Transaction<Void> transaction = new Transaction<Void>()
    {
      @Override
      protected Void run(MIRConnection conn)
        throws SQLException, AuthenticationException, AuthorizationException, ServiceException
      {
        // An unknown type name makes the transaction a no-op. License and write checks have still
        // run.
        SemanticType t = RepositoryImpl.this.semanticTypeCache.get(type);
        if (t != null)
        {
          ObjectIdentifier oid = new ObjectIdentifier(t.getType(), t.getId());
          ((ConnectionInternal) (Object) RepositoryImpl.this.services.getConnection()).addToLineageCache(sessionId, oid, oid, objectId, (byte) 1);
          RepositoryImpl.this.tagObject(sessionId, t, objectId, TagStatus.APPROVED);
          updateSearch(objectId);
        }
        return null;
      }
    };
    this.ds.executeTransaction(transaction);
  }

  /**
   * Rejects tagging of the provided object with the provided semantic type.
   *
   * @param sessionId
   *          the identifier of the session
   * @param type
   *          the name of the semantic type
   * @param objectId
   *          the object identifier
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws LicenseException
   * @throws ServiceException
   */
  public void rejectSemanticType(
    SessionHandle sessionId,
    final String type,
    final ObjectIdentifier objectId)
    throws AuthenticationException, AuthorizationException, LicenseException, ServiceException
  {
    // Check for proper license:
    this.services.getLicense().checkLicensedFeature(sessionId, FeatureCode.SEMANTIC_TYPES.getId());
    this.checkWriteObject(sessionId, objectId);

    Transaction<Void> transaction = new Transaction<Void>()
    {
      @Override
      protected Void run(MIRConnection conn)
        throws SQLException, AuthenticationException, AuthorizationException, ServiceException
      {
        SemanticType t = RepositoryImpl.this.semanticTypeCache.get(type);
        if (t != null)
        {
          ObjectIdentifier oid = new ObjectIdentifier(t.getType(), t.getId());
          ((ConnectionInternal) (Object) RepositoryImpl.this.services.getConnection()).removeFromLineageCache(sessionId, oid, oid, objectId, (byte) 1);
          RepositoryImpl.this.tagObject(sessionId, t, objectId, TagStatus.REJECTED);
          updateSearch(objectId);
        }
        return null;
      }
    };
    this.ds.executeTransaction(transaction);
  }

  /**
   * Removes the tag of the provided semantic type from the provided object.
   *
   * @param sessionId
   *          the identifier of the session
   * @param type
   *          the name of the semantic type
   * @param objectId
   *          the object identifier
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws LicenseException
   * @throws ServiceException
   */
  public void removeSemanticType(
    SessionHandle sessionId,
    final String type,
    final ObjectIdentifier objectId)
    throws AuthenticationException, AuthorizationException, LicenseException, ServiceException
  {
    // Check for proper license:
    this.services.getLicense().checkLicensedFeature(sessionId, FeatureCode.SEMANTIC_TYPES.getId());
    this.checkWriteObject(sessionId, objectId);

    Transaction<Void> transaction = new Transaction<Void>()
    {
      @Override
      protected Void run(MIRConnection conn)
        throws SQLException, AuthenticationException, AuthorizationException, ServiceException
      {
        SemanticType t = RepositoryImpl.this.semanticTypeCache.get(type);
        if (t != null)
        {
          ObjectIdentifier oid = new ObjectIdentifier(t.getType(), t.getId());
          ((ConnectionInternal) (Object) RepositoryImpl.this.services.getConnection()).removeFromLineageCache(sessionId, oid, oid, objectId, (byte) 1);
          // Unlike a rejection, this removes the tag entirely, so no status is kept for the
          // object.
          RepositoryImpl.this.untagObject(sessionId, t, objectId);
          updateSearch(objectId);
        }
        return null;
      }
    };
    this.ds.executeTransaction(transaction);
  }

  /**
   * Exports the semantic types into an XML file.
   *
   * @param sessionId
   *          the identifier of the session
   * @param file
   *          path and name of the XML file
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws IllegalNameException
   * @throws ServiceException
   */
  public void exportSemanticTypes(
    SessionHandle sessionId,
    File file)
    throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException
  {
    // Only system administrators can manage semantic types:
    this.checkApplicationAdminSesion(sessionId);

    // The file is written as UTF-8 with no XML declaration. try-with-resources closes the stream
    // on failure too, leaving a partial file behind.
    try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), FileUtil.UTF8);)
    {
      writer.write("<SemanticTypes>");
      writer.write("\n");
      // Types are written in the order returned by the cache, each serialized on its own between
      // the root elements.
      for (SemanticType t : this.semanticTypeCache.list())
      {
        writer.write(SemanticTypeSerializer.toXml(t));
      }
      writer.write("</SemanticTypes>");
    }
    catch (IOException ex)
    {
      // Any I/O failure, including a file that cannot be created, is reported as a
      // ServiceException.
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  /**
   * Imports the semantic types from the provided XML file into the repository.
   *
   * @param sessionId
   *          the identifier of the session
   * @param file
   *          path and name of the XML file
   * @throws AuthenticationException
   * @throws AuthorizationException
   * @throws IllegalNameException
   * @throws ServiceException
   */
  @SuppressWarnings("unchecked")
  public void importSemanticTypes(
    SessionHandle sessionId,
    File file)
    throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException
  {
    // Only system administrators can manage semantic types:
    this.checkApplicationAdminSesion(sessionId);

    // The result is cast through the raw Collection. An element that is not a SemanticType fails
    // with ClassCastException in the loop below, after earlier types were already added.
    Collection<SemanticType> types = (Collection<SemanticType>) (Collection) SemanticTypeSerializer.fromXml(FileUtil.readContent(file, FileUtil.UTF8));
    for (SemanticType t : types)
    {
      // Do not import any term references:
      t.setTermId(null);
      // Types whose name already exists are skipped:
      if (!this.semanticTypeCache.exists(t.getName()))
      {
        try
        {
          // Only ServiceException skips a type. Other exceptions abort the import and keep the
          // types already added. Imported types get no audit entries.
          this.semanticTypeCache.add(t);
        }
        catch (ServiceException ex)
        {
          // If adding this type does not work, skip it:
          continue;
        }
      }
    }
  }

  /**
   * Test if the provided user tag is accessible.
   * Accessibility means the session user is either the owner or shared by the owner.
   *
   * @param sessionId
   *          the session identifier of the connected user to be used to test accessibility
   * @param tag
   *          the user tag to be tested
   * @return <code>true</code> if the session user is either the owner or shared by the owner of the tag
   * @throws AuthenticationException
   * @throws AuthorizationException
   */
  private boolean isVisibleUserTag(
    SessionHandle sessionId,
    UserTag tag)
    throws AuthenticationException, AuthorizationException
  {
    // A null tag is never a ShareableTag, so it falls through to the else branch and yields false.
    // Callers pass cache results straight in and rely on this.
    if (tag instanceof ShareableTag)
    {
      // A shared tag is visible to its owner or to a session in one of the grantee groups. A
      // non-shareable tag is visible to its owner only.
      return tag.getUserId().getObjectId() == sessionId.getUserId() //
        || ((AuthorizationInternal) (Object) this.services.getAuthorization()).isUserGroupSession(sessionId, ((ShareableTag) tag).getSharedWithGranteeIds());
    }
    else
    {
      return tag != null && tag.getUserId().getObjectId() == sessionId.getUserId();
    }
  }
}
