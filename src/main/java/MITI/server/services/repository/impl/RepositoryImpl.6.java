package MITI.server.services.repository.impl;
import MITI.bridges.profiles.ProfileIds;
import MITI.sdk.mix.checksum.MixChecksum;
import MITI.server.services.Services;
import MITI.server.services.common.AuthenticationException;
import MITI.server.services.common.AuthorizationException;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.filters.Page;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.user.Approval;
import MITI.server.services.common.tag.user.Comment;
import MITI.server.services.common.tag.user.Dashboard;
import MITI.server.services.common.tag.user.UserCollection;
import MITI.server.services.common.tag.user.UserTag;
import MITI.server.services.common.tag.user.Worksheet;
import MITI.server.services.repository.ContextInfo;
import MITI.server.services.repository.ModelInfo;
import MITI.server.services.repository.Repository;
import MITI.server.services.repository.RepositoryInternal;
import MITI.server.services.repository.database.DbRelationship;
import MITI.server.services.repository.database.DbType;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.statement.DeleteText;
import MITI.server.services.repository.impl.database.statement.GetModelChecksum;
import MITI.server.services.repository.impl.database.statement.GetText;
import MITI.server.services.repository.impl.database.statement.SaveText;
import MITI.server.services.repository.impl.database.statement.repository.ListModelIds;
import MITI.server.services.repository.impl.database.statement.tag.ListTaggedModelObjects;
import MITI.server.services.repository.impl.database.statement.tag.user.CountAllUserTags;
import MITI.server.services.repository.impl.database.statement.tag.user.CountUserTags;
import MITI.server.services.repository.impl.database.statement.tag.user.GetUserTag;
import MITI.server.services.repository.impl.database.statement.tag.user.IsUserTagged;
import MITI.server.services.repository.impl.database.statement.tag.user.ListContentUserTags;
import MITI.server.services.repository.impl.database.statement.tag.user.ListObjectUserTags;
import MITI.server.services.repository.impl.database.statement.tag.user.ListUserTags;
import MITI.server.services.repository.impl.database.statement.tag.user.UpdateUserTag;
import MITI.server.services.repository.impl.database.statement.tag.user.comments.ListCommentedTechnicalEntities;
import MITI.server.services.repository.impl.database.statement.tag.user.comments.ListComments;
import MITI.server.services.repository.impl.tag.user.ApprovalCache;
import MITI.server.services.repository.impl.tag.user.CollectionCache;
import MITI.server.services.repository.impl.tag.user.CommentCache;
import MITI.server.services.repository.impl.tag.user.DashboardCache;
import MITI.server.services.repository.impl.tag.user.WorksheetCache;
import MITI.server.services.search.internal.SearchInternal;
import MITI.util.ArrayUtil;
import MITI.util.database.MIRConnection;
import MITI.util.database.Transaction;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.TreeSet;

public class RepositoryImpl extends RepositoryInternal {

	private RepositoryDataSource ds = null;
	private Services services = null;
	private ModelCache modelCache = null;
	private ApprovalCache approvalCache = null;
	private CommentCache commentCache = null;
	private WorksheetCache worksheetCache = null;
	private DashboardCache dashboardCache = null;
	private CollectionCache collectionCache = null;

	

	@Override
	public MixChecksum getModelChecksum(SessionHandle handle, ObjectIdentifier identifier) throws AuthenticationException, AuthorizationException, ServiceException {
		checkReadObject(handle, identifier);
		
		ContextModelInfo modelInfo = modelCache.getModel(identifier);
		
		if(modelInfo != null){
			GetModelChecksum getModelChecksum = new GetModelChecksum(modelInfo.getModelId());
			ds.executeStatement(getModelChecksum);
			
			return getModelChecksum.getResult();
		}
		
		return null;
	}

	@Override
	public Entity[] listModelContents(SessionHandle handle, int[] technicalEntityTypes, int[] technicalProfileIds) throws AuthenticationException, AuthorizationException,	ServiceException {
		// Apply filters and retrieve the model ids that can be viewed
		TreeSet<ObjectIdentifier> modelIds = new TreeSet<>();
		
		for (ContextModelInfo model : modelCache.list()) {
			// Model must be of the correct type (if specified)
			if ((technicalEntityTypes == null) || ArrayUtil.containsObject(technicalEntityTypes, model.getType())) {
				// Model must have the matching profile (if specified)
				if ((technicalProfileIds == null) || ArrayUtil.containsObject(technicalProfileIds, model.getTechnicalProfileId())
													|| ArrayUtil.containsObject(technicalProfileIds, model.getBusinessProfileId())) {
					
					if(model.getRepoContentId().equals(model.getRootContentId())){
						modelIds.add(model.getRepoContentId());
					}
					
				}
			}
		}
		if (!modelIds.isEmpty()) {
			
			// Filter items to only show viewable models assigned to this user
			Collection<ObjectIdentifier> filteredModelIds = filterViewableObjects(handle, modelIds);
			if (!filteredModelIds.isEmpty()) {
				return getMirEntities(handle, filteredModelIds.toArray(new ObjectIdentifier[filteredModelIds.size()]),
						new AttributeType[]{new AttributeType(65, 0),
						new AttributeType(207, 0),
						new AttributeType(464, 0)});
			}
		}

		return null;
	}
	
	@Override
	public Collection<ModelInfo> listModels(SessionHandle handle, int[] technicalEntityTypes, int[] technicalProfileIds)
			throws AuthenticationException, AuthorizationException, ServiceException {
		ArrayList<ModelInfo> list = new ArrayList<ModelInfo>();

		for (ContextModelInfo modelInfo : modelCache.list()) {
			// Model must be of the correct type (if specified)
			if ((technicalEntityTypes == null) || ArrayUtil.containsObject(technicalEntityTypes, modelInfo.getType())) {
				// Model must have the matching profile (if specified)
				if ((technicalProfileIds == null)
						|| ArrayUtil.containsObject(technicalProfileIds, modelInfo.getTechnicalProfileId())
						|| ArrayUtil.containsObject(technicalProfileIds, modelInfo.getBusinessProfileId())) {
					checkReadObject(handle, modelInfo);
					list.add(new ModelInfo(modelInfo));
				}
			}
		}
		return list;
	}

	@Override
	public ModelInfo getModelInfo(SessionHandle handle, ObjectIdentifier identifier) throws AuthenticationException, AuthorizationException, ServiceException {
		checkObject(identifier);
		if (identifier.getModelId() < Repository.ROOT.getModelId()){
			return null;
		}
		checkReadObject(handle, identifier);

		ContextModelInfo modelInfo = modelCache.getModel(identifier); 
		if (modelInfo != null) {
			return new ModelInfo(modelInfo);		
		}
		return null;
	}
	
	@Override
	public int getObjectCount(SessionHandle handle, ObjectIdentifier... identifiers) throws AuthenticationException, AuthorizationException,
			ServiceException {
		int count = 0;
		for (ObjectIdentifier identifier : identifiers) {
			ContextModelInfo modelInfo = modelCache.getModel(identifier); 
			if (modelInfo != null) {
				count = count + modelInfo.getObjectCount();
			}
		}
		return count;
	}
	
	@Override
	public void addModelInfo(SessionHandle handle, ObjectIdentifier identifier, ModelInfo modelInfo) throws AuthenticationException, AuthorizationException, ServiceException {
		checkWriteObject(handle, identifier);
		
		ContextModelInfo cachedModelInfo = modelCache.getModel(identifier);
		if(cachedModelInfo==null) {
			modelInfo.setModelId(identifier.getObjectId());
			modelInfo.setObjectId(1);
			modelCache.addModel(modelInfo, null, null);
		}
	}
	
	/**
	 * Reload the models, dropping the cached models that are no longer in the database.
	 * 
	 * @throws AuthorizationException
	 * @throws AuthenticationException
	 * @throws ServiceException
	 */
	public void reloadModels() throws AuthenticationException, AuthorizationException, ServiceException {
		// Load all the model ids
		ListModelIds statement = new ListModelIds();
		ds.executeStatement(statement);
		TreeSet<ObjectIdentifier> deletedModels = new TreeSet<ObjectIdentifier>();
		deletedModels.addAll(modelCache.list());
		deletedModels.removeAll(statement.getResults());
		
		for (ObjectIdentifier modelId : deletedModels) {
			if (modelId.getModelId() != Repository.ROOT.getModelId()){
				modelCache.deleteModel(modelId);
				((SearchInternal) services.getSearch()).deleteModel(modelId);
			}
		}
	}
	
	@Override
	public void updateModelInfoAddModel(SessionHandle handle, ObjectIdentifier model, ObjectIdentifier subModel) throws AuthenticationException,	AuthorizationException, ServiceException {
		checkWriteObject(handle, model);
		checkReadObject(handle, subModel);
		
		ContextModelInfo modelInfo = modelCache.getModel(model);
		modelInfo.addModelId(getRootModelId(handle, subModel).getModelId());
		linkEntities(handle, model, new DbRelationship[]{new DbRelationship(new DbType(null, Integer.valueOf(2)), 0, null)}, getRootModelId(handle, subModel));

		modelCache.updateModel(modelInfo);
	}

	@Override
	public void updateModelInfoRemoveModel(SessionHandle handle, ObjectIdentifier model, ObjectIdentifier subModel) throws AuthenticationException, AuthorizationException, ServiceException {
		checkWriteObject(handle, model);
		checkReadObject(handle, subModel);
		
		ContextModelInfo modelInfo = modelCache.getModel(model);
		modelInfo.removeModelId(getRootModelId(handle, subModel).getModelId());
		unlinkEntities(handle, model, new DbRelationship[]{new DbRelationship(new DbType(null, Integer.valueOf(2)), 0, null)}, subModel);
		
		modelCache.updateModel(modelInfo);
	}

	@Override
	public void updateModelInfoAddStitching(SessionHandle handle, ObjectIdentifier model, ObjectIdentifier stitching) throws AuthenticationException,	AuthorizationException, ServiceException {
		checkReadObject(handle, model);

		ContextModelInfo modelInfo = modelCache.getModel(model);
		modelInfo.addStitchingId(stitching.getObjectId());
		modelCache.updateModel(modelInfo);
	}

	@Override
	public void updateModelInfoRemoveStitching(SessionHandle handle, ObjectIdentifier model, ObjectIdentifier stitching) throws AuthenticationException, AuthorizationException, ServiceException {
		updateModelInfoRemoveStitchings(handle, model, Collections.singleton(stitching));
	}
	private void updateModelInfoRemoveStitchings(SessionHandle handle, ObjectIdentifier model, Collection<ObjectIdentifier> stitchings) throws AuthenticationException, AuthorizationException, ServiceException {
		checkReadObject(handle, model);

		ContextModelInfo modelInfo = modelCache.getModel(model);
		for (ObjectIdentifier stitching : stitchings){
			modelInfo.removeStitchingId(stitching.getObjectId());
		}
		modelCache.updateModel(modelInfo);
	}

	private int getContentType(SessionHandle handle, ObjectIdentifier identifier) throws AuthenticationException, AuthorizationException, ServiceException {
		// Get the parent model entity
		Entity parent = getParentMirEntity(handle, identifier);

		// Convert from entity type to content type
		int contentType = 0;

		switch (parent.getEntityType().getId()) {
		case 168:
			contentType = 302;
			break;
		case 199:
			contentType = 303;
			break;
		case 212:
			contentType = 403;
			break;
		case 310:
			contentType = 401;
			break;
		case 338:
			contentType = 402;
			break;
		case 350:
			contentType = 106;
			break;
		case 352:
			contentType = 409;
			break;
		case 353:
			contentType = 109;
			break;
		}

		return contentType;
	}

	private int getModelProfileId(int contentType) {
		int profileId = ProfileIds.META_INTEGRATION;
		if (contentType == 302) {
			profileId = ProfileIds.META_INTEGRATION__CONFIGURATION;
		} else if (contentType == 303) {
			profileId = ProfileIds.META_INTEGRATION__GLOSSARY;
		} else if (contentType == 401
				|| contentType == 402
				|| contentType == 409) {
			profileId = ProfileIds.META_INTEGRATION__DATA_MAPPING;
		} else if (contentType == 403) {
			profileId = ProfileIds.META_INTEGRATION__SEMANTIC_MAPPING;
		} else if (contentType == 108) {
			profileId = ProfileIds.META_INTEGRATION__LOGICAL_DATA_MODEL;
		} else if (contentType == 106) {
			profileId = ProfileIds.META_INTEGRATION__PHYSICAL_DATA_MODEL;
		} else if (contentType == 109) {
			profileId = ProfileIds.META_INTEGRATION__DATASET_MODEL;
		}
		return profileId;
	}

	private ModelInfo buildModelInfo(SessionHandle handle, ObjectIdentifier identifier, int contentType) throws AuthenticationException, AuthorizationException, ServiceException {
		ModelInfo modelInfo = getModelInfo(handle, identifier);
		if (modelInfo == null) {
			int profileId = getModelProfileId(contentType);
			
			modelInfo = new ModelInfo(new ObjectIdentifier(identifier.getObjectId(), 1));
			modelInfo.setType(contentType);
			modelInfo.setTechnicalProfileId(profileId);
			modelInfo.setBusinessProfileId(profileId);
		}
		return modelInfo;
	}
	
	@Override
	public ContextInfo[] getContextInfo(SessionHandle handle, ObjectIdentifier identifier, boolean reverse) throws AuthenticationException, AuthorizationException, ServiceException {
		checkReadObject(handle, identifier);
		
		if(getRootModelId(handle, identifier)!=null){
			Collection<ContextInfo> context = getContextInfo(getRootModelId(handle, identifier), reverse ? -1 : 1);
			return context.toArray(new ContextInfo[context.size()]);
		}
		
		return new ContextInfo[0];
		
	}
	
	private Collection<ContextInfo> getContextInfo(ObjectIdentifier identifier, int depth) {
		ArrayList<ContextInfo> list = new ArrayList<ContextInfo>();
		ContextModelInfo modelInfo = modelCache.getModel(identifier);
		if (modelInfo != null) {
			list.add(new ContextInfo(modelInfo, ArrayUtil.toIntArray(modelInfo.getStitchingIds())));

			if (depth != 0) {
				for (int subRootModelId : modelInfo.getModelIds()) {
					for (ContextInfo info : getContextInfo(new ObjectIdentifier(subRootModelId, 1), depth - 1)) {
						if(info.getParentId()==null){
							info.setParentId(modelInfo);
						}
						list.add(info);
					}
				}
			}
		}
		
		return list;
	}
	
	private Collection<Integer> getContextModels(ObjectIdentifier identifier, boolean reverse) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (ContextInfo context : getContextInfo(identifier, reverse ? -1 : 0)) {
			list.add(context.getModelId());
		}
		return list;
	}
	
	@Override
	public int saveText(SessionHandle handle, String text) throws AuthenticationException, AuthorizationException, ServiceException {
		SaveText saveText = new SaveText(text);
		ds.executeStatement(saveText);
		return saveText.getResult();
	}
	
	@Override
	public String getText(SessionHandle handle, int id) throws AuthenticationException, AuthorizationException, ServiceException {
		GetText getText = new GetText(id);
		ds.executeStatement(getText);
		return getText.getResult();
	}
	
	@Override
	public void deleteText(SessionHandle handle, Calendar deleteBefore) throws AuthenticationException, AuthorizationException, ServiceException {
		checkApplicationAdminSesion(handle);
		
		DeleteText deleteText = new DeleteText(deleteBefore);
		ds.executeStatement(deleteText);
	}
	
	@Override
	public UserTag getUserTag(SessionHandle handle, ObjectIdentifier identifier, int tagId, int tagType) throws AuthenticationException, AuthorizationException, ServiceException {
		checkReadObject(handle, identifier);
		
		GetUserTag statement = new GetUserTag(identifier, tagId, tagType, null);
		ds.executeStatement(statement);
		
		return statement.getResult();
	}
	
	@Override
	public Collection<UserTag> listUserTags(SessionHandle handle, ObjectIdentifier identifier, Page page, int...tagTypes) throws AuthenticationException, AuthorizationException, ServiceException {
		checkReadObject(handle, identifier);
		
		ListUserTags statement = new ListObjectUserTags(identifier, tagTypes, null, page);
		ds.executeStatement(statement);
		
		return statement.getResults();
	}

	@Override
	public Collection<UserTag> listUserTags(SessionHandle handle, Collection<ObjectIdentifier> identifiers) throws AuthenticationException, AuthorizationException, ServiceException {
		for(ObjectIdentifier identifier : identifiers){
			checkRepositoryObject(identifier);
			checkReadObject(handle, identifier);
		}
		ListUserTags statement = new ListContentUserTags(identifiers, null);
		ds.executeStatement(statement);
		
		return statement.getResults();
	}
	
	@Override
	public int countAllUserTags(SessionHandle handle, ObjectIdentifier identifier, int tagType, ObjectIdentifier context) throws AuthenticationException, AuthorizationException, ServiceException {
		checkReadObject(handle, identifier);
		
		Collection<Integer> modelIds = null;
		if (context != null) {
			modelIds = getContextModels(context, true);
		}
		
		CountAllUserTags statement = new CountAllUserTags(identifier, tagType, modelIds);
		ds.executeStatement(statement);
		
		return statement.getResult();
	}
	@Override
	public int countUserTags(SessionHandle handle, ObjectIdentifier identifier, int...tagTypes) throws AuthenticationException, AuthorizationException, ServiceException {
		checkReadObject(handle, identifier);
		
		CountUserTags statement = new CountUserTags(identifier, tagTypes);
		ds.executeStatement(statement);
		return statement.getResult();
	}
	
	@Override
	public UserTag addUserTag(SessionHandle handle, ObjectIdentifier identifier, int tagType, String text) throws AuthenticationException, AuthorizationException, ServiceException {
		checkReadObject(handle, identifier);
		
        UserTag tag = null;
        
		// -9, -7 and -8 are approval tag types, -4 is a comment
		if ((tagType == -9) || (tagType == -7) || (tagType == -8)) {
			tag = addApproval(handle, identifier, tagType, text);
		} else if (tagType == -4) {
			tag = addComment(handle, identifier, text, 0);
		}
		
		if (tag != null) {
			services.getAudit().addTag(handle, tag.getId(), tagType, identifier, text);
		}

		return tag;
	}
	

	@Override
	public UserTag addUserTag(SessionHandle handle, UserTag userTag) throws AuthenticationException, AuthorizationException, ServiceException {

        UserTag tag = null;
        
        if(userTag instanceof Approval){
	        tag = approvalCache.add((Approval) userTag, null);
        }else if(userTag instanceof Comment){
        	tag = commentCache.add((Comment) userTag, null);
        }else if(userTag instanceof UserCollection){
        	tag = collectionCache.get(userTag.getUserId().getObjectId(), (UserCollection)userTag);
        	if(tag==null){
        		tag = collectionCache.add((UserCollection) userTag, null);
        	}
        }else if(userTag instanceof Dashboard){
        	tag = dashboardCache.get(userTag.getUserId().getObjectId(), (Dashboard)userTag);
        	if(tag==null){
        		tag = dashboardCache.addDashboard((Dashboard) userTag);
        	}
        }else if(userTag instanceof Worksheet){
        	tag =  worksheetCache.get(userTag.getUserId().getObjectId(), ((Worksheet)userTag));
        	if(tag==null){
        		tag =  worksheetCache.addWorksheet((Worksheet)userTag);
        	}
        }

		return tag;
	}
	
	@Override
	public void editUserTag(final SessionHandle handle, final ObjectIdentifier identifier, final int tagId, final int tagType, final String tagDescription) throws AuthenticationException, AuthorizationException, ServiceException {
		checkReadObject(handle, identifier);
		
		ObjectIdentifier userIdentifier = null;
		
		if (!services.getAuthorization().canManageObject(handle, identifier) &&
			!((tagType == -9) && services.getAuthorization().isSteward(handle, identifier))) {
			// otherwise only the user's own tags can be edited
			userIdentifier = new ObjectIdentifier(Repository.ROOT.getModelId(), handle.getUserId());
		}
		final GetUserTag getUserTag = new GetUserTag(identifier, tagId, tagType, userIdentifier);
		ds.executeStatement(getUserTag);
		
		final UserTag userTag = getUserTag.getResult();
		
		if (userTag != null) {
			Transaction<Void> transaction = new Transaction<Void>() {
				
				@Override
				protected Void run(MIRConnection connection) throws SQLException, AuthenticationException, AuthorizationException, ServiceException {
					ds.executeStatement(new UpdateUserTag(userTag.getId(), userTag.getType(), System.currentTimeMillis(), tagDescription));
					
					// update the search index of the tagged objects
					ListTaggedModelObjects listTags = new ListTaggedModelObjects(userTag.getId(), userTag.getType());
					ds.executeStatement(listTags);
			
					for (ObjectIdentifier tag : listTags.getResults()) {
						updateSearch(tag);
					}
					
					//Log an audit for comments and approvals
					if ((userTag instanceof Approval) || (userTag instanceof Comment)) {
						services.getAudit().editTag(handle, tagId, tagType, identifier, tagDescription);
					}
			
					return null;
				}
			};
			
			ds.executeTransaction(transaction);
		}
	}
	
	@Override
	public void removeUserTag(final SessionHandle handle, final ObjectIdentifier identifier, final int tagId, final int tagType) throws AuthenticationException, AuthorizationException, ServiceException {
		checkReadObject(handle, identifier);
		
		ObjectIdentifier userIdentifier = null;
		
		if (!services.getAuthorization().canManageObject(handle, identifier) &&
			!((tagType == -9) && services.getAuthorization().isSteward(handle, identifier))) {
			// otherwise only the user's own tags can be removed
			userIdentifier = new ObjectIdentifier(Repository.ROOT.getModelId(), handle.getUserId());
		}
		final GetUserTag getUserTag = new GetUserTag(identifier, tagId, tagType, userIdentifier);
		ds.executeStatement(getUserTag);
		
		final UserTag userTag = getUserTag.getResult();
		
		if (userTag != null) {
			Transaction<Void> transaction = new Transaction<Void>() {
				
				@Override
				protected Void run(MIRConnection connection) throws SQLException, AuthenticationException, AuthorizationException, ServiceException {
					untagObject(handle, userTag, identifier);
					updateSearch(identifier);
					
					//Log an audit for comments and approvals
					if ((userTag instanceof Approval) || (userTag instanceof Comment)) {
						services.getAudit().removeTag(handle, tagId, tagType, identifier, "");
					}
			
					return null;
				}
			};
			
			ds.executeTransaction(transaction);
		}
	}

	@Override
	public boolean isUserTagged(SessionHandle handle, ObjectIdentifier identifier, int tagType) throws AuthenticationException, AuthorizationException, ServiceException {
		checkReadObject(handle, identifier);
		
		// only approval tag types are checked
		if ((tagType == -9) || (tagType == -7) || (tagType == -8)) {
			IsUserTagged isUserTagged = new IsUserTagged(identifier, tagType, handle.getUserId());
			ds.executeStatement(isUserTagged);
			return isUserTagged.getResult();
		}
		
		return false;
	}
	
	@Override
	public Comment[] listCommentedTechnicalEntities(SessionHandle handle, ObjectIdentifier model) throws AuthenticationException, AuthorizationException, ServiceException {
		checkReadObject(handle, model);
		
		ListComments listComments = new ListCommentedTechnicalEntities(model.getModelId());
		ds.executeStatement(listComments);
		
		return listComments.getResults();
	}
}
