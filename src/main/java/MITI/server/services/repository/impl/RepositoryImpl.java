package MITI.server.services.repository.impl;
import MITI.MIRException;
import MITI.bridges.profiles.ProfileIds;
import MITI.dataquality.DataSampler;
import MITI.dataquality.FrequencyListItem;
import MITI.dataquality.ProfiledColumn;
import MITI.dataquality.TabularDataSampler;
import MITI.license.info.FeatureCode;
import MITI.lineage.links.Link;
import MITI.messages.MIRDbUtil.SVRUTL;
import MITI.messages.MIRRepositoryImpl.REPO;
import MITI.sdk.MIRAssociationType;
import MITI.sdk.MIRAttributeType;
import MITI.sdk.MIRBaseTypeList;
import MITI.sdk.MIRElementType;
import MITI.sdk.MIRFolderContentModel;
import MITI.sdk.MIRMetaAttribute;
import MITI.sdk.MIRMetaClass;
import MITI.sdk.MIRMetaLink;
import MITI.sdk.MIRModel;
import MITI.sdk.MIRObject;
import MITI.sdk.MIRStoreType;
import MITI.sdk.MIR_Object;
import MITI.sdk.mix.MIRMixCache;
import MITI.sdk.mix.checksum.MixChecksum;
import MITI.sdk.profiles.impl.MIRProfileId;
import MITI.sdk.util.HashUtil;
import MITI.sdk.util.PathUtil;
import MITI.server.services.Services;
import MITI.server.services.authentication.Authentication;
import MITI.server.services.authorization.AuthorizationInternal;
import MITI.server.services.authorization.Grantee;
import MITI.server.services.common.AuthenticationException;
import MITI.server.services.common.AuthorizationException;
import MITI.server.services.common.IllegalNameException;
import MITI.server.services.common.LicenseException;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.attachment.Attachment;
import MITI.server.services.common.external.Attribute;
import MITI.server.services.common.external.AttributeSystemType;
import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.external.CustomAttribute;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.external.EntityType;
import MITI.server.services.common.external.Relationship;
import MITI.server.services.common.external.RelationshipType;
import MITI.server.services.common.filters.Page;
import MITI.server.services.common.ids.ContentIdentifier;
import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.AttributeIdentifier;
import MITI.server.services.common.mir.AttributeValue;
import MITI.server.services.common.mir.LinkedObject;
import MITI.server.services.common.mir.ObjectDefinition;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.Tag;
import MITI.server.services.common.tag.TagStatus;
import MITI.server.services.common.tag.global.GlobalTag;
import MITI.server.services.common.tag.global.Label;
import MITI.server.services.common.tag.global.SemanticType;
import MITI.server.services.common.tag.global.SemanticTypeSerializer;
import MITI.server.services.common.tag.user.Approval;
import MITI.server.services.common.tag.user.Comment;
import MITI.server.services.common.tag.user.Dashboard;
import MITI.server.services.common.tag.user.FavoriteUserTag;
import MITI.server.services.common.tag.user.ShareableTag;
import MITI.server.services.common.tag.user.UserCollection;
import MITI.server.services.common.tag.user.UserTag;
import MITI.server.services.common.tag.user.Worksheet;
import MITI.server.services.configuration.ConfigurationConstants;
import MITI.server.services.configuration.ConfigurationInternal;
import MITI.server.services.connection.Stitching;
import MITI.server.services.connection.internal.ConnectionInternal;
import MITI.server.services.connection.internal.LineageLink;
import MITI.server.services.glossary.GlossaryConstants;
import MITI.server.services.integrationserver.DataParameters;
import MITI.server.services.repository.Connection;
import MITI.server.services.repository.ContentAttachment;
import MITI.server.services.repository.ContentAttribute;
import MITI.server.services.repository.ContentRelationship;
import MITI.server.services.repository.ContentTag;
import MITI.server.services.repository.ContextInfo;
import MITI.server.services.repository.DeleteDependenciesException;
import MITI.server.services.repository.DeleteDependency;
import MITI.server.services.repository.Dependency;
import MITI.server.services.repository.DuplicateLabelException;
import MITI.server.services.repository.EntityContext;
import MITI.server.services.repository.ExternalRelationship;
import MITI.server.services.repository.ExternalServer;
import MITI.server.services.repository.LineageEntity;
import MITI.server.services.repository.ModelInfo;
import MITI.server.services.repository.Repository;
import MITI.server.services.repository.RepositoryInternal;
import MITI.server.services.repository.RepositoryUtil;
import MITI.server.services.repository.backup.BackupOptions;
import MITI.server.services.repository.contents.ContentType;
import MITI.server.services.repository.database.DbAttribute;
import MITI.server.services.repository.database.DbEntity;
import MITI.server.services.repository.database.DbRelationship;
import MITI.server.services.repository.database.DbType;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.profiler.DbDataProfiling;
import MITI.server.services.repository.impl.database.profiler.DbDataProfilingObject;
import MITI.server.services.repository.impl.database.serialization.BackupContentReader;
import MITI.server.services.repository.impl.database.serialization.BackupLoader;
import MITI.server.services.repository.impl.database.serialization.BackupReader;
import MITI.server.services.repository.impl.database.serialization.DbBackupContentWriter;
import MITI.server.services.repository.impl.database.serialization.DbBackupWriter;
import MITI.server.services.repository.impl.database.serialization.DbProfileWriter;
import MITI.server.services.repository.impl.database.serialization.ProfileBackupWriter;
import MITI.server.services.repository.impl.database.statement.CopyContent;
import MITI.server.services.repository.impl.database.statement.Delete;
import MITI.server.services.repository.impl.database.statement.DeleteModel;
import MITI.server.services.repository.impl.database.statement.DeleteText;
import MITI.server.services.repository.impl.database.statement.Exists;
import MITI.server.services.repository.impl.database.statement.GetModelChecksum;
import MITI.server.services.repository.impl.database.statement.GetObjectByNativeId;
import MITI.server.services.repository.impl.database.statement.GetObjectType;
import MITI.server.services.repository.impl.database.statement.GetText;
import MITI.server.services.repository.impl.database.statement.ListAttributes;
import MITI.server.services.repository.impl.database.statement.ListEntities;
import MITI.server.services.repository.impl.database.statement.ListEntityContexts;
import MITI.server.services.repository.impl.database.statement.ListGroups;
import MITI.server.services.repository.impl.database.statement.ListRelationships;
import MITI.server.services.repository.impl.database.statement.RestoreModel;
import MITI.server.services.repository.impl.database.statement.SaveModel;
import MITI.server.services.repository.impl.database.statement.SaveText;
import MITI.server.services.repository.impl.database.statement.attachment.DeleteContentAttachment;
import MITI.server.services.repository.impl.database.statement.attachment.GetContentAttachment;
import MITI.server.services.repository.impl.database.statement.attachment.ListAllContentAttachments;
import MITI.server.services.repository.impl.database.statement.attachment.ListContentAttachments;
import MITI.server.services.repository.impl.database.statement.attachment.RenameContentAttachment;
import MITI.server.services.repository.impl.database.statement.attachment.SaveContentAttachment;
import MITI.server.services.repository.impl.database.statement.business.GetBusinessEntities;
import MITI.server.services.repository.impl.database.statement.business.GetBusinessEntityByPath;
import MITI.server.services.repository.impl.database.statement.business.GetBusinessEntityPath;
import MITI.server.services.repository.impl.database.statement.business.GetParentBusinessEntity;
import MITI.server.services.repository.impl.database.statement.business.ListBusinessAttributes;
import MITI.server.services.repository.impl.database.statement.business.ListBusinessEntities;
import MITI.server.services.repository.impl.database.statement.business.ListBusinessEntityContexts;
import MITI.server.services.repository.impl.database.statement.business.ListBusinessEntityDeleteDependencies;
import MITI.server.services.repository.impl.database.statement.business.ListBusinessGroupRelationships;
import MITI.server.services.repository.impl.database.statement.business.ListBusinessGroups;
import MITI.server.services.repository.impl.database.statement.business.ListBusinessRelationships;
import MITI.server.services.repository.impl.database.statement.editable.CreateAttribute;
import MITI.server.services.repository.impl.database.statement.editable.CreateContentRelationship;
import MITI.server.services.repository.impl.database.statement.editable.CreateEntity;
import MITI.server.services.repository.impl.database.statement.editable.CreateLineageLink;
import MITI.server.services.repository.impl.database.statement.editable.CreateObjectHash;
import MITI.server.services.repository.impl.database.statement.editable.CreateRelationship;
import MITI.server.services.repository.impl.database.statement.editable.DeleteContentRelationship;
import MITI.server.services.repository.impl.database.statement.editable.DeleteEntity;
import MITI.server.services.repository.impl.database.statement.editable.DeleteLineageLink;
import MITI.server.services.repository.impl.database.statement.editable.DeleteRelationship;
import MITI.server.services.repository.impl.database.statement.editable.ListContentAttributes;
import MITI.server.services.repository.impl.database.statement.editable.ListContentRelationships;
import MITI.server.services.repository.impl.database.statement.editable.ListContentTags;
import MITI.server.services.repository.impl.database.statement.editable.RemoveContentAttribute;
import MITI.server.services.repository.impl.database.statement.editable.RemoveSystemAttribute;
import MITI.server.services.repository.impl.database.statement.editable.SetAttribute;
import MITI.server.services.repository.impl.database.statement.editable.SetContentAttribute;
import MITI.server.services.repository.impl.database.statement.editable.SetContentAttributeDefault;
import MITI.server.services.repository.impl.database.statement.editable.SetObjectName;
import MITI.server.services.repository.impl.database.statement.editable.SetSystemAttribute;
import MITI.server.services.repository.impl.database.statement.editable.SetSystemAttributeDefault;
import MITI.server.services.repository.impl.database.statement.editable.UpdateContentRelationship;
import MITI.server.services.repository.impl.database.statement.ids.AddObjectIdHash;
import MITI.server.services.repository.impl.database.statement.ids.GetEntityByHash;
import MITI.server.services.repository.impl.database.statement.ids.GetObjectByHash;
import MITI.server.services.repository.impl.database.statement.ids.GetObjectHash;
import MITI.server.services.repository.impl.database.statement.ids.GetObjectsHash;
import MITI.server.services.repository.impl.database.statement.ids.ListUnHashedObjects;
import MITI.server.services.repository.impl.database.statement.mir.CheckUniqueName;
import MITI.server.services.repository.impl.database.statement.mir.CreateMirAttribute;
import MITI.server.services.repository.impl.database.statement.mir.CreateMirObject;
import MITI.server.services.repository.impl.database.statement.mir.CreateMirRelationship;
import MITI.server.services.repository.impl.database.statement.mir.DeleteMirRelationship;
import MITI.server.services.repository.impl.database.statement.mir.Get;
import MITI.server.services.repository.impl.database.statement.mir.GetMirEntities;
import MITI.server.services.repository.impl.database.statement.mir.GetMirEntityByPath;
import MITI.server.services.repository.impl.database.statement.mir.GetMirEntityPath;
import MITI.server.services.repository.impl.database.statement.mir.GetMirUdp;
import MITI.server.services.repository.impl.database.statement.mir.GetParentMirEntity;
import MITI.server.services.repository.impl.database.statement.mir.ListMirAttributes;
import MITI.server.services.repository.impl.database.statement.mir.ListMirEntities;
import MITI.server.services.repository.impl.database.statement.mir.ListMirRelationships;
import MITI.server.services.repository.impl.database.statement.mir.ListObjs;
import MITI.server.services.repository.impl.database.statement.mir.SetMirAttribute;
import MITI.server.services.repository.impl.database.statement.mir.SetMirCustomAttribute;
import MITI.server.services.repository.impl.database.statement.mir.SetMirObjectName;
import MITI.server.services.repository.impl.database.statement.packaging.GetDataPackagingEntityByPath;
import MITI.server.services.repository.impl.database.statement.packaging.GetDataPackagingEntityPath;
import MITI.server.services.repository.impl.database.statement.packaging.GetParentDataPackagingEntity;
import MITI.server.services.repository.impl.database.statement.packaging.ListDataPackagingEntities;
import MITI.server.services.repository.impl.database.statement.packaging.ListDataPackagingMirEntities;
import MITI.server.services.repository.impl.database.statement.packaging.ListDataPackagingRecursiveEntities;
import MITI.server.services.repository.impl.database.statement.packaging.ListLineageEntities;
import MITI.server.services.repository.impl.database.statement.publishing.MergeAttributes;
import MITI.server.services.repository.impl.database.statement.publishing.MergeDataPackagingLinks;
import MITI.server.services.repository.impl.database.statement.publishing.MergeEntity;
import MITI.server.services.repository.impl.database.statement.publishing.MergeLineageLinks;
import MITI.server.services.repository.impl.database.statement.publishing.MergeRelationships;
import MITI.server.services.repository.impl.database.statement.repository.GetContentId;
import MITI.server.services.repository.impl.database.statement.repository.GetEditableVersion;
import MITI.server.services.repository.impl.database.statement.repository.GetInternalContentId;
import MITI.server.services.repository.impl.database.statement.repository.GetPreviousVersion;
import MITI.server.services.repository.impl.database.statement.repository.GetPublishedOrLatestVersion;
import MITI.server.services.repository.impl.database.statement.repository.ListDependencies;
import MITI.server.services.repository.impl.database.statement.repository.ListFolderContents;
import MITI.server.services.repository.impl.database.statement.repository.ListModelIds;
import MITI.server.services.repository.impl.database.statement.system.GetConnection;
import MITI.server.services.repository.impl.database.statement.system.GetConnectionFeature;
import MITI.server.services.repository.impl.database.statement.system.ListBusinessSystemRelationships;
import MITI.server.services.repository.impl.database.statement.system.ListConnections;
import MITI.server.services.repository.impl.database.statement.system.ListMirSystemAttributes;
import MITI.server.services.repository.impl.database.statement.system.ListSystemAttributes;
import MITI.server.services.repository.impl.database.statement.system.ListSystemEntities;
import MITI.server.services.repository.impl.database.statement.system.ListSystemRelationships;
import MITI.server.services.repository.impl.database.statement.system.ListTechnicalSystemRelationships;
import MITI.server.services.repository.impl.database.statement.tag.GetTagIds;
import MITI.server.services.repository.impl.database.statement.tag.ListTaggedContentObjects;
import MITI.server.services.repository.impl.database.statement.tag.ListTaggedContextObjects;
import MITI.server.services.repository.impl.database.statement.tag.ListTaggedModelObjects;
import MITI.server.services.repository.impl.database.statement.tag.TagContentObject;
import MITI.server.services.repository.impl.database.statement.tag.TagModelObject;
import MITI.server.services.repository.impl.database.statement.tag.UntagContentObject;
import MITI.server.services.repository.impl.database.statement.tag.UntagModelObject;
import MITI.server.services.repository.impl.database.statement.tag.UpdateTagContentObject;
import MITI.server.services.repository.impl.database.statement.tag.UpdateTagModelObject;
import MITI.server.services.repository.impl.database.statement.tag.global.labels.GetLabels;
import MITI.server.services.repository.impl.database.statement.tag.global.labels.ListBusinessLabels;
import MITI.server.services.repository.impl.database.statement.tag.global.labels.ListLabeledBusinessEntities;
import MITI.server.services.repository.impl.database.statement.tag.global.labels.ListLabeledTechnicalEntities;
import MITI.server.services.repository.impl.database.statement.tag.global.labels.ListLabels;
import MITI.server.services.repository.impl.database.statement.tag.global.labels.ListTechnicalLabels;
import MITI.server.services.repository.impl.database.statement.tag.user.CountAllUserTags;
import MITI.server.services.repository.impl.database.statement.tag.user.CountUserTags;
import MITI.server.services.repository.impl.database.statement.tag.user.CreateUserTag;
import MITI.server.services.repository.impl.database.statement.tag.user.DeleteUserTag;
import MITI.server.services.repository.impl.database.statement.tag.user.GetUserTag;
import MITI.server.services.repository.impl.database.statement.tag.user.IsUserTagged;
import MITI.server.services.repository.impl.database.statement.tag.user.ListContentUserTags;
import MITI.server.services.repository.impl.database.statement.tag.user.ListObjectTagIds;
import MITI.server.services.repository.impl.database.statement.tag.user.ListObjectUserTags;
import MITI.server.services.repository.impl.database.statement.tag.user.ListUserTagIds;
import MITI.server.services.repository.impl.database.statement.tag.user.ListUserTags;
import MITI.server.services.repository.impl.database.statement.tag.user.UpdateUserTag;
import MITI.server.services.repository.impl.database.statement.tag.user.comments.GetComments;
import MITI.server.services.repository.impl.database.statement.tag.user.comments.ListCommentedBusinessEntities;
import MITI.server.services.repository.impl.database.statement.tag.user.comments.ListCommentedTechnicalEntities;
import MITI.server.services.repository.impl.database.statement.tag.user.comments.ListComments;
import MITI.server.services.repository.impl.database.statement.technical.GetParentTechnicalEntity;
import MITI.server.services.repository.impl.database.statement.technical.GetTechnicalEntities;
import MITI.server.services.repository.impl.database.statement.technical.GetTechnicalEntityByPath;
import MITI.server.services.repository.impl.database.statement.technical.GetTechnicalEntityPath;
import MITI.server.services.repository.impl.database.statement.technical.ListRelatedTechnicalEntities;
import MITI.server.services.repository.impl.database.statement.technical.ListTechnicalAttributes;
import MITI.server.services.repository.impl.database.statement.technical.ListTechnicalEntities;
import MITI.server.services.repository.impl.database.statement.technical.ListTechnicalGroupRelationships;
import MITI.server.services.repository.impl.database.statement.technical.ListTechnicalRelationships;
import MITI.server.services.repository.impl.tag.global.LabelCache;
import MITI.server.services.repository.impl.tag.global.SemanticTypeCache;
import MITI.server.services.repository.impl.tag.user.ApprovalCache;
import MITI.server.services.repository.impl.tag.user.CollectionCache;
import MITI.server.services.repository.impl.tag.user.CommentCache;
import MITI.server.services.repository.impl.tag.user.DashboardCache;
import MITI.server.services.repository.impl.tag.user.WorksheetCache;
import MITI.server.services.repository.profiles.RepositoryProfile;
import MITI.server.services.repository.profiles.RepositoryProfiles;
import MITI.server.services.repository.serialization.CustomAttributeSerializer;
import MITI.server.services.repository.serialization.ModelXmlReader;
import MITI.server.services.repository.serialization.ModelXmlWriter;
import MITI.server.services.repository.viewers.ExternalViewer;
import MITI.server.services.schedule.internal.ScheduleInternal;
import MITI.server.services.search.internal.SearchInternal;
import MITI.util.ArrayUtil;
import MITI.util.DateUtil;
import MITI.util.Pair;
import MITI.util.database.MIRConnection;
import MITI.util.database.MIRDataSource;
import MITI.util.database.Transaction;
import MITI.util.file.FileUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.xml.parsers.ParserConfigurationException;
import org.xml.sax.SAXException;

/**
 * Implementation of the <i>Repository</i> Service using a database.
 *
 * Repository service over RepositoryDataSource. Models and custom attributes are read through
 * ModelCache and CustomAttributeCache. Most public methods validate identifiers first and check
 * authorization second.
 *
 * These fields start as null and are used without checks, so they must be assigned before any
 * method is called.
 *
 * Read-side repository operations over business, technical, system and Mir entities. Each
 * operation checks read access on the ids it is given, then runs one database statement through
 * ds. Mir objects are sent to Mir-specific statements whenever modelCache.isMirObject says so.
 *
 * Repository service for content attributes, entity deletion and merging, and connections between
 * models. Search, configuration and lineage-cache state is kept in step with each repository
 * change.
 */
public class RepositoryImpl extends RepositoryInternal
{
	private RepositoryDataSource ds = null;
	private Services services = null;

	private ModelCache modelCache = null;
	private ApprovalCache approvalCache = null;
	private CommentCache commentCache = null;
	private CustomAttributeCache caCache = null;
	private LabelCache labelCache = null;
	private WorksheetCache worksheetCache = null;
	private DashboardCache dashboardCache = null;
	private SemanticTypeCache semanticTypeCache = null;
	private CollectionCache collectionCache = null;
	private ExternalViewerCache viewerCache = null;

  // MIR profile identifiers
  private static final int TABLEAU_WORKBOOK = MIRProfileId.getId(ProfileIds.TABLEAU__WORKBOOK, 11);
  private static final int TABLEAU_DASHBOARD = MIRProfileId.getId(ProfileIds.TABLEAU__WORKBOOK, 2);
  private static final int TABLEAU_UNPUBLISHED_WORKSHEET = MIRProfileId.getId(ProfileIds.TABLEAU__WORKBOOK, 13);
  private static final int TABLEAU_PUBLISHED_WORKSHEET = MIRProfileId.getId(ProfileIds.TABLEAU__WORKBOOK, 41);
  private static final int TABLEAU_STORY = MIRProfileId.getId(ProfileIds.TABLEAU__WORKBOOK, 47);
  private static final int TABLEAU_ATTRIBUTE_URL = MIRProfileId.getId(ProfileIds.TABLEAU__WORKBOOK, 16);
  private static final int MICROSTRATEGY_PROJECTSOURCE_URL_ID = MIRProfileId.getId(ProfileIds.MICROSTRATEGY__PROJECT_SOURCE, 28);
  private static final int MICROSTRATEGY_DOCUMENT_URL_ID = MIRProfileId.getId(ProfileIds.MICROSTRATEGY__DOCUMENT, 43);
  private static final int MICROSTRATEGY_REPORT_URL_ID = MIRProfileId.getId(ProfileIds.MICROSTRATEGY__REPORT, 42);
  private static final int MICROSTRATEGY_INTELLIGENTCUBE_URL_ID = MIRProfileId.getId(ProfileIds.MICROSTRATEGY__INTELLIGENT_CUBE, 42);
  private static final int MICROSTRATEGY_HTMLDOCUMENT_URL_ID = MIRProfileId.getId(ProfileIds.MICROSTRATEGY__HTML_DOCUMENT, 43);
	
	public RepositoryImpl(SessionHandle handle, Services services, MIRDataSource ds)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		super();
		
		this.ds = new RepositoryDataSource(ds);
		this.services = services;

		this.modelCache = new ModelCache(handle, this.ds);
		this.approvalCache = new ApprovalCache(this.ds);
		this.commentCache = new CommentCache(this.ds);
		// CustomAttributeCache takes modelCache, so modelCache has to be built first.
		this.caCache = new CustomAttributeCache(this.ds, this.modelCache);
		this.labelCache = new LabelCache(this.ds);
		this.worksheetCache = new WorksheetCache(this.ds);
		this.dashboardCache = new DashboardCache(this.ds);
		this.semanticTypeCache = new SemanticTypeCache(this.ds);
		this.collectionCache = new CollectionCache(this.ds);

		// This runs after every cache is built and before ExternalViewerCache, which is built from
		// caCache. Keep the viewer cache construction after this call.
		createSystemCustomAttribute(handle, "system.weburl", 308);
		this.viewerCache = new ExternalViewerCache(this.ds, this.caCache);
	}
	
	public Collection<ExternalServer> listServers(SessionHandle handle)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		ArrayList<ExternalServer> output = new ArrayList<ExternalServer>();
		// Only the attribute types listed here are loaded. Any attribute read in the loop below
		// must appear in this array.
		Entity[] entities = this.listMirEntities(handle, Repository.ROOT, new int[]{179},
			new AttributeType[]{
				new AttributeType(65),
				new AttributeType(512),
				new AttributeType(286),
				new AttributeType(510),
				new AttributeType(511),
				new AttributeType(513),
				new AttributeType(514)});
		for(Entity entity : entities)
		{
			// The server type is read as an int from attribute 512, which saveServer writes with
			// String.valueOf.
			ExternalServerImpl server = new ExternalServerImpl(entity.getId(),
				entity.getIntValue(new AttributeType(512)));
			server.setName(entity.getName());
			server.setDescription(entity.getStringValue(new AttributeType(65)));
			server.setUrl(entity.getStringValue(new AttributeType(286)));
			server.setUserName(entity.getStringValue(new AttributeType(510)));
			server.setPassword(entity.getStringValue(new AttributeType(511)));
			server.setDefault(entity.getBooleanValue(new AttributeType(513)));
			server.setConfiguration(entity.getStringValue(new AttributeType(514)));
			output.add(server);
		}			
		return output;
	}
	
	public void saveServer(SessionHandle handle, ExternalServer server)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		// The password passes through ExternalServerImpl.encode before it is stored. Numbers and
		// booleans are stored as their String.valueOf text.
		this.setSystem(handle, server.getId(), new AttributeValue[]{
				new AttributeValue((short) 174, server.getName()),
				new AttributeValue((short) 65, server.getDescription()),
				new AttributeValue((short) 512, String.valueOf(server.getServerType())),
				new AttributeValue((short) 286, server.getUrl()),
				new AttributeValue((short) 510, server.getUserName()),
				new AttributeValue((short) 511, ExternalServerImpl.encode(server.getPassword())),
				new AttributeValue((short) 513, String.valueOf(server.isDefault())),
				new AttributeValue((short) 514, server.getConfiguration())});
	}
	
	/**
	 * The read check is made before listing. Returns null unless exactly one definition comes
	 * back.
	 */
	public ObjectDefinition singleList(SessionHandle handle, ObjectIdentifier o, short[] extraRelationTypes, AttributeIdentifier[] extraAttributes)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		checkReadObject(handle, o);
		ObjectDefinition[] odo = this.list(handle, new ObjectIdentifier[] { o }, extraRelationTypes, extraAttributes);
		if(odo != null && odo.length == 1)
		{
			return odo[0];
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Returns the first object linked by the given relation type. Returns null when the object is
	 * missing or has no links left after unviewable ones are removed.
	 */
	public ObjectDefinition getUnaryLink(SessionHandle handle, ObjectIdentifier oid, short linkType, AttributeIdentifier[] extraAttributes)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		ObjectDefinition odo = this.singleList(handle, oid, new short[]{linkType}, extraAttributes);
		if(odo != null && odo.getLinks() != null && odo.getLinks().length > 0)
		{
			return odo.getLinks()[0].getObject();
		}
		return null;
	}
	
	private ObjectDefinition[] list(SessionHandle handle, ObjectIdentifier[] oids, short[] extraRelationTypes, AttributeIdentifier[] extraAttributes)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		checkReadObjects(handle, oids);
		ListObjs list = new ListObjs(oids, extraRelationTypes, extraAttributes);
		ds.executeStatement(list);
		ObjectDefinition[] odo = list.getResults();
		// A null result is passed on as null, and link filtering is skipped.
		if(odo == null)
		{
			return null;
		}
		else
		{
			return this.filterReadOnlyObjects(handle, odo);
		}
	}

	/**
	 * Each requested id becomes a model id. An id in the ROOT model contributes its object id; any
	 * other id contributes its own model id. For example, (ROOT, 42) and (17, 5) give {42, 17}.
	 * Null ids and model id -6 are skipped without a read check.
	 */
	public Collection<ObjectIdentifier> listConfigurations(SessionHandle handle, ObjectIdentifier... modelIds)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		TreeSet<Integer> models = new TreeSet<Integer>();
		for(ObjectIdentifier modelId : modelIds)
		{
			if(modelId != null && modelId.getModelId() != -6)
			{
				checkReadObject(handle, modelId);
				models.add(modelId.getModelId() == ROOT.getModelId() ? modelId.getObjectId() : modelId.getModelId());
			}
		}
		ArrayList<ObjectIdentifier> result = new ArrayList<ObjectIdentifier>();
		// A cached model of type 302 matches when its model and stitching ids, plus those of its
		// direct sub-models, cover every requested id. Sub-models are followed one level only.
		// With no usable input ids the set is empty, so every viewable type 302 model matches.
		for(ContextModelInfo cmi : this.modelCache.list())
		{
			if(cmi.getType() == 302)
			{
				if(this.services.getAuthorization().canViewObject(handle, cmi))
				{
					TreeSet<Integer> contextModels = new TreeSet<Integer>();
					contextModels.addAll(cmi.getModelIds());
					contextModels.addAll(cmi.getStitchingIds());
					for(int v : cmi.getModelIds())
					{
						ContextModelInfo sub = this.modelCache.getModel(new ObjectIdentifier(ROOT.getModelId(), v));
						if(sub != null)
						{
							contextModels.addAll(sub.getModelIds());
							contextModels.addAll(sub.getStitchingIds());
						}
					}
					if(contextModels.containsAll(models))
					{
						// The version id is returned, not the cached model itself.
						result.add(this.getVersionId(handle, cmi));		
					}
				}
			}
		}
		return result;
	}
	
	public Collection<ObjectIdentifier> listFolderContents(SessionHandle handle, ObjectIdentifier folder)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		checkReadObject(handle, folder);
		ListFolderContents list = new ListFolderContents(folder);
		ds.executeStatement(list);
		return list.getResults();
	}
	
	public Collection<Dependency> listDependencies(SessionHandle handle, ObjectIdentifier ... ids)
		throws AuthenticationException, AuthorizationException, DeleteDependenciesException, ServiceException
	{
		checkReadObjects(handle, ids);
		boolean direct = true;
		ArrayList<ObjectIdentifier> searchids = new ArrayList<ObjectIdentifier>();
		searchids.addAll(Arrays.asList(ids));
		// Only a single non-ROOT id that is a cached model widens the search. Its repo content id
		// is added and the search stops being direct. With several ids the search is always direct
		// on exactly those ids.
		if(ids.length == 1 && !ROOT.equals(ids[0]))
		{
			ContextModelInfo model = modelCache.getModel(ids[0]);
			if(model != null)
			{
				direct = false;
				searchids.add(model.getRepoContentId());
			}
		}
		return listDependencies(handle, searchids, direct, true, true, false);
	}
	
	public Collection<Dependency> listDeleteDependencies(SessionHandle handle, ObjectIdentifier ... ids)
		throws AuthenticationException, AuthorizationException, DeleteDependenciesException, ServiceException
	{
		checkReadObjects(handle, ids);
		// Delete checks search only the given ids directly, include mappings but not links, and
		// set the delete-check flag.
		return listDependencies(handle, Arrays.asList(ids), true, false, true, true);
	}

	/**
	 * Each dependency end that is a cached model with repo content is rewritten. The original
	 * entity moves to the version slot and the content slot gets a bare Entity holding the repo
	 * content id. All ids are then resolved in a single getMirEntities call.
	 */
	private Collection<Dependency> listDependencies(SessionHandle handle, Collection<ObjectIdentifier> ids, boolean direct,
		boolean includeLinks, boolean includeMapping, boolean deleteCheck)
		throws AuthenticationException, AuthorizationException, DeleteDependenciesException, ServiceException
	{
		ArrayList<Dependency> out = new ArrayList<Dependency>();
		ListDependencies list = new ListDependencies(ids, direct, includeLinks, includeMapping, deleteCheck);
		ds.executeStatement(list);

		Collection<Dependency> deps = list.getResults();
		if(!deps.isEmpty())
		{
			// The map is keyed by ObjectIdentifier in a TreeMap, so identifiers must compare
			// consistently. Null values mark ids not yet resolved.
			TreeMap<ObjectIdentifier, Entity> entityCache = new TreeMap<ObjectIdentifier, Entity>();
			for(Dependency dep : deps)
			{
				ContextModelInfo sc = this.modelCache.getModel(dep.getSrcContent().getId());
				if(sc != null && sc.getRepoContentId() != null)
				{
					// The original id is kept as a key so the version end can be resolved too.
					entityCache.put(dep.getSrcContent().getId(), null);
					dep.setSrcVersion(dep.getSrcContent());
					dep.setSrcContent(new Entity());
					dep.getSrcContent().setId(sc.getRepoContentId());
				}
				entityCache.put(dep.getSrcContent().getId(), null);
				ContextModelInfo dc = this.modelCache.getModel(dep.getDstContent().getId());
				if(dc != null && dc.getRepoContentId() != null)
				{
					entityCache.put(dep.getDstContent().getId(), null);
					dep.setDstVersion(dep.getDstContent());
					dep.setDstContent(new Entity());
					dep.getDstContent().setId(dc.getRepoContentId());
				}
				entityCache.put(dep.getDstContent().getId(), null);
			}

			Entity[] entities = getMirEntities(handle, entityCache.keySet().toArray(new ObjectIdentifier[entityCache.size()]),
				new AttributeType[]{
					new AttributeType(207)
				});
			for(Entity entity : entities)
			{
				entityCache.put(entity.getId(), entity);
			}
			
			for(Dependency dep : deps)
			{
				Entity ei = entityCache.get(dep.getSrcContent().getId());
				if(ei != null)
				{
					dep.setSrcContent(ei);
				}
				if(dep.getSrcVersion() != null)
				{
					ei = entityCache.get(dep.getSrcVersion().getId());
					if(ei != null)
					{
						dep.setSrcVersion(ei);
					}
				}
				ei = entityCache.get(dep.getDstContent().getId());
				if(ei != null)
				{
					dep.setDstContent(ei);
				}
				if(dep.getDstVersion() != null)
				{
					ei = entityCache.get(dep.getDstVersion().getId());
					if(ei != null)
					{
						dep.setDstVersion(ei);
					}
				}
				// A dependency is kept only if both content ends came back from getMirEntities. A
				// version end that did not resolve stays as the placeholder entity.
				if(entityCache.get(dep.getSrcContent().getId()) != null && entityCache.get(dep.getDstContent().getId()) != null)
				{
					out.add(dep);
				}
			}
		}
		return out;
	}
	
	/**
	 * Links to objects the caller cannot view are removed from the given definitions in place.
	 * When every distinct linked object is viewable, the array is returned untouched. A definition
	 * left with no links gets null, not an empty array.
	 */
	private ObjectDefinition[] filterReadOnlyObjects(SessionHandle handle, ObjectDefinition[] odo)
		throws AuthenticationException, AuthorizationException
	{
		Collection<ObjectIdentifier> objids = new TreeSet<ObjectIdentifier>();
		for(ObjectDefinition obj : odo)
		{
			if(obj.getLinks() != null)
			{
				for(LinkedObject link : obj.getLinks())
				{
					objids.add(link.getObject());
				}
			}
		}
		// The set removes duplicates, so this counts distinct linked objects. The size comparison
		// after filtering relies on that.
		int linkcounter = objids.size();
		if(linkcounter == 0)
		{
			return odo;
		}
		else
		{
			objids = this.filterViewableObjects(handle, objids);
			if(objids.size() == linkcounter)
			{
				return odo;
			}
			else
			{
				for(ObjectDefinition obj : odo)
				{
					if(obj.getLinks() != null)
					{
						ArrayList<LinkedObject> links = new ArrayList<LinkedObject>();
						for(LinkedObject link : obj.getLinks())
						{
							if(objids.contains(link.getObject()))
							{
								links.add(link);
							}
						}
						if(links.size() == 0)
						{
							obj.setLinks(null);
						}
						else
						{
							obj.setLinks(links.toArray(new LinkedObject[links.size()]));
						}
					}
				}
				return odo;
			}
		}
	}

	/**
	 * Labels are fetched only when no extensions are requested.
	 */
	private ObjectDefinition singleGet(SessionHandle handle, ObjectIdentifier o, short[] extensions)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		checkReadObject(handle, o);
		ObjectDefinition[] odo = this.get(handle, new ObjectIdentifier[] { o }, extensions, extensions == null);
		if(odo != null && odo.length == 1)
		{
			return odo[0];
		}
		else
		{
			return null;
		}
	}

	private ObjectDefinition[] get(SessionHandle handle, ObjectIdentifier[] oids, short[] extensions, boolean getLabels)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		checkReadObjects(handle, oids);
		Get get = new Get(oids, extensions, getLabels);
		ds.executeStatement(get);
		return get.getResults();
	}
	
	/**
	 * A type already on an ObjectDefinition is used unless it is -1 or 0. Otherwise the type is
	 * looked up, and a lookup result of -1 raises a ServiceException naming the object.
	 */
	private short getObjectType(ObjectIdentifier object)
	throws ServiceException
	{
		if(object instanceof ObjectDefinition)
		{
			short type = ((ObjectDefinition)object).getObjectType();
			if(type != -1 && type != 0)
			{
				return type;
			}
		}
		GetObjectType stmt = new GetObjectType(object);
		ds.executeStatement(stmt);
		short type = stmt.getResult();
		if(type == -1)
		{
			throw new ServiceException(REPO.ERR_INVALID_OBJECT.getMessage(new Object[]{object.toString()}));
		}
		return type;
	}
	
	public boolean exists(ObjectIdentifier id)
	throws ServiceException
	{
		Exists exists = new Exists(id);
		ds.executeStatement(exists);
		return exists.getResult();
	}

	public Collection<ObjectIdentifier> listVersions(SessionHandle handle, ObjectIdentifier repoid)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		checkReadObject(handle, repoid);
		return this.modelCache.listVersions(repoid);
	}
	
	/**
	 * The repo content id is returned directly when it is the root content or the context already
	 * holds the searched model. Otherwise the content is resolved inside the version the context
	 * uses. Returns null when the searched id is not a cached model.
	 */
	public ObjectIdentifier getContextContentId(SessionHandle handle, ObjectIdentifier contextid, ObjectIdentifier searchid)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		ContextModelInfo context = this.modelCache.getModel(contextid);
		ContextModelInfo search = this.modelCache.getModel(searchid);
		if(search == null)
		{
			return null;
		}
		if(Objects.equals(search.getRepoContentId(), search.getRootContentId()) || (context != null && context.getModelIds().contains(search.getModelId())))
		{
			return search.getRepoContentId();
		}
		else
		{
			ObjectIdentifier vid = getContextVersionId(handle, contextid, searchid);
			if(vid != null)
			{
				return this.getInternalContentId(handle, this.getVersionId(handle, searchid), vid);
			}
			else
			{
				return search.getRepoContentId();
			}
		}
	}

	/**
	 * Only the first context entry whose model id matches is used. Its parent becomes the version,
	 * except when the context is of type 302 and the parent is the context itself. Without a
	 * usable parent the searched id is used.
	 */
	public ObjectIdentifier getContextVersionId(SessionHandle handle, ObjectIdentifier contextid, ObjectIdentifier searchid)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		ModelInfo prt = this.getModelInfo(handle, contextid);
		ContextInfo[] ctx = this.getContextInfo(handle, contextid, true);
		ModelInfo pt = null;
		for(ContextInfo cfc : ctx)
		{
			if(cfc.getModelId() == searchid.getModelId()) 
			{
				if(!(prt.getType() == 302 && prt.equals(cfc.getParentId()))) //Exception to this rule is configurations, but only their children
				{
					pt = cfc.getParentId();
				}
				break;
			}
		}
		return getVersionId(handle, pt != null ? pt : searchid);
	}
	
	public ObjectIdentifier getContentId(SessionHandle handle, ObjectIdentifier repository)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		checkReadObject(handle, repository);
		ContextModelInfo model = this.modelCache.getModel(repository);
		if(model != null)
		{
			return model.getRepoContentId();
		}
		else
		{
			return null;
		}
	}
	
	public ObjectIdentifier getRootContentId(SessionHandle handle, ObjectIdentifier version)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		checkReadObject(handle, version);
		ContextModelInfo model = this.modelCache.getModel(version);
		if(model != null)
		{
			return model.getRootContentId();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * The version id is the cached model's model id inside the ROOT model. Returns null when the
	 * id is not a cached model.
	 */
	public ObjectIdentifier getVersionId(SessionHandle handle, ObjectIdentifier repository)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		checkReadObject(handle, repository);
		ContextModelInfo model = this.modelCache.getModel(repository);
		if(model != null)
		{
			return new ObjectIdentifier(ROOT.getModelId(), model.getModelId());
		}
		else
		{
			return null;
		}
	}

	public ObjectIdentifier getRootModelId(SessionHandle handle, ObjectIdentifier id)
	throws AuthenticationException, AuthorizationException, ServiceException
	{
		checkReadObject(handle, id);
		ContextModelInfo model = this.modelCache.getModel(id);
		if(model != null)
		{
			return new ObjectIdentifier(model);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * No read check is made here. An object inside a model maps to its repository-level id, (ROOT,
	 * model id). For example, (17, 5) gives (ROOT, 17). Ids already in ROOT are returned
	 * unchanged.
	 */
	public ObjectIdentifier getRepoObjectId(SessionHandle handle, ObjectIdentifier id)
	throws AuthenticationException, AuthorizationException,	ServiceException
	{
		if(id.getModelId() != ROOT.getModelId())
		{
			return new ObjectIdentifier(ROOT.getModelId(), id.getModelId());
		}
		else
		{
			return id;
		}
	}

	public ObjectIdentifier getEditableVersion(SessionHandle handle, ObjectIdentifier repositoryId)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		checkReadObject(handle, repositoryId);
		GetEditableVersion geav = new GetEditableVersion(repositoryId);
		ds.executeStatement(geav);
		return geav.getResult();
	}
	
	/**
	 * Links the model's repo content to this version with association 811. Does nothing when the
	 * version is not a cached model.
	 */
	public void setDefaultVersion(SessionHandle handle, ObjectIdentifier versionId)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		ContextModelInfo model = this.modelCache.getModel(versionId);
		if(model != null)
		{
			linkInternal(handle, new ObjectDefinition(model.getRepoContentId(), (short) 159),
				new ObjectDefinition(versionId, (short) 31), MIRMetaLink.getByAssociationType((short) 811));
		}
	}

	/**
	 * Removes the link made by setDefaultVersion. Does nothing when the version is not a cached
	 * model.
	 */
	public void unsetDefaultVersion(SessionHandle handle, ObjectIdentifier versionId)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		ContextModelInfo model = this.modelCache.getModel(versionId);
		if(model != null)
		{
			unlinkInternal(handle, new ObjectDefinition(model.getRepoContentId(), (short) 159),
				new ObjectDefinition(versionId, (short) 31), MIRMetaLink.getByAssociationType((short) 811));
		}
	}

	public ObjectIdentifier getLatestVersion(SessionHandle handle, ObjectIdentifier repositoryId)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		checkReadObject(handle, repositoryId);
		// true asks for the latest version; getDefaultVersion passes false.
		GetPublishedOrLatestVersion geav = new GetPublishedOrLatestVersion(repositoryId, true);
		ds.executeStatement(geav);
		return geav.getResult();
	}

	public ObjectIdentifier getDefaultVersion(SessionHandle handle, ObjectIdentifier repositoryId)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		checkReadObject(handle, repositoryId);
		GetPublishedOrLatestVersion geav = new GetPublishedOrLatestVersion(repositoryId, false);
		ds.executeStatement(geav);
		return geav.getResult();
	}
	
	/**
	 * The default version is preferred. The latest version is used only when no default is found,
	 * and both calls make their own read check.
	 */
	public ObjectIdentifier getDefaultOrLatestVersion(SessionHandle handle, ObjectIdentifier repositoryId)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		ObjectIdentifier mv = getDefaultVersion(handle, repositoryId);
		if(mv == null)
		{
			mv = getLatestVersion(handle, repositoryId);
		}
		return mv;
	}

	public ObjectIdentifier getPreviousVersion(SessionHandle handle, ObjectIdentifier repositoryId, ObjectIdentifier endVersionId)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		checkReadObject(handle, repositoryId);
		GetPreviousVersion gpv = new GetPreviousVersion(repositoryId, endVersionId);
		ds.executeStatement(gpv);
		return gpv.getResult();
	}
	
	/**
	 * Returns null when the object has no content model id.
	 */
	public ObjectIdentifier getRepresentedVersion(SessionHandle handle, ObjectIdentifier objectId)
		throws AuthenticationException, AuthorizationException, ServiceException
	{
		ObjectIdentifier contentId = getContentModelId(handle, objectId);
		if(contentId != null)
		{
			return getVersionId(handle, contentId);
		}
		return null;
	}

	@Override
	public ObjectIdentifier getInternalContentId(SessionHandle session, ObjectIdentifier id, ObjectIdentifier rootId)
			throws AuthenticationException, AuthorizationException, ServiceException {
		checkRepositoryObject(id);
		// Read access is checked on rootId when given, otherwise on id.
		if (rootId != null) {
			checkRepositoryObject(rootId);
			checkReadObject(session, rootId);
		} else
			checkReadObject(session, id);
		GetInternalContentId query = new GetInternalContentId(id, rootId);
		ds.executeStatement(query);
		return query.getResult();
	}

	@Override
	public ObjectIdentifier getLatestMultiModelVersion(SessionHandle session, ObjectIdentifier id)
			throws AuthenticationException, AuthorizationException, ServiceException {
		checkRepositoryObject(id);
		checkReadObject(session, id);
		// Returns null when the model is not cached or has no root content. Otherwise it returns
		// the first listed version of the root content whose model ids include this model.
		ContextModelInfo contextModel = modelCache.getModel(id);
		if (contextModel != null) {
			ObjectIdentifier rootContentId = contextModel.getRootContentId();
			if (rootContentId != null) {
				for (ObjectIdentifier modelId : modelCache.listVersions(rootContentId)) {
					if (modelCache.getModel(modelId).getModelIds().contains(contextModel.getModelId()))
						return modelId;
				}
			}
		}
		return null;
	}

	@Override
	public ObjectIdentifier getVersionInContext(SessionHandle session, ObjectIdentifier rootId, ObjectIdentifier rootRepositoryVersionId) throws AuthenticationException, AuthorizationException, ServiceException {
		checkRepositoryObject(rootId);
		checkReadObject(session, rootId);
		TreeSet<Integer> rootModelIds = new TreeSet<Integer>();
		// Model ids are gathered from the whole context of rootId. The first version of
		// rootRepositoryVersionId whose object id is among them is returned, otherwise null.
		for (ContextInfo info : getContextInfo(rootId, -1))
			rootModelIds.add(info.getModelId());
		for (ObjectIdentifier modelId : modelCache.listVersions(rootRepositoryVersionId)) {
			if (rootModelIds.contains(modelId.getObjectId())) 
				return modelId;	
		}
		return null;
	}
	

	/**
	 * Rules: name must not be null. A blank name is accepted only for result types 331 and 293.
	 * "." and ".." are always rejected. A slash is rejected for types derived from 158 or 31,
	 * except type 311. The uniqueness check under the parent id and link type ignores excludeId
	 * and is skipped for 330, 293 and 311.
	 */
	private void checkName(ObjectIdentifier id, int linkType, ObjectIdentifier excludeId, int resultType, String name)
			throws IllegalNameException, ServiceException {
		if (name.trim().isEmpty()) {
			if ((resultType != 331) && (resultType != 293))
				throw new IllegalNameException(SVRUTL.ERR_NAME_IS_EMPTY.getMessage());
		} else {
			if (name.equals(".") || name.equals(".."))
				throw new IllegalNameException(SVRUTL.ERR_NAME_ALREADY_EXISTS.getMessage());
			if (name.contains("/") && (resultType != 311)) {
				if (MIR_Object.isInstanceOf((short) resultType, (short) 158)
						|| MIR_Object.isInstanceOf((short) resultType, (short) 31))
					throw new IllegalNameException(SVRUTL.ERR_NAME_CONTAINS_SLASH.getMessage());
			}
		}
		if ((resultType != 330) && (resultType != 293)
				&& (resultType != 311)) {
			CheckUniqueName checkUniqueNameStmt = new CheckUniqueName(id, linkType, name, excludeId);
			ds.executeStatement(checkUniqueNameStmt);
			if (!checkUniqueNameStmt.isUnique())
				throw new IllegalNameException(SVRUTL.ERR_NAME_ALREADY_EXISTS.getMessage());
		}
	}

	@Override
	public ObjectIdentifier create(SessionHandle session, short type, String name, AttributeValue[] attrArray,
			ObjectIdentifier parentId) throws AuthenticationException, AuthorizationException, LicenseException,
			IllegalNameException, ServiceException {
		if (!RepositoryUtil.isUserObject(type))
			throw new ServiceException(REPO.ERR_INVALID_ELEMENT_TYPE.getMessage(MIRElementType.getName(type)));
		ObjectDefinition id = createInternal(session, parentId, name, type, attrArray);
		// Only user objects are audited. createSystem creates without an audit entry.
		services.getAudit().create(session, parentId, id, type, name);
		return id;
	}

	@Override
	public ObjectIdentifier createSystem(SessionHandle session, short type, String name, AttributeValue[] attrArray,
			ObjectIdentifier parentId) throws AuthenticationException, AuthorizationException, IllegalNameException,
			ServiceException {
		if (!RepositoryUtil.isSystemObject(type))
			throw new ServiceException(REPO.ERR_INVALID_ELEMENT_TYPE.getMessage(MIRElementType.getName(type)));
		return createInternal(session, parentId, name, type, attrArray);
	}

	@Override
	public ObjectIdentifier createVersion(SessionHandle session, ObjectIdentifier id, String name,
			AttributeValue[] attrArray)
			throws ServiceException, AuthenticationException, AuthorizationException {
		checkRepositoryObject(id);
		short objectType = getObjectType(id);
		ObjectDefinition objectDef = new ObjectDefinition(id, objectType);
		short versionType = getVersionType(objectType);
		if (versionType == -1)
			throw new ServiceException(REPO.ERR_INVALID_ELEMENT_TYPE.getMessage(MIRElementType.getName(objectType)));
		// Source names are copied only when the caller supplies neither attribute 174 nor 287, and
		// never for type 311. A caller 174 value also replaces the name argument. Entries with a
		// null value or flagged as UDP are dropped.
		boolean copyAttrs = (objectType != 311);
		HashSet<AttributeValue> attributes = new HashSet<AttributeValue>();
		if (attrArray != null) {
			for (AttributeValue attrValue : attrArray) {
				if (attrValue.getValue() != null && !attrValue._isUdp()) {
					if (attrValue.getId() == 174) {
						name = attrValue.getValue();
						copyAttrs = false;
					} else if (attrValue.getId() == 287)
						copyAttrs = false;
					attributes.add(attrValue);
				}
			}
		}
		if (copyAttrs) {
			// carry the source object's names over to the new version
			ObjectDefinition definition = singleGet(session, id, null);
			// Name 174 is stored as 287 and attribute 65 as 288 on the version. For example, a
			// source named "Sales" gives a version whose 287 is "Sales".
			for (AttributeValue value : definition.getAttributes()) {
				if (value.getType() == 174)
					attributes.add(new AttributeValue((short) 287, value.getValue()));
				else if (value.getType() == 65)
					attributes.add(new AttributeValue((short) 288, value.getValue()));
			}
		}

		// 429 is "false" only for types 308 and 311. 428 is always "true".
		attributes.add(new AttributeValue((short) 429,
				((objectType == 308) || (objectType == 311)) ? "false"
						: "true"));
		attributes.add(new AttributeValue((short) 428, "true"));

		ObjectDefinition version = createInternal(session, id, name, versionType,
				attributes.toArray(new AttributeValue[attributes.size()]));

		// Versions of type 311 are not audited.
		if (objectType != 311)
			services.getAudit().create(session, id, version, versionType, name);
		return version;
	}

	/**
	 * Type 168 versions as 169; every other type versions as 31.
	 */
	private short getVersionType(short type) {
		if (type == 168)
			return 169;
		return 31;
	}

	private ObjectDefinition createInternal(SessionHandle session, ObjectIdentifier parentId, String name,
			short objectType, AttributeValue[] AttributesArray)
			throws ServiceException, AuthenticationException, AuthorizationException {
		return createInternal(session, parentId, name, objectType, convertAttributes(objectType, AttributesArray));
	}

	private ObjectDefinition createInternal(SessionHandle session, ObjectIdentifier parentId, String name,
			short objectType, Attribute... attributes)
			throws ServiceException, AuthenticationException, AuthorizationException {
		// Application-admin and security-admin types need the matching admin session. Type 293
		// needs only read access on the parent. Anything else needs admin rights on the parent.
		checkRepositoryObject(parentId);
		if (RepositoryUtil.isApplicationAdminObject(objectType))
			checkApplicationAdminSesion(session);

		else if (RepositoryUtil.isSecurityAdminObject(objectType))
			checkSecurityAdminSesion(session);

		else if (objectType == 293)
			checkReadObject(session, parentId);
		else
			checkAdminObject(session, parentId);
		final short parentObjectType = getObjectType(parentId);
		Transaction<ObjectDefinition> transaction = new Transaction<ObjectDefinition>() {
			@Override
			protected ObjectDefinition run(MIRConnection connection)
					throws SQLException, AuthenticationException, AuthorizationException, ServiceException {
				ObjectIdentifier id = modelCache.getNextObjectId(Repository.ROOT);
				short parentToChildType = new ObjectDefinition(parentId, parentObjectType).getObjectType();
				short childType = objectType;
				MIRMetaLink link = RepositoryDBUtil.getAggregationLink(parentToChildType, childType);
				checkName(parentId, link.getID(), null, childType, name);
				String createTime = DateUtil.formatSimpleDate(System.currentTimeMillis(), true);
				MIRMetaClass metaClass = MIRMetaClass.getByElementType(childType);
				// custom attributes are ordered after the built-in ones
				TreeMap<AttributeType, Attribute> allAttributes = new TreeMap<AttributeType, Attribute>(new Comparator<AttributeType>() {
					@Override
					public int compare(AttributeType o1, AttributeType o2) {
						if ((o1.getSystemType() == 14)
								|| (o2.getSystemType() == 14)) {
							if (o1.getSystemType() == o2.getSystemType())
								return o1.getId() - o2.getId();
							if (o1.getSystemType() == 14)
								return 1;
							return -1;
						}
						return o1.getId() - o2.getId();
					}
				});
				for (byte attributeid = 0; attributeid < metaClass.getAttributeCount(); attributeid++) {
					MIRMetaAttribute metaAttibute = metaClass.getAttribute(attributeid);
					// Attributes owned by element type 33 are not seeded, so a caller value for
					// them is rejected above.
					if (metaAttibute.getOwner().getElementType() == 33)
						continue;
					Attribute attribute = new Attribute(new AttributeType(metaAttibute.getID()),
							metaAttibute.getDefaultValue().toString());
					allAttributes.put(attribute.getType(), attribute);
				}
				// Custom attributes are added as given. Attribute 174 is skipped because the name
				// is written separately below. Any other attribute must already be a seeded
				// default of the meta class, or the transaction fails with
				// ERR_INVALID_ATTRIBUTE_TYPE.
				for (Attribute attr : attributes) {
					if (attr.getType().getSystemType() == 14)
						allAttributes.put(attr.getType(), attr);

					else if (attr.getType().getId() != 174) {
						Attribute targetAttr = allAttributes.get(attr.getType());
						if (targetAttr != null)
							targetAttr.setValue(attr.getValue());
						else
							throw new ServiceException(
									REPO.ERR_INVALID_ATTRIBUTE_TYPE.getMessage(attr.getType().toString()));
					}
				}
				// The object row comes first, then its name attribute 174, then the aggregation
				// link to the parent, then every attribute, all inside this transaction.
				ds.executeStatement(new CreateMirObject(id, childType, name));
				ds.executeStatement(
						new CreateMirAttribute(id, childType, 174, name));
				ds.executeStatement(new CreateMirRelationship(parentId, link, id));
				for (Attribute attr : allAttributes.values()) {
					// Attributes 147 and 225 always take the creation time, overriding both
					// defaults and caller values.
					if ((attr.getType().getId() == 147)
							|| (attr.getType().getId() == 225))
						attr.setValue(createTime);
					if (attr.getType().getSystemType() == 14)
						ds.executeStatement(new SetMirCustomAttribute(id, childType, attr.getType().getId(),
								attr.getValue()));
					else
						ds.executeStatement(new CreateMirAttribute(id, childType, attr.getType().getId(),
								attr.getValue()));
				}
				updateLastModificationTime(session, id);
				updateSearch(id);
				return new ObjectDefinition(id, objectType, name);
			}
		};
		return ds.executeTransaction(transaction);
	}

	@Override
	public ObjectIdentifier copyHarvestableContent(SessionHandle session, ObjectIdentifier parentId, ObjectIdentifier id,
			String name) throws AuthenticationException, AuthorizationException, ServiceException {
		checkReadObject(session, id);
		Entity entity = getMirEntity(session, id,
				new AttributeType[] { new AttributeType(207),
						new AttributeType(382),
						new AttributeType(525),
						new AttributeType(464),
						new AttributeType(385)
				} );
		// Only type 308 content can be copied. The copy goes through the same name check, so
		// copying into the source's own parent under its name fails as a duplicate.
		if (entity.getEntityType().getId() != 308)
			throw new ServiceException(REPO.ERR_COPY_INVALID_CONTENT_TYPE.getMessage());
		Transaction<ObjectIdentifier> transactionCopy = new Transaction<ObjectIdentifier>() {
			@Override
			protected ObjectIdentifier run(MIRConnection connection)
					throws SQLException, AuthenticationException, AuthorizationException, ServiceException {
				// With no parentId the copy is placed beside the source. Only these five
				// attributes are carried over. An existing 899 link is recreated to the same
				// target.
				ObjectDefinition copy = createInternal(session, parentId == null ? getParentMirEntity(session, id).getId() : parentId,
						name, (short) entity.getEntityType().getId(),
						entity.getAttribute(new AttributeType(207)),
						entity.getAttribute(new AttributeType(382)),
						entity.getAttribute(new AttributeType(525)),
						entity.getAttribute(new AttributeType(464)),
						entity.getAttribute(new AttributeType(385)));
				ObjectDefinition use = getUnaryLink(session, id, (short) 899, null);
				if (use != null)
					linkInternal(session, copy, use, MIRMetaLink.getByAssociationType((short) 899));
				return copy;
			}
		};
		return ds.executeTransaction(transactionCopy);
	}

	@Override
	public void delete(SessionHandle session, final boolean checkUpdate, final ObjectIdentifier... ids)
			throws AuthenticationException, AuthorizationException, ServiceException {
		// Parents are looked up before deletion because the audit entries need them afterwards.
		// Every type is checked before anything is deleted, so one invalid id rejects the whole
		// call.
		final TreeMap<Entity, Entity> entityMap = new TreeMap<Entity, Entity>();
		for (Entity entity : getMirEntities(session, ids, null)) {
			entityMap.put(entity, getParentMirEntity(session, entity.getId()));
			if (!RepositoryUtil.isUserObject((short) entity.getEntityType().getId())
					&& !MIR_Object.isInstanceOf((short) entity.getEntityType().getId(), (short) 31))
				throw new ServiceException(REPO.ERR_INVALID_ELEMENT_TYPE.getMessage(entity.getEntityType().getDisplayName()));
		}
		deleteInternal(session, checkUpdate, Arrays.asList(ids));
		for (Map.Entry<Entity, Entity> entry : entityMap.entrySet())
			services.getAudit().delete(session, entry.getValue().getId(), entry.getKey());
	}

	@Override
	public void deleteSystem(SessionHandle session, ObjectIdentifier id)
			throws AuthenticationException, AuthorizationException, ServiceException {
		short objectType = getObjectType(id);
		if (!RepositoryUtil.isSystemObject(objectType))
			throw new ServiceException(REPO.ERR_INVALID_ELEMENT_TYPE.getMessage(MIRElementType.getName(objectType)));
		deleteInternal(session, false, Collections.singleton(id));
	}

	private void deleteInternal(final SessionHandle session, final boolean checkUpdate,
			final Collection<ObjectIdentifier> ids) throws AuthenticationException, AuthorizationException, ServiceException {
		for (ObjectIdentifier id : ids) {
			checkRepositoryObject(id);
			short type = getObjectType(id);
			if (RepositoryUtil.isApplicationAdminObject(type))
				checkApplicationAdminSesion(session);
			else if (RepositoryUtil.isSecurityAdminObject(type))
				checkSecurityAdminSesion(session);
			else if (type == 293)
				checkReadObject(session, id);
			else
				checkAdminObject(session, id);
			// Negative object ids are system objects and are never deleted.
			if (id.getObjectId() < 0 )
				throw new ServiceException(REPO.ERR_DELETE_SYSTEM_OBJECT.getMessage());
		}
		Collection<Dependency> dependencies = listDependencies(session, ids, true, false, true, true);
		TreeSet<ObjectIdentifier> dependant = new TreeSet<ObjectIdentifier>();
		for (Dependency dep : dependencies)
			if (dep.preventsDelete())
				dependant.add(dep.getDstContent().getId());
		// A blocking dependency aborts the delete unless checkUpdate is true and the session can
		// update every dependent content. Even then, only configuration-model dependencies are
		// cleared here, by removing the source version from the configuration.
		if (!dependant.isEmpty()) {
			if (!checkUpdate || !services.getAuthorization().canUpdateObjects(session,
					dependant.toArray(new ObjectIdentifier[dependant.size()]))) {
				throw new DeleteDependenciesException(REPO.ERR_CANNOT_DELETE_OBJECT.getMessage());
			} else {
				for (Dependency dep : dependencies) {
					if (dep.preventsDelete() && (dep.getType() == Dependency.DependencyType.CONFIGURATION_MODEL)) {
						services.getConfiguration().delete(session, dep.getDstVersion().getId(),
								new ObjectIdentifier[] { dep.getSrcVersion().getId() });
					}
				}
			}
		}
		// Only ids the statement reports as deleted get model, search, schedule and authorization
		// cleanup. When results are null, nothing is cleaned.
		Delete delete = new Delete(session.getUserId(), ids);
		ds.executeStatement(delete);
		ObjectIdentifier[] results = delete.getResults();
		TreeSet<ObjectIdentifier> deleted = new TreeSet<ObjectIdentifier>();
		if (results != null)
			for (ObjectIdentifier id : results) {
				ContextModelInfo model = modelCache.getModel(id);
				if (model != null) {
					((SearchInternal) services.getSearch()).deleteModel(model);
					modelCache.deleteModel(id);
				}
				((ScheduleInternal) services.getSchedule()).deleteAllSchedules(session, id);
				((SearchInternal) services.getSearch()).deleteObject(id);
				deleted.add(id);
			}
		// drop connections of surviving mapping models that pointed at deleted content
		for (Dependency dep : dependencies) {
			// Covers every version of the surviving mapping model and removes only connections to
			// the deleted source content.
			if ((dep.getType() == Dependency.DependencyType.MAPPING_MODEL) && dep.isReverse()
					&& deleted.contains(dep.getSrcContent().getId()) && !deleted.contains(dep.getDstContent().getId())) {
				for (ObjectIdentifier id : modelCache.listVersions(dep.getDstContent().getId())) {
					for (Connection conn : listConnections(session, id))
						if (dep.getSrcContent().getId().equals(conn.getContentId()))
							deleteConnection(session, conn.getId(), false);
				}
			}
		}

		((AuthorizationInternal) services.getAuthorization()).delete(session, deleted);
	}

	@Override
	public void move(SessionHandle session, ObjectIdentifier moveId, ObjectIdentifier targetId)
			throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException {
		checkRepositoryObject(moveId);
		checkRepositoryObject(targetId);
		short moveType = getObjectType(moveId);
		// Only types derived from 158 can be moved. The old parent is read first because the audit
		// needs it after the move.
		if (!MIR_Object.isInstanceOf(moveType, (short) 158))
			throw new ServiceException(REPO.ERR_MOVE_OBJECT_TYPE.getMessage(MIRElementType.getName(moveType)));
		Entity oldParent = getParentMirEntity(session, moveId);
		moveInternal(session, moveId, targetId);

		Entity moved = getMirEntity(session, moveId, null);
		services.getAudit().move(session, moved, oldParent.getId(), targetId);
	}
	
	/**
	 * Moves an element under a new parent in the repository.
	 * 
	 * @param sessionId The ID of the session.
	 * @param objectId The ID of the object to move.
	 * @param parentId The ID of the new parent.
	 * 
	 * @throws AuthenticationException
	 * @throws AuthorizationException
	 * @throws IllegalNameException
	 * @throws ServiceException
	 */
	private void moveInternal(final SessionHandle sessionId,
			final ObjectIdentifier objectId, final ObjectIdentifier parentId)
		throws AuthenticationException, AuthorizationException, IllegalNameException,
			ServiceException {
		// Checks the privileges
		checkAdminObject(sessionId, objectId);
		// Both the object and its new parent must pass the admin check before anything is read or
		// written.
		checkAdminObject(sessionId, parentId);
		
		final Entity obj = getMirEntity(sessionId, objectId, null);
		final Entity parent = getMirEntity(sessionId, parentId, null);
		
		// The aggregation link comes from the new parent's type and the object's type. The same
		// link is then used both to detach the object and to attach it.
		final MIRMetaLink link = RepositoryDBUtil.getAggregationLink(
			(short)parent.getEntityType().getId(),
			(short)obj.getEntityType().getId());
		
		Entity[] technicalEntityPath = getTechnicalEntityPath(sessionId, parentId);
		
		//prevent move object under itself or under it's children entity
		for (Entity entity : technicalEntityPath) {
			if (entity.getId().equals(objectId)) {
				throw new ServiceException(REPO.ERR_MOVE_UNDER_CHILD.getMessage());
			}
		}
		
		// The name is checked under the new parent before the transaction starts, so a rejected
		// name leaves the object where it was.
		checkName(parentId, link.getID(), objectId, (short)obj.getEntityType().getId(), obj.getName());
		
		Transaction<Void> transaction = new Transaction<Void>() {
	        @Override
	        protected Void run(MIRConnection connection)
            	throws AuthenticationException, AuthorizationException,
                	ServiceException, SQLException {
	            // The delete gives only the link and the object, with no source. It runs before
	            // the create so it cannot match the relationship being added.
	            ds.executeStatement(new DeleteMirRelationship(null, link, obj.getId()));
	            
	            ds.executeStatement(new CreateMirRelationship(parent.getId(), link, obj.getId()));
	            
	            ((AuthorizationInternal) services.getAuthorization()).move(sessionId, obj.getId(), parent.getId());
	            return null;
	        }
	    };
	    ds.executeTransaction(transaction);

	}
	
	/**
	 * Moves a system object in the repository.
	 * 
	 * @param sessionId The ID of the session.
	 * @param objectId The ID of the object to move.
	 * @param parentId The ID of the new parent.
	 * 
	 * @throws AuthenticationException
	 * @throws AuthorizationException
	 * @throws IllegalNameException
	 * @throws ServiceException
	 */
	public void moveSystem(SessionHandle sessionId, ObjectIdentifier objectId, ObjectIdentifier parentId)
			throws AuthenticationException, AuthorizationException, IllegalNameException,
				ServiceException {
		// Checks if this is a system object
		short type = getObjectType(objectId);
		// Only system object types may be moved through here.
		if (!RepositoryUtil.isSystemObject(type)) {
			throw new ServiceException(REPO.ERR_INVALID_ELEMENT_TYPE.getMessage(MIRElementType.getName(type)));
		}
		
		moveInternal(sessionId, objectId, parentId);
	}
	
	/**
	 * Sets the attribute values of a user object in the repository.
	 * 
	 * @param sessionId The ID of the session.
	 * @param objId The ID of the object in the repository.
	 * @param attributes The new attributes.
	 * 
	 * @throws AuthenticationException
	 * @throws AuthorizationException
	 * @throws ServiceException
	 */
	public void set(SessionHandle sessionId, ObjectIdentifier objId,
			AttributeValue[] attributes)
		throws IllegalNameException, ServiceException, AuthenticationException, AuthorizationException {
		// Checks if this is a user object
		short type = getObjectType(objId);
		// For type 308 any attribute is accepted except type 464. Other types must be user objects
		// or instances of 31.
		if (type == 308) {
			// attributes must not be null here, because the loop reads it directly.
			for (AttributeValue attribute : attributes) {
				if (attribute.getType() == 464) {
					throw new ServiceException(REPO.ERR_INVALID_ATTRIBUTE_TYPE.getMessage(MIRAttributeType.toString(attribute.getType())));
				}
			}
		} else if (!RepositoryUtil.isUserObject(type) && 
				!MIR_Object.isInstanceOf(type, (short) 31)) {
			throw new ServiceException(REPO.ERR_INVALID_ELEMENT_TYPE.getMessage(MIRElementType.getName(type)));
		}
		
		// The audit entry is written only if setInternal returns normally, so a failed update is
		// never logged.
		Collection<Attribute> attributeList = setInternal(sessionId, objId, attributes);
		
		// Logs the operation
		services.getAudit().edit(sessionId, objId, attributeList, null);
	}

	/**
	 * Sets the attribute values of a system object in the repository.
	 * 
	 * @param sessionId The ID of the session.
	 * @param objId The ID of the object in the repository.
	 * @param attributes The new attributes.
	 * 
	 * @return The list of attributes.
	 */
	public Collection<Attribute> setSystem(SessionHandle sessionId, ObjectIdentifier objId, AttributeValue[] attributes)
			throws IllegalNameException, ServiceException, AuthenticationException, AuthorizationException {
		// Checks if this is a system object
		short type = getObjectType(objId);
		// Only system objects are accepted here. Unlike set, this writes no audit entry and
		// returns the list to the caller.
		if (!RepositoryUtil.isSystemObject(type)) {
			throw new ServiceException(REPO.ERR_INVALID_ELEMENT_TYPE.getMessage(MIRElementType.getName(type)));
		}
		
		return setInternal(sessionId, objId, attributes);
	}
	
	/**
	 * Creates the attribute array to be passed to the internal <b>set</b> method.
	 * Both system attributes and UDPs are converted.
	 * 
	 * @param type The type of the element the attribute belong to.
	 * @param attributes The list of attribute values.
	 * 
	 * @return The list of attributes.
	 */
	private Attribute[] convertAttributes(int type, AttributeValue[] attributes) throws ServiceException {
		MIRMetaClass cl = MIRMetaClass.getByElementType((short)type);
		ArrayList<Attribute> list = new ArrayList<Attribute>();
		
		// A null array gives an empty result. setInternal then writes no attributes but still
		// updates the modification time and the search.
		if (attributes != null) {
			for (AttributeValue attrVal : attributes) {
				Attribute attr = new Attribute(new AttributeType(attrVal.getType()), attrVal.getValue());

				// A UDP is looked up by name. Its incoming type is replaced by the custom
				// attribute's id and system type 14, which setInternal uses to route it to
				// SetMirCustomAttribute.
				if (attrVal._isUdp()) {
					CustomAttribute ca = caCache.get(attrVal.getName());
					
					// An unknown name is always rejected. A known one is rejected only when it
					// does not apply to the type and the type is an instance of 31.
					if (ca == null || (!ca.appliesTo(type) && MIR_Object.isInstanceOf((short)type, (short) 31))) { 
						throw new ServiceException(REPO.ERR_UDP_NOT_FOUND.getMessage());
					}
					// Custom attribute.
					attr.getType().setSystemType(14);
					attr.getType().setId(ca.getId());
				} else {
					// System attribute.
					MIRMetaAttribute ma = cl.getAttributeByID(attrVal.getType());
					
					// A system attribute must be defined on the meta class of the element's type.
					if (ma == null) {
						throw new ServiceException(REPO.ERR_INVALID_ATTRIBUTE_TYPE.getMessage(MIRAttributeType.toString(attrVal.getType())));
					}

					// The raw string is parsed by the meta attribute, and a null result means the
					// value could not be parsed. What gets stored is the parsed object's toString,
					// not the caller's text.
					Object reference = ma.getValueFromString(attrVal.getValue(), false);
					
					if (reference == null) {
						throw new ServiceException(REPO.ERR_INVALID_VALUE.getMessage(ma.getName(), attrVal.getValue()));
					}
					
					attr.setValue(reference.toString());
				}
				list.add(attr);
			}
		}
		
		// The result keeps the order of the input values.
		return list.toArray(new Attribute[list.size()]);
	}

	/**
	 * Sets the attribute values of an object in the repository.
	 * 
	 * @param sessionId The ID of the session.
	 * @param objId The ID of the object in the repository.
	 * @param attributes The new attributes.
	 * 
	 * @return The list of attributes.
	 */
	private Collection<Attribute> setInternal(SessionHandle sessionId, ObjectIdentifier objId, AttributeValue[] attributes)
			throws IllegalNameException, ServiceException, AuthenticationException, AuthorizationException {
		// Check if the element is in the repository
		checkRepositoryObject(objId);
		
		// Generates a new set of attributes
		return setInternal(sessionId, objId, convertAttributes(getObjectType(objId), attributes));
	}

	/**
	 * Sets the attribute values of an object in the repository.
	 * 
	 * @param sessionId The ID of the session.
	 * @param objId The ID of the object in the repository.
	 * @param attributes The new attributes.
	 * 
	 * @return The list of attributes.
	 */
	private Collection<Attribute> setInternal(final SessionHandle sessionId,
			final ObjectIdentifier objId, final Attribute... attributes)
		throws IllegalNameException, ServiceException, AuthenticationException, AuthorizationException {
		// Check if the element is in the repository
		checkRepositoryObject(objId);
		
		// Get the type.
		final short objectType = getObjectType(objId);

		// Checks the authorization. This object type only needs read access.
		if (objectType == 293) {
			checkReadObject(sessionId, objId);
		} else {
			checkAdminObject(sessionId, objId);
		}
		
		Transaction<Void> transaction = new Transaction<Void>() {
	        @Override
	        protected Void run(MIRConnection connection)
            	throws AuthenticationException, AuthorizationException,
            	LicenseException, ServiceException, SQLException {
	            // These track whether the name, the description or a UDP changed. That decides
	            // whether the search data of every version of a model is refreshed below.
	            String name = null;
	    		String description = null;
	    		boolean updateUdp = false;

				// Update the object.
				for (Attribute attribute : attributes) {
					// System type 14 marks the entries that convertAttributes built from UDPs.
					if (attribute.getType().getSystemType() == 14) {
						// Custom attribute
						executeStatement(new SetMirCustomAttribute(objId, objectType, attribute.getType().getId(), attribute.getValue()));
						updateUdp = true;
					} else {
						int attributeType = attribute.getType().getId();
						
						// Attribute 174 carries the name. It is checked against the current
						// parent's aggregation link before being written through SetMirObjectName,
						// and it is also written as a plain attribute below.
						if (attributeType == 174) {
							name = attribute.getValue();
	
							Entity parent = getParentMirEntity(sessionId, objId);
							MIRMetaLink link = RepositoryDBUtil.getAggregationLink(
								(short)parent.getEntityType().getId(), objectType);
							checkName(parent.getId(), link.getID(), objId, objectType, name);
							
							executeStatement(new SetMirObjectName(objId, name));
						} else if (attributeType == 65) {
							description = attribute.getValue();
						}
						
						// Every non-custom attribute, including the name and description, is also
						// stored as a regular attribute.
						executeStatement(new SetMirAttribute(objId, attribute.getType().getId(),
							attribute.getValue()));
					}
				}

				// Reached even when no attribute was given, so the modification time and search
				// are always refreshed.
				updateLastModificationTime(sessionId, objId);
	
				// Update the search.
				updateSearch(objId);
				
				// If the name, the description or a UDP of a model changes,
				// the search metadata of all its versions has to be updated.
				if (MIR_Object.isInstanceOf(objectType, (short) 159))
					if (name != null || description != null || updateUdp)
						for (ObjectIdentifier versionId : modelCache.listVersions(objId))
							updateSearch(modelCache.getModel(versionId));
				
				return null;
	        }
	    };
	    // Once the transaction has run, the converted attributes are returned as a fixed-size list
	    // backed by the array. set passes this list to the audit.
	    ds.executeTransaction(transaction);
		
		// Returns the list of attributes
		return Arrays.asList(attributes);
	}
	
	/**
	 * Creates a reference between two objects in the repository.
	 * 
	 * @param sessionId The ID of the session.
	 * @param sourceObjId The ID of the source.
	 * @param sinkObjId The ID of the target.
	 * @param assocType The type of the reference.
	 * 
	 * @throws AuthenticationException
	 * @throws AuthorizationException
	 * @throws ServiceException
	 */
	public void link(SessionHandle sessionId, ObjectIdentifier sourceObjId,
			ObjectIdentifier sinkObjId, short assocType)
		throws AuthenticationException, AuthorizationException, ServiceException {
		
		ObjectDefinition source = new ObjectDefinition(sourceObjId, (short) -1);
		ObjectDefinition target = new ObjectDefinition(sinkObjId, (short) -1);
		
		MIRMetaLink link = RepositoryDBUtil.getReferenceLink(assocType);
		//if it is reversed link handle the case
		if (link.getType() == 1) {
			// A link of type 1 is stored through its reverse, so the link is swapped and the
			// caller's source becomes the stored target. The types are looked up only after this,
			// because the swap changes which id is which.
			link = link.getReverse();
			source = new ObjectDefinition(sinkObjId, (short) -1);
			target = new ObjectDefinition(sourceObjId, (short) -1);
		}
		
		source.setObjectType(getObjectType(source));
		target.setObjectType(getObjectType(target));
		
		// Checks if this is a user object
		if (!RepositoryUtil.isUserLink(source.getObjectType(), link)) {
			throw new ServiceException(REPO.ERR_LINK_ASSOCIATION_TYPE.getMessage(MIRAssociationType.toString(assocType)));
		}
		
		linkInternal(sessionId, source, target, link);
		
		// The audit records the ids in the caller's order and the caller's association type, not
		// the swapped pair that was stored.
		services.getAudit().link(sessionId, sourceObjId, sinkObjId, assocType, 0);
	}
	
	/**
	 * Creates a reference between two system objects in the repository.
	 * 
	 * @param sessionId The ID of the session.
	 * @param sourceObjId The ID of the source.
	 * @param sinkObjId The ID of the target.
	 * @param assocType The type of the reference.
	 * 
	 * @throws AuthenticationException
	 * @throws AuthorizationException
	 * @throws ServiceException
	 */
	public void linkSystem(SessionHandle sessionId, ObjectIdentifier sourceObjId,
			ObjectIdentifier sinkObjId, short assocType)
		throws AuthenticationException, AuthorizationException, ServiceException {
		
		// Same direction handling as link, but without the user-link check and without an audit
		// entry.
		ObjectDefinition source = new ObjectDefinition(sourceObjId, (short) -1);
		ObjectDefinition target = new ObjectDefinition(sinkObjId, (short) -1);
		
		MIRMetaLink link = RepositoryDBUtil.getReferenceLink(assocType);
		//if it is reversed link handle the case
		if (link.getType() == 1) {
			link = link.getReverse();
			source = new ObjectDefinition(sinkObjId, (short) -1);
			target = new ObjectDefinition(sourceObjId, (short) -1);
		}
		
		source.setObjectType(getObjectType(source));
		target.setObjectType(getObjectType(target));
		
		linkInternal(sessionId, source, target, link);
	}
	
	/**
	 * Creates a reference between two objects in the repository.
	 * 
	 * @param sessionId The ID of the session.
	 * @param srcObjId The definition of the source.
	 * @param dstObjId The definition of the target.
	 * @param link The type of the reference.
	 * 
	 * @throws AuthenticationException
	 * @throws AuthorizationException
	 * @throws ServiceException
	 */
	private void linkInternal(SessionHandle sessionId,
			final ObjectDefinition srcObjId, final ObjectDefinition dstObjId,
			final MIRMetaLink link
		) throws AuthenticationException, AuthorizationException, ServiceException {
		// Checks if the elements are in the repository
		checkRepositoryObject(srcObjId);
		checkRepositoryObject(dstObjId);
		
		// Checks the authorization priviledges
		if (link.getID() == 974) {
			checkReadObject(sessionId, srcObjId);
		} else if (link.getID() == 1120) {
			checkWriteObject(sessionId, srcObjId);
		} else {
			checkAdminObject(sessionId, srcObjId);
		}
		checkReadObject(sessionId, dstObjId);
		
		// The link must be valid between the two resolved types before the transaction starts.
		RepositoryDBUtil.checkReferenceLink(srcObjId.getObjectType(), link, dstObjId.getObjectType());
		
		Transaction<Void> transaction = new Transaction<Void>() {
	        @Override
	        protected Void run(MIRConnection connection)
            	throws AuthenticationException, AuthorizationException,
            	LicenseException, ServiceException, SQLException {
				// Removes the existing links in case of unary associations.
				if (link.isUnary()) {
					// A unary link may hold only one target per source, so any existing one from
					// the source is deleted before the new one is created. For example, with A
					// already linked to B, linking A to C leaves only A to C.
					ds.executeStatement(new DeleteMirRelationship(srcObjId, link, null));
				}
				// When the reverse side is unary, each target may have only one source, so any
				// existing relationship of this link into the target is removed first.
				if (link.getReverse().isUnary()) {
					ds.executeStatement(new DeleteMirRelationship(null, link, dstObjId));
				}

				ds.executeStatement(new CreateMirRelationship(srcObjId, link, dstObjId));
				return null;
	        }
	    };
	    ds.executeTransaction(transaction);
		
		// Link 974 leaves the modification times alone. Every other link stamps both ends, but
		// only after the transaction has run.
		if (link.getID() != 974) {
			updateLastModificationTime(sessionId, srcObjId, dstObjId);
		}
	}

	/**
	 * Deletes a reference between two objects in the repository.
	 * 
	 * @param sessionId The ID of the session.
	 * @param sourceId The ID of the source.
	 * @param targetId The ID of the target.
	 * @param assocType The type of the reference.
	 * 
	 * @throws AuthenticationException
	 * @throws AuthorizationException
	 * @throws ServiceException
	 */
	public void unlink(SessionHandle sessionId, ObjectIdentifier sourceId, ObjectIdentifier targetId,
		short assocType) throws AuthenticationException, AuthorizationException, ServiceException {
		
		ObjectDefinition source = new ObjectDefinition(sourceId, (short) -1);
		ObjectDefinition target = new ObjectDefinition(targetId, (short) -1);
		
		MIRMetaLink link = RepositoryDBUtil.getReferenceLink(assocType);
		//if it is reversed link handle the case
		if (link.getType() == 1) {
			link = link.getReverse();
			source = new ObjectDefinition(targetId, (short) -1);
			target = new ObjectDefinition(sourceId, (short) -1);
		}
		
		source.setObjectType(getObjectType(source));
		target.setObjectType(getObjectType(target));
		
		// Checks if this is a user association
		if (!RepositoryUtil.isUserLink(source.getObjectType(), link)) {
			throw new ServiceException(REPO.ERR_LINK_ASSOCIATION_TYPE.getMessage(MIRAssociationType.toString(assocType)));
		}
		
		unlinkInternal(sessionId, source, target, link);
	}
	
	/**
	 * Deletes a reference between two system objects in the repository.
	 * 
	 * @param sessionId The ID of the session.
	 * @param sourceId The ID of the source.
	 * @param targetId The ID of the target.
	 * @param assocType The type of the reference.
	 * 
	 * @throws AuthenticationException
	 * @throws AuthorizationException
	 * @throws ServiceException
	 */
	public void unlinkSystem(SessionHandle sessionId, ObjectIdentifier sourceId, ObjectIdentifier targetId,
		short assocType) throws AuthenticationException, AuthorizationException, ServiceException {
		
		// Same direction handling as unlink, but without the user-link check.
		ObjectDefinition source = new ObjectDefinition(sourceId, (short) -1);
		ObjectDefinition target = new ObjectDefinition(targetId, (short) -1);
		
		MIRMetaLink link = RepositoryDBUtil.getReferenceLink(assocType);
		//if it is reversed link handle the case
		if (link.getType() == 1) {
			link = link.getReverse();
			source = new ObjectDefinition(targetId, (short) -1);
			target = new ObjectDefinition(sourceId, (short) -1);
		}
		
		source.setObjectType(getObjectType(source));
		target.setObjectType(getObjectType(target));
		
		unlinkInternal(sessionId, source, target, link);
	}

	/**
	 * Deletes a reference between two objects in the repository.
	 * 
	 * @param sessionId The ID of the session.
	 * @param srcObjId The definition of the source.
	 * @param dstObjId The definition of the target.
	 * @param link The type of the reference.
	 * 
	 * @throws AuthenticationException
	 * @throws AuthorizationException
	 * @throws ServiceException
	 */
	private void unlinkInternal(SessionHandle sessionId,
			ObjectDefinition srcObjId, ObjectDefinition dstObjId,
			MIRMetaLink link)
		throws AuthenticationException, AuthorizationException, ServiceException {
		// Checks if the elements are in the repository
		checkRepositoryObject(srcObjId);
		checkRepositoryObject(dstObjId);
		
		// Checks the authorization priviledges
		if (link.getID() == 974) {
			checkReadObject(sessionId, srcObjId);
		} else {
			checkAdminObject(sessionId, srcObjId);
		}
		checkReadObject(sessionId, dstObjId);
		
		// The link must be valid between the two resolved types before anything is deleted.
		RepositoryDBUtil.checkReferenceLink(srcObjId.getObjectType(), link, dstObjId.getObjectType());
		
		// This deletes only the exact source, link and target triple. Modification times are left
		// unchanged.
		ds.executeStatement(new DeleteMirRelationship(srcObjId, link, dstObjId));
	}
	
	/**
	 * Updates the last modification time of the objects.
	 * 
	 * @param sessionId The ID of the session.
	 * @param objIds The IDs of the objects in the repository.
	 * 
	 * @throws AuthenticationException
	 * @throws AuthorizationException
	 * @throws ServiceException
	 */
	public void updateLastModificationTime(SessionHandle sessionId,
			ObjectIdentifier... objIds)
		throws ServiceException, AuthenticationException, AuthorizationException {
		// Check the objects.
		checkObject(objIds);
		
		// One timestamp is computed once and shared by all the given objects.
		String date = DateUtil.formatSimpleDate(System.currentTimeMillis(), true);
		
		// Update the objects (and check the authorization).
		for (ObjectIdentifier objId : objIds) {
			// Each id is resolved through getRepoObjectId before its type is read.
			objId = getRepoObjectId(sessionId, objId);
			
			// Get the type of the object.
			short objectType = getObjectType(objId);
			
			// Only instances of 158 or 31, and type 293, get attribute 225 stamped. Other objects
			// are skipped without error.
			if (MIR_Object.isInstanceOf(objectType, (short) 158) ||
					MIR_Object.isInstanceOf(objectType, (short) 31) ||
					objectType == 293) {
				ds.executeStatement(new SetMirAttribute(objId, 225, date));
			}
		}
	}

	private void updateSearch(ObjectIdentifier id) {
		((SearchInternal) services.getSearch()).updateObject(id);
	}

	/**
	 * Returns <b>true</b> if this object has content.
	 * 
	 * @param sessionId The ID of the session.
	 * @param objectId The ID of the object in the repository.
	 * 
	 * @return <b>true</b> if this object has content.
	 * 
	 * @throws AuthenticationException 
	 * @throws AuthorizationException 
	 */
	public boolean hasContent(SessionHandle sessionId, ObjectIdentifier objectId)
			throws AuthenticationException, AuthorizationException, ServiceException {
		// Checks if the object is in the repository.
		checkRepositoryObject(objectId);
		
		// Checks the privileges, then if it has content
		checkReadObject(sessionId, objectId);
		// A null content id means no content, giving false.
		return getContentModelId(sessionId, objectId) != null;
	}
	
	/**
	 * Returns the content associated with this element in the repository.
	 * 
	 * @param sessionId The ID of the session.
	 * @param objectId The ID of the object in the repository.
	 * 
	 * @return the content associated with this element in the repository.
	 */
	public ObjectIdentifier getContentModelId(SessionHandle sessionId, ObjectIdentifier objectId)
			throws AuthenticationException, AuthorizationException, ServiceException {
		// Checks the privileges
		checkReadObject(sessionId, objectId);
		
		GetContentId stmtContentId = new GetContentId(objectId);
		ds.executeStatement(stmtContentId);
		return stmtContentId.getResult();
	}

	/**
	 * Saves the content to a repository element.
	 * 
	 * @param sessionId The ID of the session.
	 * @param versionId The ID of the element in the repository.
	 * @param fileName The path of the file holding the model's content.
	 * @param contentType The type of the content ({@link ModelInfo}).
	 * @throws AuthenticationException 
	 * @throws AuthorizationException 
	 */
	public void saveContent(final SessionHandle sessionId,
			final ObjectIdentifier versionId, String fileName, final int contentType)
		throws AuthenticationException, AuthorizationException, ServiceException {
		// Checks if the object is in the repository.
		checkRepositoryObject(versionId);
		// Checks the privileges
		checkWriteObject(sessionId, versionId);
		
		// The path is only wrapped here. The writer reads the file inside the transaction.
		final File modelFile = new File(fileName);
		
		// The transaction yields the models to index, so full-text indexing happens only after
		// executeTransaction has returned. Content of type 311 yields none.
		Collection<ObjectIdentifier> modelsToIndex = ds.executeTransaction(new Transaction<Collection<ObjectIdentifier>>() {
		    @Override
		    protected Collection<ObjectIdentifier> run(MIRConnection connection)
		            throws SQLException, ServiceException, AuthenticationException,
		                    AuthorizationException, MIRException {
		        Entity version = checkContent(sessionId, versionId);
		        // Whether the content is lightweight decides if the writer replaces the core
		        // model.
		        boolean replaceCoreModel = isLightweightContent(sessionId, version.getId());
		        
		        DbProfileWriter writer = new DbProfileWriter(connection);
		        ModelInfo modelInfo = writer.saveContent(version, versionId, contentType, modelFile, replaceCoreModel);
		        
		        // The model cache is filled inside the transaction callback, before indexing
		        // starts.
		        modelCache.addModel(modelInfo, null, modelFile);
		        if (version.getEntityType().getId() != 311) {
		            // Migrates the documenter's entities to the new version.
		            services.getDocumenter().migrate(sessionId, Collections.singleton(version.getId()), Collections.singletonMap(version.getId(), versionId));
		            return Collections.singleton(versionId);
		        } else {
		            // No full-text indexing for this type of content.
                    return Collections.emptyList();
		        }
		    }
		});

	    // Indexes the model
	    for (ObjectIdentifier modelId : modelsToIndex) {
	        ((SearchInternal) services.getSearch()).addModel(modelCache.getModel(modelId));
	    }
	}

    public void saveContent(final SessionHandle sessionId, final ObjectIdentifier versionId, final MIRFolderContentModel root, final Map<MIRObject, Pair<ObjectIdentifier, Boolean>> links, final MIRMixCache cache)
            throws AuthenticationException, AuthorizationException, ServiceException {
        checkRepositoryObject(versionId);
        checkWriteObject(sessionId, versionId);
        if (links != null && !links.isEmpty()) {
            // Check that linked objects are readable
            SortedSet<ObjectIdentifier> objectIds = new TreeSet<>();
            for (Pair<ObjectIdentifier, Boolean> value : links.values())
                objectIds.add(value.obj1);
            checkReadObjects(sessionId, objectIds.toArray(new ObjectIdentifier[objectIds.size()]));
        }

        Transaction<Collection<ObjectIdentifier>> transaction = new Transaction<Collection<ObjectIdentifier>>() {
            @Override
            protected Collection<ObjectIdentifier> run(MIRConnection conn) throws SQLException, ServiceException, AuthenticationException, AuthorizationException, MIRException {
                // Get the parent entity, rejecting versions that already have content
                Entity contentEntity = checkContent(sessionId, versionId);
                // Save the new model
                ModelInfo info = new DbProfileWriter(conn).saveContent(contentEntity, versionId, ContentType.computeType(root), root, links, cache);
                modelCache.addModel(info, links, cache.getMultiModelFile());
                // Prepare modified contents list
                SortedSet<ObjectIdentifier> modifiedContentIds = new TreeSet<>();
                // Prepare contents - versionId mapping
                SortedMap<ObjectIdentifier, ObjectIdentifier> mapping = new TreeMap<>();
                // Versioned object is modified
                modifiedContentIds.add(contentEntity.getId());
                mapping.put(contentEntity.getId(), versionId);
                // Check content modification - for each link
                if (links != null) {
                for (Pair<ObjectIdentifier, Boolean> link : links.values()) {
                    ContextModelInfo linkedInfo = modelCache.getModel(link.obj1);
                    if (linkedInfo != null) {
                        if (link.obj2)
                            // Linked content is modified
                            modifiedContentIds.add(linkedInfo.getRepoContentId());
                        // Add the versionId mapping
                        mapping.put(linkedInfo.getRepoContentId(), link.obj1);
                    }
                }
                }
                // Migrate the documentation of the modified contents
                services.getDocumenter().migrate(sessionId, modifiedContentIds, mapping);
                // Return only versionIds corresponding to modified contents
                mapping.keySet().retainAll(modifiedContentIds);
                return mapping.values();
            }
        };

        for (ObjectIdentifier objectId : ds.executeTransaction(transaction))
            ((SearchInternal)services.getSearch()).addModel(modelCache.getModel(objectId));
    }

    // ========================================================================================
    // Data Profiling
    // ========================================================================================

    public void loadDataProfiling(final SessionHandle sessionId, ObjectIdentifier versionId, final File file, final DataParameters params)
            throws AuthenticationException, AuthorizationException, LicenseException, ServiceException {
        checkRepositoryObject(versionId);
        if (!services.getAuthorization().canManageObjectData(sessionId, versionId))
            throw new AuthorizationException(REPO.ERR_CANNOT_WRITE.getMessage(new Object[0]));

        if (services.getLicense().isLicensedFeature(sessionId, FeatureCode.DATA_SAMPLING_AND_DATA_PROFILING.getId())) {
            final ObjectIdentifier _versionId = versionId;
            
            Transaction<Void> transaction = new Transaction<Void>() {
                @Override
                protected Void run(MIRConnection conn) throws AuthenticationException, AuthorizationException, LicenseException, ServiceException, SQLException {
                    boolean profile_semantic_type = services.getLicense().isLicensedFeature(sessionId, FeatureCode.SEMANTIC_TYPES.getId());
                    ContextModelInfo modelInfo = modelCache.getModel(_versionId);
                    if (modelInfo.isSaved()) {
                        DbDataProfiling dataProfiling = new DbDataProfiling();
                        dataProfiling.saveContent(file, _versionId, modelInfo);
                        for (DbDataProfilingObject dpObject : dataProfiling.listDataProfilingAttributes()) {
                            // Get the data packaging entity matching the profiled path
                            Entity dataPackagingEntity = getDataPackagingEntityByPath(sessionId, modelInfo, dpObject.getPath());

                            if (dataPackagingEntity != null) {
                                // For entities of system type 2, store the hide data flag on the entity and its content
                                if (dataPackagingEntity.getEntityType().getSystemType() == 2) {
                                    executeStatement(new SetSystemAttributeDefault(dataPackagingEntity.getId(), 25, 0, String.valueOf(params.isHideData())));
                                    executeStatement(new SetContentAttributeDefault(modelInfo.getRepoContentId(), getObjectHash(sessionId, dataPackagingEntity.getId()), 25, 0, String.valueOf(params.isHideData())));
                                }

                                for (Attribute attribute : dpObject.getAttributes()) {
                                    // Store the profiling attribute on the entity
                                    services.getDocumenter().setAttribute(sessionId, dataPackagingEntity.getId(), attribute, null);

                                    // Analyse the semantic scan results if they are available 
                                    if (profile_semantic_type && dataPackagingEntity.getEntityType().getSystemType() == 2 && attribute.getType().getSystemType() == 18){
                                        try {
                                            ProfiledColumn pc = ProfiledColumn.deserialize(attribute.getValue());
                                            // Look for dominant semantic types
                                            int countTaggings = 0;
                                            for (FrequencyListItem fli : pc.getSemanticTypeFrequency()) {
                                                // Semantic type threshold is fixed @ 50%
                                                if (100L * fli.getValue() / pc.getCountSemanticScans() > 50L) {
                                                    // Reuse the existing semantic type
                                                    SemanticType semanticType = semanticTypeCache.get(fli.getKey());
                                                    if (semanticType != null) {
                                                        // Add a lineage cache entry from the semantic type to the entity
                                                        ObjectIdentifier resourceId = new ObjectIdentifier(semanticType.getType(), semanticType.getId());
                                                        ((ConnectionInternal)services.getConnection()).addToLineageCache(sessionId, resourceId, resourceId, dataPackagingEntity.getId(), (byte) 1);
                                                        tagObject(sessionId, semanticType, dataPackagingEntity.getId(), TagStatus.PROPOSED);
                                                        updateSearch(dataPackagingEntity.getId());
                                                    }

                                                    // Stop after a few dominant items
                                                    if (countTaggings++ > 3)
                                                        break;
                                                }
                                            }
                                        } catch (IOException | ParserConfigurationException | SAXException ignored) {}
                                    }
                                }
                            }
                        }
                    }

                    return null;
                }
            };
            ds.executeTransaction(transaction);
        }
    }

    // ========================================================================================
    // Contents backup & restore
    // ========================================================================================

    private Entity checkContent(SessionHandle sessionId, ObjectIdentifier versionId)
            throws ServiceException, AuthenticationException, AuthorizationException {
        Entity contentEntity = getParentMirEntity(sessionId, versionId);
        if (contentEntity.getEntityType().getId() != 311 && hasContent(sessionId, versionId))
            throw new ServiceException(REPO.ERR_NON_EMPTY_VERSION.getMessage(new Object[]{versionId.toString()}));
        return contentEntity;
    }

    public void backupToPdm(SessionHandle sessionId, ObjectIdentifier contentId, String file, BackupOptions options) throws AuthenticationException, AuthorizationException, ServiceException {
        checkRepositoryObject(contentId);
        checkReadObject(sessionId, contentId);
        try {
            File backupFile = new File(file);
            ContextModelInfo modelInfo = new ContextModelInfo(modelCache.getModel(contentId));
            if(modelInfo.isCached() && modelInfo._isStoreModel()) {
                backupFile = backupFile.isDirectory() ? new File(backupFile, "model.bkp") : backupFile;

                byte[] bytes = getModel(sessionId, contentId);
                if (bytes != null) {
                    ModelXmlReader modelXmlReader = new ModelXmlReader();
                    MIRModel model = modelXmlReader.readModel(contentId.getObjectId(), bytes);
                    if (model != null) {
                        modelInfo.setType(106);
                        modelInfo.setTechnicalProfileId(ProfileIds.META_INTEGRATION__PHYSICAL_DATA_MODEL);
                        modelInfo.setBusinessProfileId(ProfileIds.META_INTEGRATION__PHYSICAL_DATA_MODEL);
                        model.getMetadataOrigin().setProfileId(ProfileIds.META_INTEGRATION__PHYSICAL_DATA_MODEL);
                        new ProfileBackupWriter(modelInfo, backupFile, caCache, options, contentId, model, modelXmlReader.getCache()).backupModel();
                    }
                }
            }
        } catch (MIRException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }
    
    public Collection<Link> exportToPdm(SessionHandle sessionId, File xmlFile, File target, BackupOptions options) throws AuthenticationException, AuthorizationException, ServiceException {
        try {
            ObjectIdentifier contentId = new ObjectIdentifier(0, 0);
            ContextModelInfo modelInfo = new ContextModelInfo(contentId, 0);
            ModelXmlReader modelXmlReader = new ModelXmlReader();
            MIRModel model = modelXmlReader.readModel(contentId.getObjectId(), xmlFile);
            if (model != null) {
                modelInfo.setType(106);
                modelInfo.setTechnicalProfileId(ProfileIds.META_INTEGRATION__PHYSICAL_DATA_MODEL);
                modelInfo.setBusinessProfileId(ProfileIds.META_INTEGRATION__PHYSICAL_DATA_MODEL);
                model.getMetadataOrigin().setProfileId(ProfileIds.META_INTEGRATION__PHYSICAL_DATA_MODEL);
                ProfileBackupWriter writer = new ProfileBackupWriter(modelInfo, target, caCache, options, contentId, model, modelXmlReader.getCache());
                writer.backupModel();
                return writer.getLinks();
            }
        } catch (MIRException e) {
            throw new ServiceException(e.getMessage(), e);
        }
        return Collections.emptyList(); 
    }

    public void backupContent(SessionHandle sessionId, final ObjectIdentifier contentId, File file) throws AuthenticationException, AuthorizationException, ServiceException {
        checkRepositoryObject(contentId);
        checkReadObject(sessionId, contentId);
        final File contentFile = new File(file, "content.bkp");
        Transaction<Void> transaction = new Transaction<Void>() {
            protected Void run(MIRConnection conn) throws SQLException, IOException, AuthenticationException, AuthorizationException, LicenseException, MIRException, ServiceException {
                new DbBackupContentWriter(conn, contentId, contentFile).backup();
                return null;
            }
        };
        ds.executeTransaction(transaction);
    }

    public void restoreContent(SessionHandle sessionId, final ObjectIdentifier versionId, File file, final Map<ObjectIdentifier, ObjectIdentifier> objIds) throws AuthenticationException, AuthorizationException, ServiceException {
        checkRepositoryObject(versionId);
        checkWriteObject(sessionId, versionId);
        final File contentFile = new File(file, "content.bkp");
        if(contentFile.exists() && contentFile.isFile()) {
            Transaction<Void> transaction = new Transaction<Void>() {
                protected Void run(MIRConnection conn) throws SQLException, AuthenticationException, AuthorizationException, LicenseException, ServiceException, MIRException {
                    new BackupContentReader(conn, versionId, contentFile, objIds).save();
                    return null;
                }
            };
            ds.executeTransaction(transaction);
        }
    }

    public void backupVersion(SessionHandle sessionId, ObjectIdentifier versionId, File file, final BackupOptions options) throws AuthenticationException, AuthorizationException, ServiceException {
        checkRepositoryObject(versionId);
        checkReadObject(sessionId, versionId);
        final File _modelFile = file.isDirectory() ? new File(file, "model.bkp") : file;
        final ContextModelInfo info = modelCache.getModel(versionId);
        Transaction<Void> transaction = new Transaction<Void>() {
            @Override
            protected Void run(MIRConnection conn) throws SQLException, AuthenticationException, AuthorizationException, LicenseException, MIRException {
                new DbBackupWriter(conn, info, _modelFile, caCache, options).backupModel();
                return null;
            }
        };
        ds.executeTransaction(transaction);
        if (options.backupCache()) {
            byte[] content = getModel(sessionId, versionId);
            if (content != null) {
                File cache_dir = new File(_modelFile.getParentFile(), "cache");
                cache_dir.mkdir();
                FileUtil.writeContent(new File(cache_dir, _modelFile.getName()), content);
            }
        }
    }

    public Collection<ExternalRelationship> restoreVersion(SessionHandle sessionId, final ObjectIdentifier versionId, File file, final Map<ObjectIdentifier, ObjectIdentifier> objIds) throws AuthenticationException, AuthorizationException, ServiceException {
        checkRepositoryObject(versionId);
        checkWriteObject(sessionId, versionId);

        final Entity mirEntity = getParentMirEntity(sessionId, versionId);
        final Grantee[] stewards = mirEntity.getEntityType().getId() == 199 ? services.getAuthorization().listStewards(sessionId) : null;
        final File _modelFile = file.isDirectory() ? new File(file, "model.bkp") : file;

        Transaction<Collection<ExternalRelationship>> transaction = new Transaction<Collection<ExternalRelationship>>() {
            @Override
            protected Collection<ExternalRelationship> run(MIRConnection conn) throws AuthenticationException, AuthorizationException, LicenseException, ServiceException, MIRException, SQLException {
                BackupReader backupReader = new BackupReader(conn, mirEntity, versionId, _modelFile, caCache, stewards, objIds);
                ModelInfo info = backupReader.save();
                File cacheFile = new File(_modelFile.getParentFile(), "cache/" + _modelFile.getName());
                modelCache.addModel(info, null, cacheFile);
                return backupReader.getExternalRelationships();
            }
        };
        Collection<ExternalRelationship> links = ds.executeTransaction(transaction);
        ((SearchInternal)services.getSearch()).addModel(modelCache.getModel(versionId));
        return links;
    }

    public ObjectIdentifier[] backupMultiModel(SessionHandle sessionId, ObjectIdentifier versionId, File file, BackupOptions options) throws AuthenticationException, AuthorizationException, ServiceException {
        checkRepositoryObject(versionId);
        checkReadObject(sessionId, versionId);
        final File _modelFile = file.isDirectory() ? new File(file, "multimodel.bkp") : file;
        final ObjectIdentifier _versionId = versionId;
        final BackupOptions backupOptions = options;
        Transaction<ObjectIdentifier[]> transaction = new Transaction<ObjectIdentifier[]>() {
            @Override
            protected ObjectIdentifier[] run(MIRConnection conn) throws SQLException, AuthenticationException, AuthorizationException, LicenseException, MIRException {
                DbBackupWriter backupWriter = new DbBackupWriter(conn, modelCache.getModel(_versionId), _modelFile, caCache, backupOptions);
                return backupWriter.backupMultiModel();
            }
        };
        return ds.executeTransaction(transaction);
    }

    public Collection<MIRObject> restoreMultiModel(SessionHandle sessionId, ObjectIdentifier multiModelId, File path) throws AuthenticationException, AuthorizationException, ServiceException {
        File file = new File(path, "multimodel.bkp");
        if (file.exists() && file.isFile()) {
            BackupLoader backupReader = new BackupLoader(multiModelId.getObjectId(), file);
            return backupReader.load();
        }
        return null;
    }

    public void deleteModel(SessionHandle sessionId, ObjectIdentifier versionId) throws AuthenticationException, AuthorizationException, ServiceException {
        checkWriteObject(sessionId, versionId);
        DeleteModel deleteModel = new DeleteModel(getRootModelId(sessionId, versionId).getModelId(), true);
        ds.executeStatement(deleteModel);
        modelCache.deleteModel(versionId);
    }

    public void restoreContent(SessionHandle sessionId, ObjectIdentifier versionId, String file) throws AuthenticationException, AuthorizationException, ServiceException {
        checkRepositoryObject(versionId);
        checkReadObject(sessionId, versionId);
        byte[] bytes = getModel(sessionId, versionId);
        if (bytes != null)
            FileUtil.writeContent(new File(file), bytes);
    }

    public MIRObject restoreContent(SessionHandle sessionId, ObjectIdentifier contentId) throws AuthenticationException, AuthorizationException, ServiceException {
        checkReadObject(sessionId, contentId);
        ObjectIdentifier versionId = getVersionId(sessionId, contentId);
        return restoreModel(sessionId, versionId);
    }

    // ========================================================================================
    // Working content management
    // ========================================================================================

    public void saveModel(final SessionHandle sessionId, final ObjectIdentifier versionId, final MIRModel model, final boolean full) throws AuthenticationException, AuthorizationException, ServiceException {
        checkWriteObject(sessionId, versionId);
        final int contentType = getContentType(sessionId, versionId);
        if (contentType != 106 && contentType != 401 && contentType != 402 && contentType != 403)
            throw new ServiceException(REPO.ERR_INVALID_ELEMENT_TYPE.getMessage(new Object[]{ContentType.getContentTypeName(contentType)}));

        Transaction<ModelInfo> transaction = new Transaction<ModelInfo>() {
            @Override
            protected ModelInfo run(MIRConnection conn) throws SQLException, AuthenticationException, AuthorizationException, LicenseException, ServiceException, MIRException {
                Entity mirEntity = getParentMirEntity(sessionId, versionId);
                ModelXmlWriter xmlWriter = new ModelXmlWriter(versionId.getObjectId());
                String xml = xmlWriter.writeModel(model);
                ModelInfo info = buildModelInfo(sessionId, versionId, contentType);
                if (contentType != 106)
                    executeStatement(new SaveModel(info, xml, null));
                if (full) {
                    executeStatement(new DeleteModel(versionId.getObjectId(), false));
                    DbProfileWriter profileWriter = new DbProfileWriter(conn);
                    profileWriter.saveContent(mirEntity, versionId, contentType, model, null, xmlWriter.getCache());
                    modelCache.addModel(info, null, null);
                }
                return info;
            }
        };

        ModelInfo info = ds.executeTransaction(transaction);
        if (contentType == 106)
            ((SearchInternal)services.getSearch()).addModel(info);
        if (full)
            updateLastModificationTime(sessionId, versionId);
    }

    public MIRModel restoreModel(SessionHandle sessionId, ObjectIdentifier versionId) throws AuthenticationException, AuthorizationException, ServiceException {
        MIRModel model = null;
        byte[] bytes = getModel(sessionId, versionId);
        if (bytes != null && bytes.length > 0) {
            ModelXmlReader xmlReader = new ModelXmlReader();
            model = xmlReader.readModel(versionId.getObjectId(), bytes);
        }
        return model;
    }

    private byte[] getModel(SessionHandle sessionId, ObjectIdentifier versionId) throws AuthenticationException, AuthorizationException, ServiceException {
        checkReadObject(sessionId, versionId);
        ContextModelInfo info = modelCache.getModel(versionId);
        if (info != null) {
            RestoreModel restoreModel = new RestoreModel(info.getModelId());
            ds.executeStatement(restoreModel);
            return restoreModel.getResult();
        }
        return null;
    }

    @Override
    public void copyContent(final SessionHandle session, final ObjectIdentifier oldContainerId, final ObjectIdentifier newContainerId) throws AuthenticationException,
            AuthorizationException, ServiceException {
        checkRepositoryObject(oldContainerId);
        short oldType = getObjectType(oldContainerId);
        if (!MIR_Object.isInstanceOf(oldType, (short) 31)) {
            throw new ServiceException(REPO.ERR_INVALID_ELEMENT_TYPE.getMessage(new Object[]{MIRElementType.getName(oldType)}));
        }
        checkRepositoryObject(newContainerId);
        short newType = getObjectType(newContainerId);
        if (!MIR_Object.isInstanceOf(newType, (short) 31)) {
            throw new ServiceException(REPO.ERR_INVALID_ELEMENT_TYPE.getMessage(new Object[]{MIRElementType.getName(newType)}));
        }
        // Both containers must be of exactly the same element type, not merely both instances of
        // type 31.
        if (oldType != newType) {
            throw new ServiceException(REPO.ERR_TYPE_MISMATCH.getMessage(new Object[]{MIRElementType.getName(oldType), MIRElementType.getName(newType)}));
        }
        
        // Type checks come before authorization, so a wrong type fails with ServiceException
        // whatever the caller's rights. The source needs read access and the target needs manage
        // access.
        checkReadObject(session, oldContainerId);
        checkAdminObject(session, newContainerId);
        // Content is copied only into an empty target. Existing content is never overwritten here.
        if (hasContent(session, newContainerId)) {
            throw new ServiceException(REPO.ERR_NON_EMPTY_VERSION.getMessage(new Object[] {newContainerId.toString()}));
        }
        
        ModelInfo model = getModelInfo(session, oldContainerId);
        // A source with no model info is a silent no-op: nothing is copied and no error is raised.
        if (model != null) {
            // The copy statement and the cache copy run inside one transaction. The search index
            // is fed only after it returns, with the ModelInfo the cache built for the new
            // container.
            Transaction<ModelInfo> t = new Transaction<ModelInfo>() {
                @Override
                protected ModelInfo run(MIRConnection con) throws AuthenticationException, AuthorizationException, ServiceException {
                    ds.executeStatement(new CopyContent(oldContainerId, newContainerId));
                    return modelCache.copyModel(oldContainerId, newContainerId);
                }
            };
            model = ds.executeTransaction(t);
            ((SearchInternal)services.getSearch()).addModel(model);
        }
    }

    @Override
    public Attachment addContentAttachment(SessionHandle session, ContentIdentifier container, Attachment attachment) throws AuthenticationException, AuthorizationException,
            LicenseException, ServiceException {
        checkObject(container);
        checkRepositoryObject(container.getContentId());
        checkWriteObject(session, container.getContentId());
        
        SaveContentAttachment statement = new SaveContentAttachment(container, attachment);
        ds.executeStatement(statement);
        int id = statement.getResult();

        // A non-zero id re-reads the container's attachments of the same type and picks the one
        // that the save wrote, by its id. If none has it, the argument is returned as given. The
        // listing repeats the read check on the container.
        if (id != 0) {
            for (Attachment att : listContentAttachments(session, container, attachment.getType())) {
                if (att.getId() == id) {
                    attachment = att;
                }
            }
        } else {
            // With id 0, a new Attachment is built that keeps only type, name and metadata from
            // the argument.
            attachment = new Attachment(id, attachment.getType(), attachment.getName(), attachment.getMetadata());
        }
        // The audit entry records whichever attachment object is returned.
        services.getAudit().addAttachment(session, container, attachment);
        return attachment;
    }
    
    @Override
    public void renameContentAttachment(SessionHandle session, ContentIdentifier container, Attachment attachment) throws AuthenticationException, AuthorizationException,
            LicenseException, ServiceException {
        checkObject(container);
        checkRepositoryObject(container.getContentId());
        checkWriteObject(session, container.getContentId());
        
        RenameContentAttachment statement = new RenameContentAttachment(container, attachment);
        ds.executeStatement(statement);
    }
 
    @Override
    public void removeContentAttachment(SessionHandle session, ContentIdentifier container, int attachmentId, Attachment.Type attachmentType) throws AuthenticationException, AuthorizationException,
            LicenseException, ServiceException {
        checkObject(container);
        checkRepositoryObject(container.getContentId());
        checkWriteObject(session, container.getContentId());
        
        // The attachment is fetched before deletion so the audit entry can carry its details. An
        // id that is not found is a silent no-op with no audit entry.
        GetContentAttachment stmtGet = new GetContentAttachment(container, attachmentId, attachmentType, false);
        ds.executeStatement(stmtGet);
        Attachment attachment = stmtGet.getResult();
        
        if (attachment != null) {
            DeleteContentAttachment statement = new DeleteContentAttachment(container, attachmentId, attachmentType);
            ds.executeStatement(statement);
            services.getAudit().removeAttachment(session, container, attachment);
        }
    }
    @Override
    public Collection<ContentAttachment> listAllContentAttachments(SessionHandle session, ObjectIdentifier container) throws AuthenticationException, AuthorizationException,
            LicenseException, ServiceException {
        checkRepositoryObject(container);
        checkReadObject(session, container);
        ListAllContentAttachments statement = new ListAllContentAttachments(container);
        ds.executeStatement(statement);
        return statement.getResults();
    }

    @Override
    public Collection<Attachment> listContentAttachments(SessionHandle session, ContentIdentifier container, Attachment.Type type) throws AuthenticationException, AuthorizationException,
            LicenseException, ServiceException {
        checkObject(container);
        checkRepositoryObject(container.getContentId());
        checkReadObject(session, container.getContentId());
        
        ListContentAttachments statement = new ListContentAttachments(container, type);
        ds.executeStatement(statement);
        return statement.getResults();
    }

    @Override
    public Attachment getContentAttachment(SessionHandle session, ContentIdentifier container, int attachmentId, Attachment.Type type) throws AuthenticationException, AuthorizationException,
            LicenseException, ServiceException {
        checkObject(container);
        checkRepositoryObject(container.getContentId());
        checkReadObject(session, container.getContentId());
        
        GetContentAttachment statement = new GetContentAttachment(container, attachmentId, type, true);
        ds.executeStatement(statement);
        return statement.getResult();
    }

    @Override
    public ObjectIdentifier createBookmark(SessionHandle session, ObjectIdentifier parent, String name, String ipath, String description) throws AuthenticationException, AuthorizationException,
            IllegalNameException, ServiceException {
        checkWriteObject(session, parent);
        // Null path or description is stored as an empty string, so both attributes are always
        // present on a new bookmark.
        AttributeValue[] attributes = new AttributeValue[] { new AttributeValue((short) 441, ipath != null ? ipath : ""),
                new AttributeValue((short) 442, description != null ? description : "") };
        // Only write access to the parent is checked here.
        return createInternal(session, parent, name, (short) 330, attributes);
    }

    /**
     * Writes every non-system custom attribute inside a single CustomAttributes root element, in
     * UTF-8. An existing file is truncated.
     */
    @Override
    public void exportCustomAttributes(SessionHandle session, File file) throws AuthenticationException, AuthorizationException,
            ServiceException {
        checkApplicationAdminSesion(session);
        
        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), FileUtil.UTF8)) {
            out.write("<" + "CustomAttributes" + ">");
            out.write("\n");
            
            CustomAttribute[] items = caCache.list();
            for (CustomAttribute a : items) {
                // System attributes are never exported, so a later import cannot recreate them
                // from this file.
                if (!a.system()) {
                    out.write(CustomAttributeSerializer.toXml(a));
                }
            }
            out.write("</" + "CustomAttributes" + ">");
        } catch (IOException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Adds only attributes whose names are not yet present. Existing attributes keep their current
     * definition.
     */
    @Override
    public void importCustomAttributes(SessionHandle session, File file) throws AuthenticationException, AuthorizationException,
            ServiceException {
        checkApplicationAdminSesion(session);
        String xml = FileUtil.readContent(file, FileUtil.UTF8);
        Collection<CustomAttribute> items = CustomAttributeSerializer.fromXml(xml);
        
        for (CustomAttribute a : items) {
            if (!caCache.exists(a.getName())) {
                // Each add fails on its own, so one rejected entry does not stop the rest of the
                // import.
                try {
                    caCache.add(a);
                } catch (ServiceException ignore) {}
            }
        }
    }

    /**
     * Neither listing nor the get methods below check the session.
     */
    @Override
    public CustomAttribute[] listCustomAttributes(SessionHandle session) throws AuthenticationException, AuthorizationException,
            ServiceException {
        return caCache.list();
    }

    @Override
    public CustomAttribute[] listCustomAttributes(SessionHandle session, int object) throws AuthenticationException, AuthorizationException,
            ServiceException {
        return caCache.list(object);
    }

    @Override
    public CustomAttribute createCustomAttribute(SessionHandle session, CustomAttribute attribute) throws AuthenticationException, AuthorizationException,
            IllegalNameException, ServiceException {
        // The "system." prefix is reserved for createSystemCustomAttribute. Such names are
        // rejected with the name-already-exists message.
        if (attribute.getName().startsWith("system.")) {
            throw new IllegalNameException(SVRUTL.ERR_NAME_ALREADY_EXISTS.getMessage(new Object[0]));
        }
        return createCustomAttributeInternal(session, attribute);
    }

    @Override
    public void createSystemCustomAttribute(SessionHandle session, String name, int entityType) throws AuthenticationException,
            AuthorizationException, IllegalNameException, ServiceException {
        // The prefix is added at most once, so "x" and "system.x" name the same attribute.
        if (!name.startsWith("system.")) {
            name = "system." + name;
        }
        
        // An existing name makes this call a no-op, so repeated calls are harmless.
        if (!caCache.exists(name)) {
            // Id 0 is a placeholder. createCustomAttributeInternal overwrites it with the id the
            // cache assigns.
            CustomAttribute a = new CustomAttribute(0);
            a.setName(name);
            a.addScope(RepositoryProfiles.getEntityType(entityType, 0));
            createCustomAttributeInternal(session, a);
        }
    }

    /**
     * Both create paths go through here, so both require an application admin. The argument object
     * is mutated with the new id and returned.
     */
    private CustomAttribute createCustomAttributeInternal(SessionHandle session, CustomAttribute attribute) throws AuthenticationException, AuthorizationException,
            IllegalNameException, ServiceException {
        checkApplicationAdminSesion(session);
        int id = caCache.add(attribute);
        attribute.setId(id);
        return attribute;
    }

    @Override
    public void deleteCustomAttribute(SessionHandle session, int attributeId) throws AuthenticationException, AuthorizationException,
            IllegalNameException, ServiceException {
        checkApplicationAdminSesion(session);
        // Unknown ids and system attributes are rejected before anything is removed.
        CustomAttribute old = caCache.get(attributeId);
        if (old == null) {
            throw new ServiceException(REPO.ERR_UDP_NOT_FOUND.getMessage(new Object[0]));
        }
        if (old.system()) {
            throw new ServiceException(REPO.ERR_DELETE_SYSTEM_OBJECT.getMessage(new Object[0]));
        }
        caCache.delete(attributeId);
    }

    @Override
    public CustomAttribute getCustomAttribute(SessionHandle session, int attributeId) throws AuthenticationException, AuthorizationException,
            ServiceException {
        return caCache.get(attributeId);
    }

    @Override
    public CustomAttribute getCustomAttribute(SessionHandle session, String attributeName) throws AuthenticationException, AuthorizationException,
            ServiceException {
        return caCache.get(attributeName);
    }

    @Override
    public void updateCustomAttribute(SessionHandle session, CustomAttribute attribute) throws AuthenticationException, AuthorizationException,
            IllegalNameException, ServiceException {
        checkApplicationAdminSesion(session);
        // The lookup uses the incoming id, and only the stored record's system flag decides
        // whether the update is allowed.
        CustomAttribute old = caCache.get(attribute.getId());
        if (old == null) {
            throw new ServiceException(REPO.ERR_UDP_NOT_FOUND.getMessage(new Object[0]));
        }
        if (old.system()) {
            throw new ServiceException(REPO.ERR_CANNOT_UPDATE_SYSTEM_ATTRIBUTE.getMessage(new Object[0]));
        }
        caCache.update(attribute);
    }

    /**
     * Null identifiers are reported as "not a repository object", with 0, 0 as the ids in the
     * message.
     */
    private void checkObject(ObjectIdentifier object) throws ServiceException {
        if (object == null) {
            throw new ServiceException(REPO.ERR_NOT_A_REPOSITORY_OBJECT.getMessage(new Object[]{0, 0}));
        }
    }

    private void checkObject(ContentIdentifier container) throws ServiceException {
        if (container == null) {
            throw new ServiceException(REPO.ERR_NOT_A_REPOSITORY_OBJECT.getMessage(new Object[]{0, 0}));
        }
    }

    /**
     * A null or empty array is rejected, and so is any null element.
     */
    private void checkObject(ObjectIdentifier[] objects) throws ServiceException {
        if (objects == null || objects.length == 0) {
            throw new ServiceException(REPO.ERR_NOT_A_REPOSITORY_OBJECT.getMessage(new Object[]{0, 0}));
        }
        for (ObjectIdentifier i : objects) {
            checkObject(i);
        }
    }

    /**
     * A repository object is one whose model id equals ROOT's model id. Object ids are not checked
     * here.
     */
    private void checkRepositoryObject(ObjectIdentifier i) throws ServiceException {
        checkObject(i);
        if (i.getModelId() != ROOT.getModelId()) {
            throw new ServiceException(REPO.ERR_NOT_A_REPOSITORY_OBJECT.getMessage(new Object[]{i.getModelId(), i.getObjectId()}));
        }
    }

    private void checkReadObject(SessionHandle session, ObjectIdentifier object) throws ServiceException, AuthorizationException, AuthenticationException {
        checkObject(object);
        if (!services.getAuthorization().canViewObject(session, object)) {
            throw new AuthorizationException(REPO.ERR_CANNOT_READ.getMessage(new Object[0]));
        }
    }

    private void checkReadObjects(SessionHandle session, ObjectIdentifier... objects) throws ServiceException, AuthorizationException, AuthenticationException {
        checkObject(objects);
        if (!services.getAuthorization().canViewObjects(session, objects)) {
            throw new AuthorizationException(REPO.ERR_CANNOT_READ.getMessage(new Object[0]));
        }
    }

    private void checkWriteObject(SessionHandle session, ObjectIdentifier object) throws ServiceException, AuthorizationException, AuthenticationException {
        checkObject(object);
        // An object outside the root model with a negative object id is rejected before
        // authorization is consulted. Repository objects pass this test whatever their object id.
        if (object.getModelId() != ROOT.getModelId() && object.getObjectId() < 0) {
            throw new ServiceException(REPO.ERR_NOT_A_REPOSITORY_OBJECT.getMessage(new Object[]{object.getModelId(), object.getObjectId()}));
        }

        if (!services.getAuthorization().canUpdateObject(session, object)) {
            throw new AuthorizationException(REPO.ERR_CANNOT_WRITE.getMessage(new Object[0]));
        }
    }

    private void checkAdminObject(SessionHandle session, ObjectIdentifier object) throws ServiceException, AuthorizationException, AuthenticationException {
        checkObject(object);
        if (!services.getAuthorization().canManageObject(session, object)) {
            throw new AuthorizationException(REPO.ERR_CANNOT_ADMINISTER.getMessage(new Object[0]));
        }
    }

    private void checkApplicationAdminSesion(SessionHandle session) throws AuthorizationException, AuthenticationException {
        if (!services.getAuthorization().isApplicationAdmin(session)) {
            throw new AuthorizationException(REPO.ERR_CANNOT_ADMINISTER.getMessage(new Object[0]));
        }
    }

    private void checkSecurityAdminSesion(SessionHandle session) throws AuthorizationException, AuthenticationException {
        if (!services.getAuthorization().isSecurityAdmin(session)) {
            throw new AuthorizationException(REPO.ERR_CANNOT_ADMINISTER.getMessage(new Object[0]));
        }
    }

    /**
     * Read-only means archived. A container without a cached model reports false.
     */
    @Override
    public boolean isVersionReadOnly(SessionHandle session, ObjectIdentifier container) throws ServiceException, AuthenticationException, AuthorizationException {
        checkRepositoryObject(container);
        checkReadObject(session, container);
        ModelInfo model = modelCache.getModel(container);
        return model != null ? model.isArchived() : false;
    }

    @Override
    public boolean isEditableVersion(SessionHandle session, ObjectIdentifier container) throws ServiceException, AuthenticationException, AuthorizationException {
        checkRepositoryObject(container);
        checkReadObject(session, container);
        ModelInfo model = modelCache.getModel(container);
        // Editable requires three things: an editable model, not archived, and update permission
        // for this session.
        return (model != null ? (model._isEditableModel() && !model.isArchived() && services.getAuthorization().canUpdateObject(session, container)) : false);
    }

    @Override
    public void setStewards(SessionHandle session, ObjectIdentifier object, ObjectIdentifier[] stewards) throws AuthenticationException, AuthorizationException,
            ServiceException {
        checkRepositoryObject(object);
        checkAdminObject(session, object);
        ((AuthorizationInternal) services.getAuthorization()).setStewards(session, object, stewards);
    }

    @Override
    public boolean isLightweightContent(SessionHandle session, ObjectIdentifier versionId) throws AuthenticationException, AuthorizationException,
            ServiceException {
        checkRepositoryObject(versionId);
        checkReadObject(session, versionId);
        Attribute a = getMirAttribute(session, versionId, 464);
        // A missing attribute 464 counts as false.
        return (a != null ? a.toBoolean() : false);
    }

    @Override
    public void setVersionReadOnly(SessionHandle session, final ObjectIdentifier versionId, final boolean readOnly) throws AuthenticationException, AuthorizationException,
            ServiceException {
        checkRepositoryObject(versionId);
        checkAdminObject(session, versionId);
        
        // A version without a cached model is left unchanged and no error is raised.
        ModelInfo model = modelCache.getModel(versionId);
        if (model == null) {
            return;
        }
        
        // Archived versions whose model type is 106 or 303 can never be made writable again.
        if (!readOnly && model.isArchived() && (model.getType() == 106 || model.getType() == 303)) {
            throw new ServiceException(REPO.ERR_CANNOT_MAKE_NON_READONLY.getMessage(new Object[0]));
        }
        
        // Persistence happens only when the requested state differs from the current one.
        // Attribute 448 is written first and the cached flag second, so a failing write leaves the
        // cache as it was.
        if (readOnly ^ model.isArchived()) {
            setInternal(session, versionId, new Attribute(new AttributeType(448), String.valueOf(readOnly)));
            model.setArchived(readOnly);
        }
    }

    @Override
    public ObjectIdentifier copyVersion(SessionHandle session, final ObjectIdentifier containerId, String name, AttributeValue[] userAttributes) throws AuthenticationException,
            AuthorizationException, ServiceException {
        Entity parent = getParentMirEntity(session, containerId);
        short parentType = (short) parent.getEntityType().getId();
        // The parent must be an instance of type 159, and type 311 is excluded explicitly.
        if (parentType == 311 || !MIR_Object.isInstanceOf(parentType, (short) 159)) {
            throw new ServiceException(REPO.ERR_INVALID_ELEMENT_TYPE.getMessage(new Object[]{MIRElementType.getName(parentType)}));
        }
        
        AttributeValue[] ownerAttributes = singleGet(session, containerId, null).getAttributes();

        // Keyed by attribute type, so a user-supplied value always wins over the source version's
        // value of the same type.
        HashMap<Short, AttributeValue> attributes = new HashMap<>();

        if (userAttributes != null) {
            for (AttributeValue a : userAttributes) {
                attributes.put(a.getType(), a);
            }
        }

        for (AttributeValue a : ownerAttributes) {
            // Attribute 174 is never carried over from the source version.
            if (!attributes.containsKey(a.getType()) && a.getType() != 174) {
                attributes.put(a.getType(), a);
            }
        }

        // Attribute 448 is the same one setVersionReadOnly writes, so the copy starts not
        // read-only. setValue mutates the object held in the map, which may be the caller's own
        // AttributeValue.
        attributes.get((short) 448).setValue(Boolean.toString(false));

        ObjectIdentifier versionId = createVersion(session, parent.getId(), name, attributes.values().toArray(new AttributeValue[attributes.size()]));
        // copy content
        copyContent(session, containerId, versionId);

        return versionId;
    }

    @Override
    public void revertVersion(SessionHandle session, final ObjectIdentifier versionId) throws AuthenticationException, AuthorizationException, ServiceException {
        checkRepositoryObject(versionId);
        checkAdminObject(session, versionId);
        
        // Only an editable model can be reverted.
        ContextModelInfo model = modelCache.getModel(versionId);
        if (model == null || !model._isEditableModel()) {
            throw new ServiceException(REPO.ERR_REVERT_NON_EDITABLE_MODEL.getMessage(new Object[0]));
        }
        final ObjectIdentifier editableId = getEditableVersion(session, model.getRepoContentId());
        
        Transaction<Void> t = new Transaction<Void>() {
            @Override
            protected Void run(MIRConnection con) throws AuthenticationException, AuthorizationException, LicenseException, ServiceException, SQLException {
                // The editable version's model is deleted before the copy, so the content lands in
                // an emptied container. Both statements share one transaction.
                executeStatement(new DeleteModel(editableId.getObjectId(), false));
                executeStatement(new CopyContent(versionId, editableId));
                return null;
            }
        };
        ds.executeTransaction(t);
        // The modification time is updated only after the transaction has completed.
        updateLastModificationTime(session, editableId);
    }

    @Override
    public String getSingleConfigurationName() {
        return REPO.SINGLE_CONFIGURATION_NAME.getText();
    }

	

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
					
					if(model.getRepoContentId() != null && model.getRepoContentId().equals(model.getRootContentId())){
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
		unlinkEntities(handle, model, new DbRelationship[]{new DbRelationship(new DbType(null, Integer.valueOf(2)), 0, null)}, getRootModelId(handle, subModel));
		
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
		// no context: no model filter
		if (identifier == null)
			return null;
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
  public Comment addComment (final SessionHandle sessionId, final ObjectIdentifier objectId, final String text, final int authorId) throws AuthenticationException, AuthorizationException, ServiceException {
    checkReadObject(sessionId, objectId);

    Transaction<Comment> transaction = new Transaction<Comment>() {
      @Override
      protected Comment run (MIRConnection connection) throws SQLException, AuthenticationException, AuthorizationException, ServiceException {
        int curAuthorId = authorId;
        // A nonzero authorId names the comment's author, but it is kept only when the caller can
        // manage objectId. Otherwise, and always when it is 0, the comment is attributed to
        // the session user.
        if (curAuthorId != 0) {
          if (! services.getAuthorization().canManageObject(sessionId, objectId)) {
            curAuthorId = sessionId.getUserId();
          }
        } else {
          curAuthorId = sessionId.getUserId();
        }

        // The author is stored as an identifier in the ROOT model. A null result means nothing was
        // added, so the object is neither tagged nor reindexed, and null is returned.
        Comment c = commentCache.add(text, new ObjectIdentifier(Repository.ROOT.getModelId(), curAuthorId));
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
      return lEntities.toArray(new Entity[lEntities.size()]);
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
      return lEntities.toArray(new Entity[lEntities.size()]);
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
    if (isVisibleUserTag(handle, worksheetCache.get(handle.getUserId(), worksheetId, true))) {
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
   * @param name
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
    final String name)
    throws AuthenticationException, AuthorizationException, LicenseException, IllegalNameException, ServiceException
  {
    // Check for proper license:
    this.services.getLicense().checkLicensedFeature(sessionId, FeatureCode.SEMANTIC_TYPES.getId());
    // Only system administrators can manage semantic types:
    this.checkApplicationAdminSesion(sessionId);

    final SemanticType t = this.semanticTypeCache.get(name);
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
          ((ConnectionInternal) RepositoryImpl.this.services.getConnection()).removeFromLineageCache(sessionId, oid, null, null, (byte) 1);
          // Delete semantic type:
          RepositoryImpl.this.semanticTypeCache.delete(t.getId());
          // Add to audit trail:
          RepositoryImpl.this.services.getAudit().removeTag(sessionId, t.getId(), t.getType(), null, name);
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
      ((ConnectionInternal) this.services.getConnection()).removeFromLineageCache(sessionId, oid, null, oid, (byte) 1);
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
            ((ConnectionInternal) this.services.getConnection()).addToLineageCache(sessionId, oid, term, oid, (byte) 1);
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
          ((ConnectionInternal) RepositoryImpl.this.services.getConnection()).addToLineageCache(sessionId, oid, oid, objectId, (byte) 1);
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
          ((ConnectionInternal) RepositoryImpl.this.services.getConnection()).removeFromLineageCache(sessionId, oid, oid, objectId, (byte) 1);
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
          ((ConnectionInternal) RepositoryImpl.this.services.getConnection()).removeFromLineageCache(sessionId, oid, oid, objectId, (byte) 1);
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
        || ((AuthorizationInternal) this.services.getAuthorization()).isUserGroupSession(sessionId, ((ShareableTag) tag).getSharedWithGranteeIds());
    }
    else
    {
      return tag != null && tag.getUserId().getObjectId() == sessionId.getUserId();
    }
  }

	/**
	 * Drops, in place on the given tag, every shared-with grantee that the caller's session cannot
	 * resolve, so callers only see grantees they are allowed to see. The tag instance passed in is
	 * the one returned, so the removal is visible to whoever holds it.
	 */
	private <T extends ShareableTag> T buildTag(SessionHandle sessionId, T tag) throws AuthenticationException, AuthorizationException {
		Iterator<ObjectIdentifier> i = tag.getSharedWithGranteeIds().iterator();
		while (i.hasNext()) {
			if (services.getAuthorization().getGrantee(sessionId, i.next()) == null) {
				i.remove();
			}
		}
		return tag;
	}

	/**
	 * Collection methods
	 */

	@Override
	public Collection<UserCollection> listCollections(SessionHandle sessionId) throws AuthenticationException, AuthorizationException, ServiceException {
		return listCollections(sessionId, false);
	}

	@Override
	public Collection<UserCollection> listFavoriteCollections(SessionHandle sessionId) throws AuthenticationException, AuthorizationException, ServiceException {
		return listCollections(sessionId, true);
	}

	/**
	 * Shared by the plain and favorite listings. The flag picks both the tag type queried and the
	 * variant asked of the cache.
	 */
	private Collection<UserCollection> listCollections(SessionHandle sessionId, boolean favorite) throws AuthenticationException, AuthorizationException, ServiceException {
		ArrayList<UserCollection> tags = new ArrayList<UserCollection>();
		// -12: favorite collection tag type, -10: collection tag type
		ListUserTagIds l = new ListUserTagIds(favorite ? -12 : -10, sessionId.getUserId());
		ds.executeStatement(l);
		for (Integer tId : l.getResults()) {
			UserCollection tag = collectionCache.get(sessionId.getUserId(), tId, favorite);
			if (isVisibleUserTag(sessionId, tag)) {
				tags.add(buildTag(sessionId, tag));
			}
		}
		return tags;
	}

	@Override
	public Collection<UserCollection> listPublicCollections(SessionHandle sessionId, ObjectIdentifier grantee, String query) throws AuthenticationException, AuthorizationException, ServiceException {
		ArrayList<UserCollection> tags = new ArrayList<UserCollection>();
		// A null grantee is passed to the cache as id 0.
		for (UserCollection tag : collectionCache.list(grantee != null ? grantee.getObjectId() : 0, query, true)) {
			if (isVisibleUserTag(sessionId, tag)) {
				tags.add(buildTag(sessionId, tag));
			}
		}
		return tags;
	}

	@Override
	public UserCollection getCollection(SessionHandle sessionId, int id) throws AuthenticationException, AuthorizationException, ServiceException {
		UserCollection tag = collectionCache.get(sessionId.getUserId(), id, true);
		if (isVisibleUserTag(sessionId, tag)) {
			return buildTag(sessionId, tag);
		} else {
			return null;
		}
	}
	
	@Override
	public Collection<UserCollection> getCollections(SessionHandle sessionId, ObjectIdentifier obj) throws AuthenticationException, AuthorizationException, ServiceException {
		checkReadObject(sessionId, obj);
		ArrayList<UserCollection> tags = new ArrayList<UserCollection>();
		ListObjectTagIds l = new ListObjectTagIds(obj, new int[] { -10 });
		ds.executeStatement(l);
		for (Integer tId : l.getResults()) {
			UserCollection tag = collectionCache.get(sessionId.getUserId(), tId, false);
			if (isVisibleUserTag(sessionId, tag)) {
				tags.add(buildTag(sessionId, tag));
			}
		}
		return tags;
	}

	@Override
	public UserCollection addCollection(SessionHandle sessionId, String name, String label, Collection<ObjectIdentifier> ids, UserCollection.RefreshSettings rs) throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException {
		// Only the name is set on the probe, so the cache lookup checks for a name clash within
		// this user's collections.
		UserCollection search = new UserCollection(0);
		search.setName(name);
		UserCollection result = collectionCache.get(sessionId.getUserId(), search);
		if (result != null) {
			throw new IllegalNameException(SVRUTL.ERR_NAME_ALREADY_EXISTS.getMessage());
		}
		// The owner is expressed as an identifier in the root model whose object id is the user
		// id.
		UserCollection tag = collectionCache.addCollection(name, label, ids, rs, new ObjectIdentifier(Repository.ROOT.getModelId(), sessionId.getUserId()));
		services.getAudit().addTag(sessionId, tag.getId(), tag.getType(), null, name);
		return tag;
	}

	@Override
	public void updateCollection(SessionHandle sessionId, UserCollection tag) throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException {
		updateCollection(sessionId, tag, true);
	}
	
	/**
	 * The audit flag is false when called from clear, add and remove, so those only bump the
	 * modification time without a separate edit audit entry.
	 */
	private void updateCollection(final SessionHandle sessionId, UserCollection tag, final boolean audit) throws AuthenticationException, AuthorizationException, IllegalNameException, ServiceException {
		// A name match is only a conflict when it belongs to a different collection. Renaming a
		// collection to its own name passes.
		UserCollection search = collectionCache.get(sessionId.getUserId(), tag);
		if ((search != null) && (search.getId() != tag.getId())) {
			throw new IllegalNameException(SVRUTL.ERR_NAME_ALREADY_EXISTS.getMessage());
		}
		
		// Edits are applied to the cached instance, not to the argument. If the id is unknown, the
		// call silently does nothing.
		final UserCollection finalTag = collectionCache.get(sessionId.getUserId(), tag.getId(), false);
		if (finalTag != null) {
			// Only the text is copied from the argument. Any other field changed on it is ignored
			// here.
			finalTag.setText(tag.getText());
			Transaction<Void> t = new Transaction<Void>() {
				@Override
				protected Void run(MIRConnection conn) throws SQLException, AuthenticationException, AuthorizationException, ServiceException {
					// The timestamp is set inside the transaction so the stored row and the cached
					// instance carry the same value.
					finalTag.setModificationTime(System.currentTimeMillis());
					ds.executeStatement(new UpdateUserTag(finalTag.getId(), finalTag.getType(), finalTag.getModificationTime(), finalTag.getText()));
					collectionCache.update(finalTag);
					if (audit) {
						services.getAudit().editTag(sessionId, finalTag.getId(), finalTag.getType(), null, finalTag.getName());
					}
					return null;
				}
			};
			ds.executeTransaction(t);
		}
	}

	@Override
	public void deleteCollection(final SessionHandle sessionId, final int id) throws AuthenticationException, AuthorizationException, ServiceException {
		final UserCollection collection = collectionCache.get(sessionId.getUserId(), id, false);
		if (collection != null) {
			Transaction<Void> t = new Transaction<Void>() {
				@Override
				protected Void run(MIRConnection conn) throws AuthenticationException, AuthorizationException, LicenseException, ServiceException, MIRException, SQLException {
					// Order inside one transaction: remove model and content tagging, then the
					// favorite rows for this id, then the collection row, and only then evict from
					// the cache and audit.
					ds.executeStatement(new UntagModelObject(collection, null));
					ds.executeStatement(new UntagContentObject(collection, 0, null));
					// The favorite tag is built with user id 0, unlike addFavoriteCollection,
					// which uses the caller's id.
					ds.executeStatement(new DeleteUserTag(FavoriteUserTag.buildCollection(id, 0)));
					ds.executeStatement(new DeleteUserTag(collection));
					collectionCache.delete(collection);
					services.getAudit().removeTag(sessionId, collection.getId(), collection.getType(), null, collection.getName());
					return null;
				}
			};
			ds.executeTransaction(t);
		}
	}

	@Override
	public void addFavoriteCollection(SessionHandle sessionId, int id) throws AuthenticationException, AuthorizationException, ServiceException {
		if (isVisibleUserTag(sessionId, collectionCache.get(sessionId.getUserId(), id, true))) {
			ds.executeStatement(new CreateUserTag(FavoriteUserTag.buildCollection(id, sessionId.getUserId())));
		}
	}

	@Override
	public void removeFavoriteCollection(SessionHandle sessionId, int id) throws AuthenticationException, AuthorizationException, ServiceException {
		ds.executeStatement(new DeleteUserTag(FavoriteUserTag.buildCollection(id, sessionId.getUserId())));
	}

	@Override
	public Collection<ContentIdentifier> listCollection(SessionHandle sessionId, int id) throws AuthenticationException, AuthorizationException, ServiceException {
		if (isVisibleUserTag(sessionId, collectionCache.get(sessionId.getUserId(), id, true))) {
			ListTaggedContentObjects l = new ListTaggedContentObjects(id, -10);
			ds.executeStatement(l);
			return l.getResults();
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public Collection<ObjectIdentifier> listCollection(SessionHandle sessionId, ObjectIdentifier context, int id) throws AuthenticationException, AuthorizationException, ServiceException {
		if (isVisibleUserTag(sessionId, collectionCache.get(sessionId.getUserId(), id, true))) {
			ListTaggedContextObjects l = new ListTaggedContextObjects(id, -10, getContextModels(context, true));
			ds.executeStatement(l);
			return l.getResults();
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public void clearCollection(final SessionHandle sessionId, final int id) throws AuthenticationException, AuthorizationException, ServiceException {
		final UserCollection collection = collectionCache.get(sessionId.getUserId(), id, false);
		if (collection != null) {
			Transaction<Void> t = new Transaction<Void>() {
				@Override
				protected Void run(MIRConnection conn) throws AuthenticationException, AuthorizationException, LicenseException, ServiceException, MIRException, SQLException {
					ds.executeStatement(new UntagModelObject(collection, null));
					ds.executeStatement(new UntagContentObject(collection, 0, null));
					updateCollection(sessionId, collection, false);
					return null;
				}
			};
			ds.executeTransaction(t);
		}
	}

	@Override
	public void addToCollection(SessionHandle sessionId, int id, ObjectIdentifier... objs) throws AuthenticationException, AuthorizationException, ServiceException {
		// All objects are checked before any tagging, so one unreadable object aborts the call
		// with nothing changed.
		checkReadObjects(sessionId, objs);
		UserCollection collection = collectionCache.get(sessionId.getUserId(), id, false);
		if (collection != null) {
			for (ObjectIdentifier o : objs) {
				// APPROVED makes tagObject both insert and update the tag rows.
				tagObject(sessionId, collection, o, TagStatus.APPROVED);
			}
			// Refreshes the modification time once for the whole batch, without an edit audit
			// entry.
			updateCollection(sessionId, collection, false);
		}
	}

	@Override
	public void removeFromCollection(SessionHandle sessionId, int id, ObjectIdentifier... objs) throws AuthenticationException, AuthorizationException, ServiceException {
		checkReadObjects(sessionId, objs);
		UserCollection collection = collectionCache.get(sessionId.getUserId(), id, false);
		if (collection != null) {
			for (ObjectIdentifier o : objs) {
				untagObject(sessionId, collection, o);
			}
			updateCollection(sessionId, collection, false);
		}
	}

	/**
	 * Tag methods
	 */

	@Override
	public Collection<ContentTag> listContentTags(SessionHandle sessionId, ObjectIdentifier content) throws AuthenticationException, AuthorizationException, ServiceException {
		checkReadObject(sessionId, content);
		ListContentTags l = new ListContentTags(content, null);
		ds.executeStatement(l);
		return l.getResults();
	}

	@Override
	public void tagObject(SessionHandle sessionId, Tag tag, ObjectIdentifier object, TagStatus status) throws AuthenticationException, AuthorizationException, DuplicateLabelException, ServiceException {
		// Objects of the root model are looked up through Repository.ROOT itself. Nothing is
		// written when the context model is not saved, and no error is raised.
		ContextModelInfo contextModel = modelCache.getModel(object.getModelId() == Repository.ROOT.getModelId() ? Repository.ROOT : object);
		if (contextModel.isSaved()) {
			// REJECTED skips the insert and only updates an existing row. PROPOSED only inserts.
			// APPROVED does both, so an existing row also gets its status set.
			if (status != TagStatus.REJECTED) {
				ds.executeStatement(new TagModelObject(tag, object, status));
			}
			if (status != TagStatus.PROPOSED) {
				ds.executeStatement(new UpdateTagModelObject(tag, object, status));
			}
			// Root-model objects have no content hash, so they are tagged at model level only.
			if (object.getModelId() != Repository.ROOT.getModelId()) {
				HashId hash = getObjectHash(sessionId, object);
				if (status != TagStatus.REJECTED) {
					ds.executeStatement(new TagContentObject(tag, contextModel.getRepoContentId().getObjectId(), hash, status));
				}
				if (status != TagStatus.PROPOSED) {
					ds.executeStatement(new UpdateTagContentObject(tag, contextModel.getRepoContentId().getObjectId(), hash, status));
				}
			}
			// only global tags (types -3 and -6) are audited
			if ((status == TagStatus.APPROVED) && ((tag.getType() == -3) || (tag.getType() == -6))) {
				// The cast relies on tags of types -3 and -6 always being GlobalTag instances.
				services.getAudit().addTag(sessionId, tag.getId(), tag.getType(), object, ((GlobalTag) tag).getName());
			}
		}
	}

	@Override
	public void untagObject(SessionHandle sessionId, Tag tag, ObjectIdentifier object) throws AuthenticationException, AuthorizationException, DuplicateLabelException, ServiceException {
		ContextModelInfo contextModel = modelCache.getModel(object.getModelId() == Repository.ROOT.getModelId() ? Repository.ROOT : object);
		if (contextModel.isSaved()) {
			ds.executeStatement(new UntagModelObject(tag, object));
			if (object.getModelId() != Repository.ROOT.getModelId()) {
				HashId hash = getObjectHash(sessionId, object);
				ds.executeStatement(new UntagContentObject(tag, contextModel.getRepoContentId().getObjectId(), hash));
			}
			// Unlike tagObject, removal of a global tag is audited whatever its status was.
			if ((tag.getType() == -3) || (tag.getType() == -6)) {
				services.getAudit().removeTag(sessionId, tag.getId(), tag.getType(), object, ((GlobalTag) tag).getName());
			}
		}
	}

	/**
	 * Object methods
	 */

	
	@Override
	public ObjectIdentifier getObjectByHash(SessionHandle sessionId, ObjectIdentifier context, ContentIdentifier ci) throws AuthenticationException, AuthorizationException, ServiceException {
		checkReadObject(sessionId, context);
		checkReadObject(sessionId, ci.getContentId());
		// Null when the content is not present in the given context. The hash lookup is then
		// skipped.
		ObjectIdentifier contextVersion = getVersionInContext(sessionId, context, ci.getContentId());
		if (contextVersion != null) {
			return getObjectByHash(sessionId, contextVersion, ci.getHashId());
		} else {
			return null;
		}
	}
	
	@Override
	public Map<ObjectIdentifier, ContentIdentifier> getObjectsHash(SessionHandle sessionId, ObjectIdentifier... objectIds) throws AuthenticationException, AuthorizationException, ServiceException {
		// Keyed by content id, so duplicate inputs collapse into one entry. A null or empty input
		// returns an empty map without any permission check.
		TreeMap<ObjectIdentifier, ContentIdentifier> result = new TreeMap<ObjectIdentifier, ContentIdentifier>();
		if ((objectIds != null) && (objectIds.length > 0)) {
			checkReadObjects(sessionId, objectIds);
			GetObjectsHash l = new GetObjectsHash(objectIds);
			ds.executeStatement(l);
			for (ContentIdentifier ci : l.getResults()) {
				ObjectIdentifier contentId = ci.getContentId();
				// The returned identifier swaps the content id for the repository content id of
				// its model, keeping the hash.
				ObjectIdentifier repoId = modelCache.getModel(contentId).getRepoContentId();
				result.put(contentId, new ContentIdentifier(repoId, ci.getHashId()));
			}
		}
		return result;
	}
	
	@Override
	public ObjectIdentifier getObjectByHash(SessionHandle sessionId, ObjectIdentifier context, HashId hash) throws AuthenticationException, AuthorizationException, ServiceException {
		GetObjectByHash l = new GetObjectByHash(getRootModelId(sessionId, context), hash);
		ds.executeStatement(l);
		return l.getResult();
	}

	@Override
	public Entity getEntityByHash(SessionHandle sessionId, ObjectIdentifier context, HashId hash) throws AuthenticationException, AuthorizationException, ServiceException {
		GetEntityByHash l = new GetEntityByHash(getRootModelId(sessionId, context), hash);
		ds.executeStatement(l);
		return l.getResult();
	}

	@Override
	public HashId getObjectHash(SessionHandle sessionId, ObjectIdentifier objectId) throws AuthenticationException, AuthorizationException, ServiceException {
		HashId hash = null;
		ModelInfo contextModel = modelCache.getModel(objectId.getModelId() == Repository.ROOT.getModelId() ? Repository.ROOT : objectId);
		// Editable models hash the object id directly. That hash is computed on every call and
		// never stored.
		if (contextModel._isEditableModel()) {
			hash = new HashId(HashId.HashType.OBJECT_ID, HashUtil.hash(objectId.getObjectId()));
		} else {
			// Other models prefer the native id hash and fall back to the technical path hash. The
			// result is null when neither can be derived.
			hash = getObjectHash(sessionId, objectId, HashId.HashType.NATIVE_ID);
			if (hash == null) {
				hash = getObjectHash(sessionId, objectId, HashId.HashType.TECHNICAL_PATH);
			}
		}
		return hash;
	}

	private HashId getObjectHash(SessionHandle sessionId, ObjectIdentifier objectId, HashId.HashType hashType) throws AuthenticationException, AuthorizationException, ServiceException {
		GetObjectHash l = new GetObjectHash(objectId, hashType);
		ds.executeStatement(l);
		HashId hash = l.getResult();
		// A stored hash wins. On a miss the hash is computed and persisted, so later calls hit the
		// stored value.
		if (hash == null) {
			hash = computeObjectHash(sessionId, objectId, hashType);
		}
		return hash;
	}

	private HashId computeObjectHash(SessionHandle sessionId, ObjectIdentifier objectId, HashId.HashType hashType) throws AuthenticationException, AuthorizationException, ServiceException {
		HashId hashNew = null;
		Entity[] entityPath;
		if (hashType == HashId.HashType.NATIVE_ID) {
			// system attribute 4 holds the native id
			Attribute nativeId = getSystemAttribute(sessionId, objectId, 4);
			// A missing or empty native id yields null and stores nothing.
			if ((nativeId != null) && !nativeId.getValue().isEmpty()) {
				hashNew = new HashId(HashId.HashType.NATIVE_ID, HashUtil.hash(nativeId.getValue()));
				ds.executeStatement(new AddObjectIdHash(objectId, hashNew));
			}
		} else {
			entityPath = getTechnicalEntityPath(sessionId, objectId);
			// The technical path hash is stored whenever the path is non-empty, but it is returned
			// only when TECHNICAL_PATH was asked for.
			if (entityPath.length > 0) {
				HashId hashNewTP = new HashId(HashId.HashType.TECHNICAL_PATH, HashUtil.hash(PathUtil.serializeEntityPathToString(entityPath, true)));
				ds.executeStatement(new AddObjectIdHash(objectId, hashNewTP));
				if (hashType == HashId.HashType.TECHNICAL_PATH) {
					hashNew = hashNewTP;
				}
			} else {
				// The business path is tried only when the technical path is empty. Its hash is
				// stored, but it is returned only when BUSINESS_PATH was asked for. A
				// TECHNICAL_PATH request that ends here therefore returns null after storing a
				// business path hash.
				entityPath = getBusinessEntityPath(sessionId, objectId, objectId, true);
				if (entityPath.length > 0) {
					HashId hashNewBP = new HashId(HashId.HashType.BUSINESS_PATH, HashUtil.hash(PathUtil.serializeEntityPathToString(entityPath, true)));
					ds.executeStatement(new AddObjectIdHash(objectId, hashNewBP));
					if (hashType == HashId.HashType.BUSINESS_PATH) {
						hashNew = hashNewBP;
					}
				}
			}
		}
		return hashNew;
		}
	
	@Override
	public ObjectIdentifier getObjectByNativeId(SessionHandle sessionId, ObjectIdentifier context, String nativeId) throws AuthenticationException, AuthorizationException, ServiceException {
		checkReadObject(sessionId, context);
		ObjectIdentifier foundId = getObjectByHash(sessionId, context, new HashId(HashId.HashType.NATIVE_ID, HashUtil.hash(nativeId)));
		// The hash lookup misses for objects whose native id hash was never stored. The direct
		// native id query covers those.
		if (foundId == null) {
			GetObjectByNativeId l = new GetObjectByNativeId(getRootModelId(sessionId, context), nativeId);
			ds.executeStatement(l);
			foundId = l.getResult();
			// Storing the hash after a direct hit lets the next lookup succeed on the hash path.
			// Editable models are skipped because their hashes are built from object ids.
			if ((foundId != null) && (!getModelInfo(sessionId, foundId)._isEditableModel())) {
				computeObjectHash(sessionId, foundId, HashId.HashType.NATIVE_ID);
			}
		}
		return foundId;
	}
  
  /**
   * Property type codes returned: 0 = boolean, 3 = numeric, 4 = date, 5 = other.
   *
   * @see MIRRepository#getPropertyType(SessionHandle, ObjectIdentifier, EntityType, AttributeType)
   */
  @Override
  public byte getPropertyType(SessionHandle theSession, ObjectIdentifier theModelId, EntityType theEntityType, AttributeType theAttributeType) throws AuthenticationException, AuthorizationException, ServiceException
    {
    // Branch order matters: only system type 3 with a non-null model reaches the data type lookup.
    // Other non-custom types, apart from -1003, are answered by the profiles.
    if (theAttributeType.getSystemType() == 14)
      {
      // Custom attribute: derive the property type from its data type
      CustomAttribute aCA = this.caCache.get(theAttributeType.getId());
      
      if (aCA != null)
        {
        // Only these data types are mapped. Any other type, or an id missing from the cache, falls
        // through to 5.
        if (aCA.getDataType() == CustomAttribute.DataType.DATE || aCA.getDataType() == CustomAttribute.DataType.DATETIME)
          return 4;
        else if (aCA.getDataType() == CustomAttribute.DataType.INTEGER)
          return 3;
        }
      }
    else if (theAttributeType.getSystemType() == -1003)
      return 4;
    else if (theAttributeType.getSystemType() != 3)
      return RepositoryProfiles.getPropertyType(theEntityType.getId(), theAttributeType.getId());

    // Physical elements: derive the property type from the element's data type
    else if (theModelId != null)
      {
      // Look up the data type of the physical element
      Attribute aAttribute = getSystemAttribute(theSession, new ObjectIdentifier(theModelId.getModelId(), theAttributeType.getId()), 24);
      // Falls back to the technical attribute when no system attribute is present.
      if (aAttribute == null)
        aAttribute = getTechnicalAttribute(theSession, new ObjectIdentifier(theModelId.getModelId(), theAttributeType.getId()), 102000031);
      
      if (aAttribute != null)
        {
        // The boolean type name is tested first, before the numeric and date checks.
        if ("SQL_BOOLEAN".equals(aAttribute.getValue()))
          return 0;
        else if (MIRBaseTypeList.isMIRNumeric(aAttribute.getValue()))
          return 3;
        else if (MIRBaseTypeList.isMIRDate(aAttribute.getValue()))
          return 4;
        }
      }
    
    // The default result. It covers unknown custom attributes, a null model id, a missing data
    // type, and types that are not boolean, numeric or date.
    return 5;
    }
  
  /**
   * @see MIRRepository#getBusinessEntities(SessionHandle, ObjectIdentifier[], AttributeType[])
   */
  @Override
  public Entity[] getBusinessEntities(SessionHandle theSession, ObjectIdentifier[] theEntityIds, AttributeType[] theAttributeTypes) throws AuthenticationException, AuthorizationException, ServiceException
    {
    // Read access to every requested id is checked before any query runs.
    checkReadObjects(theSession, theEntityIds);
    boolean aHideRestrictedData = false;

    // Sort out if Data Profiling and Data Sampling is being requested. If so, ensure that the Data Hide and Semantics Type attributes are fetched.
    if (theAttributeTypes != null)
      {
      // The set removes duplicates while keeping the caller's order. It lets DATA_HIDE and
      // SEMANTIC_TYPE be added without repeating them. Both must be loaded because isDataHide
      // reads them from every entity. The caller's array itself is left unchanged.
      LinkedHashSet<AttributeType> aAttributeTypes = new LinkedHashSet<AttributeType>(Arrays.asList(theAttributeTypes));
      
      if (aAttributeTypes.contains(AttributeSystemType.DATA_PROFILING) || aAttributeTypes.contains(AttributeSystemType.DATA_SAMPLING))
        {
        aHideRestrictedData = true;
        aAttributeTypes.add(AttributeSystemType.DATA_HIDE);
        aAttributeTypes.add(AttributeSystemType.SEMANTIC_TYPE);
        }
      // The expanded set replaces the array that is passed to the statement.
      theAttributeTypes = aAttributeTypes.toArray(new AttributeType[aAttributeTypes.size()]);
      }
    
    ListEntities aEntityList = new GetBusinessEntities(theEntityIds, theAttributeTypes);
    ds.executeStatement(aEntityList);
    
    // Check if any data need to be hidden because of restricted data.  Only do this if caller is not a data manager.
    Collection<Entity> aEntityCollection = aEntityList.getResults();
    // Masking runs only when profiling or sampling was requested. Callers who can manage an
    // entity's data always get it unmasked.
    if (aHideRestrictedData)
      for (Entity aEntity : aEntityCollection)
        if (!services.getAuthorization().canManageObjectData(theSession, aEntity.getId()))
          {
          // Data profiling is cleared only on the entity's own flag, while data sampling also
          // reacts to hidden columns below.
          boolean aIsDataHidden = isDataHide(theSession, aEntity);
          
          Attribute aDataProfilingAttr = aEntity.getAttribute(AttributeSystemType.DATA_PROFILING);
          
          // Hide Data Profiling if needed
          if (aIsDataHidden && aDataProfilingAttr != null)
            aDataProfilingAttr.setValue("");
          
          // Hide Data Sampling if needed
          Attribute aDataSamplingAttr = aEntity.getAttribute(AttributeSystemType.DATA_SAMPLING);
          // An empty sample has nothing to mask and is left as is.
          if (aDataSamplingAttr != null && !aDataSamplingAttr.getValue().isEmpty())
            {
            Map<String, Boolean> aHideMap = new HashMap<String, Boolean>();
            
            // Column flags are keyed by column name, so a repeated name keeps the last flag seen.
            // Any hidden column also forces the sample to be rebuilt.
            for (Entity aColumn : listDataPackagingRecursiveEntities(theSession, aEntity.getId(), new AttributeType [] { AttributeSystemType.DATA_HIDE, AttributeSystemType.SEMANTIC_TYPE }))
              {
              boolean aIsColumnHidden = isDataHide(theSession, aColumn);
              
              aHideMap.put(aColumn.getName(), aIsColumnHidden);
              aIsDataHidden |= aIsColumnHidden;
              }
            // The entity-level flag only decides whether the sample is rebuilt. Inside the rebuilt
            // sample, values are masked per column from aHideMap alone.
            if (aIsDataHidden)
              {
              // Starts empty, so the sample is cleared entirely when it cannot be parsed, is not
              // tabular, or no header matches a known column.
              String aContents = "";
              
              try
                {
                DataSampler aSampler = DataSampler.deserialize(aDataSamplingAttr.getValue());
                if (aSampler instanceof TabularDataSampler)
                  {
                  TabularDataSampler aTabularSampler = (TabularDataSampler)aSampler;
                  String [] aHeaders = aTabularSampler.getHeaders();
                  List<String []> aRecords = aTabularSampler.getRecords();
                  // A LinkedHashMap keeps the sample's own header order for the rebuilt sample.
                  // Headers that match no listed column are dropped from the result, not masked.
                  Map<String, Boolean> aFinalHideMap = new LinkedHashMap<String, Boolean>();
                  
                  for (String aHeader : aHeaders)
                    {
                    Boolean aIsColumnHidden = aHideMap.get(aHeader);
                    if (aIsColumnHidden != null)
                      aFinalHideMap.put(aHeader, aIsColumnHidden);
                    }
                  if (!aFinalHideMap.isEmpty())
                    {
                    // Example: sample headers [ID, NAME, SSN] with column flags {ID: false, SSN:
                    // true} give headers [ID, SSN], and the record [1, Bob, 123] becomes [1,
                    // ########]. The record count is copied from the source sample, and the date
                    // is reset to now.
                    TabularDataSampler aResultSampler = new TabularDataSampler(aRecords.size(), new Date(), aFinalHideMap.keySet().toArray(new String[aFinalHideMap.size()]));

                    for (String [] aRecord : aRecords)
                      {
                      // index advances only for kept columns, so each value lands at the position
                      // of its header in aFinalHideMap's key order.
                      String [] aFinalRecord = new String[aFinalHideMap.size()];
                      int index = 0;

                      // Math.min guards records shorter or longer than the header row; slots for
                      // missing trailing values stay null.
                      for (int i = 0; i < Math.min(aHeaders.length, aRecord.length); i++)
                        {
                        Boolean aIsColumnHidden = aHideMap.get(aHeaders[i]);
                        if (aIsColumnHidden != null)
                          aFinalRecord[index++] = aIsColumnHidden ? "########" : aRecord[i];
                        }
                      aResultSampler.addRecord(aFinalRecord);
                      }
                    aContents = aResultSampler.serialize();
                    }
                  }
                }
              catch (IOException | ParserConfigurationException | SAXException e)
                {
                }
              // Replaces the stored sample even when aContents is empty.
              aDataSamplingAttr.setValue(aContents);
              }
            }
          }
    return aEntityCollection.toArray(new Entity[aEntityCollection.size()]);
    }
    

  // True if the entity's data must be hidden (Restricted Data), false otherwise
  private boolean isDataHide(SessionHandle theSession, Entity theEntity) throws AuthenticationException, AuthorizationException, ServiceException
    {
    // Data is hidden if any of three conditions holds: the caller cannot view the object's data,
    // the entity has DATA_HIDE set, or one of its semantic types is personal.
    boolean isDataHide = !services.getAuthorization().canViewObjectData(theSession, theEntity.getId()) ||  // If the caller cannot view restricted data, then treat the entity as confidential
      theEntity.getBooleanValue(AttributeSystemType.DATA_HIDE);                             // If the entity is marked as confidential, then hide the data
    
    // Check for a personal semantic type
    for (String aIdSemantic : theEntity.getAttribute(AttributeSystemType.SEMANTIC_TYPE).getValue().split(","))
      {
      // Ids that are not integers are skipped. This includes the single empty token produced by
      // splitting an empty value.
      try
        {
        SemanticType aSemanticType = semanticTypeCache.get(Integer.parseInt(aIdSemantic));
        
        // Unknown semantic type ids return null and do not affect the result. Any one personal
        // type is enough to hide the data.
        if (aSemanticType != null)
          isDataHide |= aSemanticType.isPersonal();
        }
      catch (NumberFormatException e)
        {        
        }
      }
    return isDataHide;
    }
  
  /**
   * @see MIRRepository#getBusinessEntity(SessionHandle, ObjectIdentifier, AttributeType[])
   */
  @Override
  public Entity getBusinessEntity(SessionHandle theSession, ObjectIdentifier theEntityId, AttributeType[] theAttributeTypes) throws AuthenticationException, AuthorizationException, ServiceException
    {
    Entity [] aEntities = getBusinessEntities(theSession, new ObjectIdentifier[] { theEntityId }, theAttributeTypes);
    
    // Returns null unless exactly one entity came back.
    if (aEntities.length == 1)
      return aEntities[0];
    return null;
    }

  /**
   * @see MIRRepository#listBusinessEntities(SessionHandle, ObjectIdentifier, int[], AttributeType[])
   */
  @Override
  public Entity[] listBusinessEntities(SessionHandle theSession, ObjectIdentifier theEntityId, int [] theProfilesIds, AttributeType[] theAttributeTypes) throws AuthenticationException, AuthorizationException, ServiceException
    {
    checkReadObject(theSession, theEntityId);
    
    ListEntities aChildrenList = new ListBusinessEntities(theEntityId, theProfilesIds, theAttributeTypes);
    
    ds.executeStatement(aChildrenList);
    Collection<Entity> aChildrenCollection = aChildrenList.getResults();
    
    return aChildrenCollection.toArray(new Entity[aChildrenCollection.size()]);
    }

  /**
   * @see MIRRepository#getParentBusinessEntity(SessionHandle, ObjectIdentifier)
   */
  @Override
  public Entity getParentBusinessEntity(SessionHandle theSession, ObjectIdentifier theEntityId) throws AuthenticationException, AuthorizationException, ServiceException
    {
    checkReadObject(theSession, theEntityId);
    ListEntities aParentEntityList = new GetParentBusinessEntity(theEntityId);
    
    ds.executeStatement(aParentEntityList);
    
    return aParentEntityList.getResult();
    }
  
  /**
   * @see MITI.sdk.MIRRepository#getBusinessAttribute(SessionHandle, ObjectIdentifier, int)
   */
  @Override
  public Attribute getBusinessAttribute(SessionHandle theSession, ObjectIdentifier theSqlObjectId, int theAttributeType) throws AuthenticationException, AuthorizationException, ServiceException
    {
    List<Attribute> aResults = listBusinessAttributes(theSession, theSqlObjectId, new int[] { theAttributeType }, false);
    
    // Returns null unless exactly one attribute came back.
    if (aResults.size() == 1)
      return aResults.get(0);
    
    return null;
    }
  
  /**
   * @see MITI.sdk.MIRRepository#listBusinessAttributes(SessionHandle, ObjectIdentifier, boolean)
   */
  @Override
  public Collection<Attribute> listBusinessAttributes(SessionHandle theSession, ObjectIdentifier theSqlObjectId, boolean loadSource) throws AuthenticationException, AuthorizationException, ServiceException
    {
    return listBusinessAttributes(theSession, theSqlObjectId, null, loadSource);
    }
  
  private List<Attribute> listBusinessAttributes(SessionHandle theSession, ObjectIdentifier theSqlObjectId, int [] theAttributeTypes, boolean loadSource) throws AuthenticationException, AuthorizationException, ServiceException
    {
    checkReadObject(theSession, theSqlObjectId);
    ListAttributes aListBusinessAttributes = new ListBusinessAttributes(theSqlObjectId, theAttributeTypes, loadSource);

    ds.executeStatement(aListBusinessAttributes);
    return aListBusinessAttributes.getResults();
    }

  /**
   * @see MIRRepository#listBusinessRelationships(SessionHandle, ObjectIdentifier, AttributeType[])
   */
  @Override
  public Relationship[] listBusinessRelationships(SessionHandle theSession, ObjectIdentifier theElementId, AttributeType[] theAttributeTypes) throws AuthenticationException, AuthorizationException, ServiceException
    {
    checkReadObject(theSession, theElementId);
    ListRelationships aListBusinessRelationships = new ListBusinessRelationships(theElementId);
    
    ds.executeStatement(aListBusinessRelationships);
    
    return listBusinessRelationships(theSession, theElementId, aListBusinessRelationships.getResults(), theAttributeTypes);
    }

  /**
   * @see MITI.sdk.MIRRepository#listBusinessGroups(SessionHandle, ObjectIdentifier)
   */
  @Override
  public EntityType [] listBusinessGroups(SessionHandle theSession, ObjectIdentifier theElementId) throws AuthenticationException, AuthorizationException, ServiceException
    {
    checkReadObject(theSession, theElementId);
    ListGroups aListBusinessGroups = new ListBusinessGroups(theElementId);
    
    ds.executeStatement(aListBusinessGroups);
    
    return aListBusinessGroups.getResults();
    }
  
  /**
   * @see MITI.sdk.MIRRepository#listBusinessGroupRelationships(SessionHandle, ObjectIdentifier, EntityType, AttributeType[])
   */
  @Override
  public Relationship [] listBusinessGroupRelationships(SessionHandle theSession, ObjectIdentifier theElementId, EntityType theGroupType, AttributeType[] theAttributeTypes) throws AuthenticationException, AuthorizationException, ServiceException
    {
    return listBusinessGroupRelationships(theSession, theElementId, theGroupType, theAttributeTypes, true);
    }

  /**
   * @see MITI.sdk.MIRRepository#listBusinessGroupRelationships(SessionHandle, ObjectIdentifier, EntityType, AttributeType[], boolean)
   */
  @Override
  public Relationship [] listBusinessGroupRelationships(SessionHandle theSession, ObjectIdentifier theElementId, EntityType theGroupType, AttributeType[] theAttributeTypes, boolean theGroup) throws AuthenticationException, AuthorizationException, ServiceException
    {
    checkReadObject(theSession, theElementId);
    ListBusinessGroupRelationships aListBusinessGroupsRelationships = new ListBusinessGroupRelationships(theElementId, theGroupType, theGroup);
    
    ds.executeStatement(aListBusinessGroupsRelationships);
    
    return listBusinessRelationships(theSession, theElementId, aListBusinessGroupsRelationships.getResults(), theAttributeTypes);
    }
  
  /**
   * Attaches the requested attributes to each related entity. It fetches them through
   * getBusinessEntities, so restricted-data masking applies here too.
   */
  private Relationship[] listBusinessRelationships(SessionHandle theSession, ObjectIdentifier theElementId, Collection<Relationship> aRelationshipList, AttributeType[] theAttributeTypes) throws AuthenticationException, AuthorizationException, ServiceException
    {
    // An empty relationship list skips the entity fetch and yields an empty array.
    if (!aRelationshipList.isEmpty())
      {
      // The TreeMap collapses repeated entity ids, so each related entity is fetched only once.
      Map<ObjectIdentifier, Entity> aEntityByIdMap = new TreeMap<ObjectIdentifier, Entity>();
      
      for (Relationship aRelationship : aRelationshipList)
        aEntityByIdMap.put(aRelationship.getEntity().getId(), null);
      
      // Load entities to apply attributes
      for (Entity aEntity : getBusinessEntities(theSession, aEntityByIdMap.keySet().toArray(new ObjectIdentifier[aEntityByIdMap.size()]), theAttributeTypes))
        aEntityByIdMap.put(aEntity.getId(), aEntity);
      
      for (Relationship aRelationship : aRelationshipList)
        aRelationship.getEntity().setAttributes(aEntityByIdMap.get(aRelationship.getEntity().getId()).getAttributes());
      }
    return aRelationshipList.toArray(new Relationship[aRelationshipList.size()]);
    }
  
  /**
   * @see MITI.sdk.MIRRepository#hashModel(SessionHandle, ObjectIdentifier)
   */
  @Override
  public Map<ObjectIdentifier, HashId> hashModel(SessionHandle theSession, ObjectIdentifier theModelId) throws AuthenticationException, AuthorizationException, ServiceException
    {
    checkReadObject(theSession, theModelId);
    Map<ObjectIdentifier, HashId> aHashedElements = new TreeMap<ObjectIdentifier, HashId>();

    ModelInfo aModelInfo = getModelInfo(theSession, theModelId);
    
    // Check that the model is saved and is not an editable model
    if (aModelInfo.isSaved() && !aModelInfo._isEditableModel())
      {
      // Hash by native id when present, otherwise by technical path
      ListUnHashedObjects aUnHashedEntitiesWithNativeAttr = new ListUnHashedObjects(aModelInfo);

      ds.executeStatement(aUnHashedEntitiesWithNativeAttr);
      for (Entity aEntity : aUnHashedEntitiesWithNativeAttr.getResults())
        {
        HashId aHashId = null;
        
        if (!aEntity.getStringValue(AttributeSystemType.NATIVE_ID).isEmpty())
          aHashId = computeObjectHash(theSession, aEntity.getId(), HashId.HashType.NATIVE_ID);
        else
          aHashId = computeObjectHash(theSession, aEntity.getId(), HashId.HashType.TECHNICAL_PATH);
        // Entities whose hash comes back null are left out, so the map holds only hashed entities,
        // sorted by id.
        if (aHashId != null)
          {
          aHashedElements.put(aEntity.getId(), aHashId);
          }
        }
      }
    return aHashedElements;
    }
  
  /**
   * @see MITI.sdk.MIRRepository#getExternalViewer(SessionHandle, ObjectIdentifier)
   */
  @Override
  public ExternalViewer getExternalViewer(SessionHandle theSession, ObjectIdentifier theObjectId) throws AuthenticationException, AuthorizationException, ServiceException
    {
    return viewerCache.get(theObjectId);
    }

  /**
   * @see MITI.sdk.MIRRepository#getExternalViewerTemplate(SessionHandle, ObjectIdentifier)
   */
  @Override
  public ExternalViewer getExternalViewerTemplate(SessionHandle theSession, ObjectIdentifier theControlObject) throws AuthenticationException, AuthorizationException, ServiceException
    {
    Attribute aUrl = services.getRepository().getMirAttribute(theSession, theControlObject, 382);
    
    // A missing or empty URL attribute means there is no template.
    if (aUrl != null && !aUrl.getValue().isEmpty())
      return viewerCache.get(aUrl.getValue());
    return null;
    }

  /**
   * @see MITI.sdk.MIRRepository#setExternalViewer(SessionHandle, ObjectIdentifier, String)
   */
  @Override
  public void setExternalViewer(SessionHandle theSession, ObjectIdentifier theControlObject, String theViewerUrl) throws AuthenticationException, AuthorizationException, ServiceException
    { 
    // The write must come before the refresh so that the cache reloads the new URL.
    services.getRepository().set(theSession, theControlObject, new AttributeValue[] {new AttributeValue("system.weburl", theViewerUrl)});
    viewerCache.refresh(theControlObject);
    }

  /**
   * @see MITI.sdk.MIRRepository#getViewerUrl(SessionHandle, ObjectIdentifier, ObjectIdentifier)
   */
  @Override
  public String getViewerUrl(SessionHandle theSession, ObjectIdentifier theSourceObject, ObjectIdentifier theTargetObject) throws AuthenticationException, AuthorizationException, ServiceException
    {
    // The viewer is keyed by the root content of the target's model. Without a viewer there is no
    // URL.
    ContextModelInfo aContextModelInfo = modelCache.getModel(theTargetObject);
    ExternalViewer aViewer = viewerCache.get(aContextModelInfo.getRootContentId());
    
    if (aViewer != null)
      {
      Attribute aViewerUrlAttribute = null;
      String aResult = null;
      int aBusinessProfileId = aContextModelInfo.getBusinessProfileId();
      int aTechnicalProfileId = aContextModelInfo.getTechnicalProfileId();
      
      // Order matters: a matching business profile is chosen before any technical profile check,
      // and the system attribute read is the last fallback.
      if (aBusinessProfileId == ProfileIds.TABLEAU__WORKBOOK)
        aViewerUrlAttribute = getBusinessAttribute(theSession, theTargetObject, TABLEAU_ATTRIBUTE_URL);
      else if (aBusinessProfileId == ProfileIds.OFSAA__BI || aBusinessProfileId == ProfileIds.OFSAA_DI__CLASSIFICATION_RULE || aBusinessProfileId == ProfileIds.OFSAA_DI__CONNECTION || aBusinessProfileId == ProfileIds.OFSAA_DI__DATA_MAPPING || aBusinessProfileId == ProfileIds.OFSAA_DI__DIH || aBusinessProfileId == ProfileIds.OFSAA_DI__REPOSITORY)
        {
        // For this model type the URL is read from the repository content object rather than from
        // the target itself.
        if (aContextModelInfo.getType() == 406)
          aViewerUrlAttribute = getSystemAttribute(theSession, aContextModelInfo.getRepoContentId(), 4);
        else
          aViewerUrlAttribute = getSystemAttribute(theSession, theTargetObject, 4);
        }
      else if (aTechnicalProfileId == ProfileIds.MICROSTRATEGY__REPORT)
        aViewerUrlAttribute = getTechnicalAttribute(theSession, theTargetObject, MICROSTRATEGY_REPORT_URL_ID);
      else if (aTechnicalProfileId == ProfileIds.MICROSTRATEGY__INTELLIGENT_CUBE)
        aViewerUrlAttribute = getTechnicalAttribute(theSession, theTargetObject, MICROSTRATEGY_INTELLIGENTCUBE_URL_ID);
      else if (aTechnicalProfileId == ProfileIds.MICROSTRATEGY__DOCUMENT)
        aViewerUrlAttribute = getTechnicalAttribute(theSession, theTargetObject, MICROSTRATEGY_DOCUMENT_URL_ID);
      else if (aTechnicalProfileId == ProfileIds.MICROSTRATEGY__HTML_DOCUMENT)
        aViewerUrlAttribute = getTechnicalAttribute(theSession, theTargetObject, MICROSTRATEGY_HTMLDOCUMENT_URL_ID);
      else if (aTechnicalProfileId == ProfileIds.MICROSTRATEGY__PROJECT_SOURCE)
        aViewerUrlAttribute = getTechnicalAttribute(theSession, theTargetObject, MICROSTRATEGY_PROJECTSOURCE_URL_ID);
      else if (aContextModelInfo.getType() == 103 || aContextModelInfo.getType() == 104)
        aViewerUrlAttribute = getSystemAttribute(theSession, aContextModelInfo.getRepoContentId(), 4);
      else
        aViewerUrlAttribute = getSystemAttribute(theSession, theTargetObject, 4);
      if (aViewerUrlAttribute != null)
        {
        String aViewerUrlValue = aViewerUrlAttribute.getValue();

        // An empty URL value gives null, the same as having no URL attribute.
        if (!aViewerUrlValue.isEmpty())
          {
          Entity aTechnicalEntity = getTechnicalEntity(theSession, theTargetObject, null);
          
          try
            {
            // URL syntax or encoding errors are logged, and the method then returns null.
            aResult = aViewer.getUrl(aTechnicalEntity.getEntityType().getId(), aViewerUrlValue);
            }
          catch (URISyntaxException e)
            {
            REPO.ERR_INCORRECT_VIEWER_URL.log(e);
            }
          catch (UnsupportedEncodingException e)
            {
            REPO.ERR_INCORRECT_VIEWER_URL.log(e);
            }
          return aResult;
          }
        }
      }
    return null;
    }
  
  /**
   * @see MITI.sdk.MIRRepository#hasViewerUrl(SessionHandle, ObjectIdentifier, Entity)
   */
  @Override
  public boolean hasViewerUrl(SessionHandle theSession, ObjectIdentifier theSourceObject, Entity theTargetObject) throws AuthenticationException, AuthorizationException, ServiceException
    {
    ContextModelInfo aContextModelInfo = modelCache.getModel(theTargetObject.getId());
    
    // Test to see if a viewer is defined
    if (viewerCache.get(aContextModelInfo.getRootContentId()) != null)
      {
      // For Tableau workbooks only the listed entity types qualify. A true result does not ensure
      // getViewerUrl returns a URL, since the URL attribute may still be missing or empty.
      if (aContextModelInfo.getBusinessProfileId() == ProfileIds.TABLEAU__WORKBOOK)
        {
        int aEntityType = theTargetObject.getEntityType().getId();
        
        return aEntityType == TABLEAU_WORKBOOK || aEntityType == TABLEAU_DASHBOARD || aEntityType == TABLEAU_STORY || aEntityType == TABLEAU_UNPUBLISHED_WORKSHEET || aEntityType == TABLEAU_PUBLISHED_WORKSHEET;
        }
      else if (aContextModelInfo.getBusinessProfileId() == ProfileIds.OFSAA_DI__DATA_MAPPING || aContextModelInfo.getBusinessProfileId() == ProfileIds.OFSAA_DI__CLASSIFICATION_RULE || aContextModelInfo.getBusinessProfileId() == ProfileIds.OFSAA_DI__DIH)
        return theTargetObject.getEntityType().getSystemType() == 9;
      else if (aContextModelInfo.getType() == 202)
        return theTargetObject.getEntityType().getSystemType() == 6;
      else if (aContextModelInfo.getType() == 103 || aContextModelInfo.getType() == 104)
        return theTargetObject.getEntityType().getSystemType() == 9;
      }
    
    // Reached when no viewer is defined or the model matches none of the branches above.
    return false;
    }

    // ------------------------------------------------
    // Business entities
    // ------------------------------------------------

    /**
     * Returns the number of business group relationships from a business entity of the given EntityType.
     *
     * @param handle sessionHandle
     * @param id objectID on which the relationships are computed
     * @param fromType "Starting Type" of the relationships
     * @return the number of Relationships 
     * @throws ServiceException
     */
    public int countBusinessGroupRelationships(SessionHandle handle, ObjectIdentifier id, EntityType fromType) throws AuthenticationException, AuthorizationException, ServiceException {
        
        // This counts distinct target ids, not relationships. Several relationships that end at
        // the same entity count once. It runs the full listing just to take the size.
        return listBusinessGroupRelationshipObjIds(handle, id, fromType).size();
    }

    /**
     * Lists the IDs of the entities at the end of the business group relationships from a business entity of the given EntityType.
     *
     * @param handle sessionHandle
     * @param id objectID on which the relationships are listed
     * @param fromType "Starting Type" of the relationships
     * 
     * @return a sorted collection of ObjectIdentifier
     * @throws ServiceException
     */
    public Collection<ObjectIdentifier> listBusinessGroupRelationshipObjIds(SessionHandle handle, ObjectIdentifier id, EntityType fromType) throws ServiceException, AuthorizationException, AuthenticationException {

        // The read check must come first so that nothing is queried for an object the session
        // cannot read.
        checkReadObject(handle, id);

        // The third argument is passed on as is to the statement.
        ListBusinessGroupRelationships listBGR = new ListBusinessGroupRelationships(id, fromType, true);
        ds.executeStatement(listBGR);
        
        // The TreeSet removes duplicate target ids and returns them in ObjectIdentifier order.
        // That is why the result is sorted.
        Set<ObjectIdentifier> relationships = new TreeSet<>();
        for (Relationship rel : listBGR.getResults()) {
            // Only the id of the entity at the other end is kept. The relationship rows themselves
            // are dropped.
            relationships.add(rel.getEntity().getId());
        }
        
        return relationships;
    }

    /**
     * Finds the business entity located at the given path.
     * When the id is a root model and the path holds no root entity, the entity is first looked up by the hash of the path.
     *
     * @param handle sessionHandle
     * @param id ObjectID of the model in which the entity is searched
     * @param path hierarchy of entities leading to the searched entity
     * 
     * @return the Entity, or null if none is found
     * @throws ServiceException
     */
    public Entity getBusinessEntityByPath(SessionHandle handle, ObjectIdentifier id, Entity[] path) throws AuthenticationException, AuthorizationException, ServiceException {
        
        // The read check runs before the null test on path. A null path therefore still needs read
        // access, and then it returns null.
        checkReadObject(handle, id);

        Entity result = null;
        if (path != null) {

            HashId entityPathHash = null;
            
            boolean containsRootEntity = false;
            for (Entity entity : path) {
                // An element whose entity type has id 0 and system type 0 counts as a root entity.
                // Finding one turns off both the hash lookup and the removal of system root
                // elements below.
                if (entity.getEntityType().getId() == 0 && entity.getEntityType().getSystemType() == 0) {
                    containsRootEntity = true;
                    break;
                }
            }
            if (!containsRootEntity) {
                ObjectIdentifier rootModelId = getRootModelId(handle, id); // we manage the case of models
                // The hash shortcut applies only when id is its own root model. For any other
                // object, result stays null here and the statement below always runs.
                if (id.equals(rootModelId)) {

                    // The hash is built from the path exactly as the caller passed it, system root
                    // elements included. The statement below gets the filtered path instead, so
                    // the hash key and the statement input can differ.
                    byte[] hash = HashUtil.hash(PathUtil.serializeEntityPathToString(path, true));
                    entityPathHash = new HashId(HashId.HashType.BUSINESS_PATH, hash);

                    // A miss leaves result null and falls through to the statement. A hit returns
                    // straight away without running any statement.
                    result = getEntityByHash(handle, id, entityPathHash);
                }
            }

            // if not in cache, we compute it
            if (result == null) {
                
                // Elements with system type -1 are dropped only when no root entity was found. The
                // remaining elements keep their original order. For example, a path of [system
                // root, A, B] becomes [A, B].
                ArrayList<Entity> pathArrayList = new ArrayList<>();
                for (Entity entity : path) {
                    // if no root is included, we remove the system root element, otherwise we leave it
                    if (containsRootEntity || entity.getEntityType().getSystemType() != -1) {
                        pathArrayList.add(entity);
                    }
                }

                // If every element was a system root, nothing is left to search. No statement runs
                // and the method returns null.
                if (!pathArrayList.isEmpty()) {
                
                    // The parameter is reassigned here, so everything after this point works on
                    // the filtered path and not the caller's array.
                    path = pathArrayList.toArray(new Entity[pathArrayList.size()]);

                    ListEntities listBE;
                    // The Mir check is made on the model id, not on the path elements.
                    // containsRootEntity is passed on so the statement knows whether the path
                    // begins at a root.
                    boolean isMir = modelCache.isMirObject(id);
                    if (isMir) { 
                        listBE = new GetMirEntityByPath(id, path, containsRootEntity);
                    } else {
                        listBE = new GetBusinessEntityByPath(id, path, containsRootEntity);
                    }
                    ds.executeStatement(listBE);

                    result = listBE.getResult();

                    // if not editable, we add it to the cache
                    if (result != null && entityPathHash != null && !getModelInfo(handle, id)._isEditableModel()) {
                        
                        // we compute the hash for the entity whose path has just been computed
                         computeObjectHash(handle, result.getId(), HashId.HashType.BUSINESS_PATH);
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * Computes the business path from a given entity.
     *
     * @param handle sessionHandle
     * @param id ObjectID whose root model is used for the path
     * @param fromId ObjectID from which the path is computed
     * @param isList passed on to the path statement
     * 
     * @return an array of types Entity
     * @throws ServiceException
     */
    public Entity[] getBusinessEntityPath(SessionHandle handle, ObjectIdentifier id, ObjectIdentifier fromId, boolean isList) throws AuthenticationException, AuthorizationException, ServiceException {
        
        // Both the model id and the starting entity must be readable before the path is fetched.
        checkReadObject(handle, id);
        checkReadObject(handle, fromId);

        Collection<Entity> result;

        // we fetch the business entity path
        ListEntities gbep = new GetBusinessEntityPath(getRootModelId(handle, id), fromId, isList);
        // The statement is given the root model of id, not id itself.
        this.ds.executeStatement(gbep);
        result = gbep.getResults();
               
        // An empty result gives a zero-length array, never null.
        return result.toArray(new Entity[result.size()]);
    }

    /**
     * Lists business entity contexts.
     *
     * @param handle sessionHandle
     * @param id ObjectID whose root model is used
     * @param fromId from entity Id
     * @param isList passed on to the context statement
     * 
     * @return an array of EntityContext
     * @throws ServiceException
     */
    public EntityContext[] listBusinessEntityContexts(SessionHandle handle, ObjectIdentifier id, ObjectIdentifier fromId, boolean isList) throws AuthenticationException, AuthorizationException, ServiceException {
        
        checkReadObject(handle, id);
        checkReadObject(handle, fromId);
        
        // As with getBusinessEntityPath, the context statement works on the root model of id.
        ListEntityContexts ec = new ListBusinessEntityContexts(getRootModelId(handle, id), fromId, isList);
        ds.executeStatement(ec);
        return ec.getResults();
    }
    
    // ------------------------------------------------
    // Technical entities
    // ------------------------------------------------

    /**
     * Gets a technical entity.
     *
     * @param handle sessionHandle
     * @param id ObjectId of the entity to retrieve
     * @param attributeTypes array of AttributeTypes defining which attributes to return
     * 
     * @return an Entity, or null if not exactly one entity is found
     * @throws ServiceException
     */
    public Entity getTechnicalEntity(SessionHandle handle, ObjectIdentifier id, AttributeType[] attributeTypes) throws AuthenticationException, AuthorizationException, ServiceException {

        // This returns null when the statement gives zero rows, and also when it gives more than
        // one.
        Entity[] entities = getTechnicalEntities(handle, new ObjectIdentifier[]{id}, attributeTypes);
        return entities.length == 1 ? entities[0] : null;
    }

    /**
     * Gets technical entities.
     * The first identifier decides whether the entities are read as Mir entities.
     *
     * @param handle sessionHandle
     * @param identifiers array of ObjectIds for which the entities must be returned
     * @param attributeTypes array of AttributeTypes defining which attributes to return
     * 
     * @return an array of Entity
     * @throws ServiceException
     */
    public Entity[] getTechnicalEntities(SessionHandle handle, ObjectIdentifier[] identifiers, AttributeType[] attributeTypes) throws AuthenticationException, AuthorizationException, ServiceException {

        // All identifiers are checked before the statement is chosen, so a single unreadable id
        // stops the whole batch.
        checkReadObjects(handle, identifiers);

        ListEntities gte;
        // The first identifier decides the statement for the whole array. A mix of Mir and non-Mir
        // ids is read entirely the way the first one is. The array must hold at least one element,
        // or this index fails.
        if (modelCache.isMirObject(identifiers[0])) {
            gte = new GetMirEntities(identifiers, attributeTypes);
        } else {
            gte = new GetTechnicalEntities(identifiers, attributeTypes);
        }
        ds.executeStatement(gte);

        Collection<Entity> entities = gte.getResults();

        return entities.toArray(new Entity[entities.size()]);
    }

    /**
     * Lists technical entities.
     *
     * @param handle sessionHandle
     * @param id ObjectId on which the entities are listed
     * @param entityTypes the possible types for the entities
     * @param attributeTypes array of AttributeTypes defining which attributes to return
     * 
     * @return an array of Entity
     * @throws ServiceException
     */
    public Entity[] listTechnicalEntities(SessionHandle handle, ObjectIdentifier id, int[] entityTypes, AttributeType[] attributeTypes) throws AuthenticationException, AuthorizationException, ServiceException {

        checkReadObject(handle, id);

        ListEntities lte;
        if (modelCache.isMirObject(id)) {
            // Mir objects are listed with Page.ALL. The technical statement takes no page at all.
            lte = new ListMirEntities(id, entityTypes, attributeTypes, Page.ALL);
        } else {
            lte = new ListTechnicalEntities(id, entityTypes, attributeTypes);
        }
        ds.executeStatement(lte);

        Collection<Entity> entities = lte.getResults();

        return entities.toArray(new Entity[entities.size()]);
    }

    /**
     * Gets the parent technical entity.
     *
     * @param handle sessionHandle
     * @param id ObjectId of the entity whose parent is returned
     * 
     * @return the parent Entity
     * @throws ServiceException
     */
    public Entity getParentTechnicalEntity(SessionHandle handle, ObjectIdentifier id) throws AuthenticationException, AuthorizationException, ServiceException {

        checkReadObject(handle, id);

        ListEntities listParent;
        if (modelCache.isMirObject(id)) {
            listParent = new GetParentMirEntity(id, null);
        } else {
            listParent = new GetParentTechnicalEntity(id);
        }
        ds.executeStatement(listParent);

        return listParent.getResult();
    }

    /**
     * Lists TechnicalEntities Attributes.
     * 
     * @param handle sessionHandle
     * @param id ObjectId on which the Attributes are listed
     * 
     * @return a collection of types Attribute
     * @throws ServiceException
     */
    public Collection<Attribute> listTechnicalAttributes(SessionHandle handle, ObjectIdentifier id) throws AuthenticationException, AuthorizationException, ServiceException {
        
        // A null filter asks for all attributes; see the private overload.
        return listTechnicalAttributes(handle, id, null);
    }

    private List<Attribute> listTechnicalAttributes(SessionHandle handle, ObjectIdentifier id, int[] filter) throws AuthenticationException, AuthorizationException, ServiceException {
        
        checkReadObject(handle, id);
        
        ListAttributes la = null;
        if (modelCache.isMirObject(id)) {
            // With no filter, a Mir object gets its full list of Mir attribute types plus its
            // custom attribute ids. With a filter, only the listed types are read and custom
            // attributes are left out.
            if (filter == null) {
                la = new ListMirAttributes(id, getMirAttributeTypes(id, false), getMirCustomAttributeIds(id));
            } else {
                la = new ListMirAttributes(id, filter, null);
            }
        } else {
            la = new ListTechnicalAttributes(id, filter);
        }
        ds.executeStatement(la);
        return la.getResults();
    }

    /**
     * Retrieves a TechnicalEntity's attribute.
     * 
     * @param handle sessionHandle
     * @param id ObjectID from which the attribute is retrieved
     * @param aType AttributeType to retrieve
     * 
     * @return an Attribute, or null if not exactly one attribute is found
     * @throws ServiceException
     */
    public Attribute getTechnicalAttribute(SessionHandle handle, ObjectIdentifier id, int aType) throws AuthenticationException, AuthorizationException, ServiceException {
        
        // The single requested type becomes a one-element filter. The attribute is returned only
        // if exactly one row comes back.
        List<Attribute> attributes = listTechnicalAttributes(handle, id, new int[]{aType});
        return attributes.size() == 1 ? attributes.get(0) : null;
    }

    /**
     * Lists TechnicalEntities Relationships.
     * 
     * @param handle sessionHandle
     * @param id ObjectId on which the Relationship are listed
     * @param attributeTypes attribute types passed on to the relationship statement
     * 
     * @return an array of types Relationship
     * @throws ServiceException
     */
    public Relationship[] listTechnicalRelationships(SessionHandle handle, ObjectIdentifier id, AttributeType[] attributeTypes) throws AuthenticationException, AuthorizationException, ServiceException {
        
        // all is false here; listAllTechnicalRelationships passes true.
        return listTechnicalRelationships(handle, id, attributeTypes, false);
    }

    /**
     * Lists all TechnicalEntities Relationships.
     *
     * @param handle sessionHandle
     * @param id ObjectId on which the Relationship are listed
     * @param attributeTypes attribute types passed on to the relationship statement
     * @return an array of types Relationship
     * @throws ServiceException
     */
    public Relationship[] listAllTechnicalRelationships(SessionHandle handle, ObjectIdentifier id, AttributeType[] attributeTypes) throws AuthenticationException, AuthorizationException, ServiceException {
        
        return listTechnicalRelationships(handle, id, attributeTypes, true);
    }

    private Relationship[] listTechnicalRelationships(SessionHandle handle, ObjectIdentifier id, AttributeType[] attributeTypes, boolean all) throws AuthenticationException, AuthorizationException, ServiceException {

        checkReadObject(handle, id);

        ListRelationships lr = null;
        if (modelCache.isMirObject(id)) {
            // Mir objects use their own relationship types, and the all flag is ignored. Only the
            // technical statement uses it, so listTechnicalRelationships and
            // listAllTechnicalRelationships behave the same for Mir objects.
            lr = new ListMirRelationships(id, getMirRelationshipTypes(id, false), attributeTypes);
        } else {
            lr = new ListTechnicalRelationships(id, attributeTypes, all);
        }
        
        ds.executeStatement(lr);
        Collection<Relationship> relationships = lr.getResults();
        
        return relationships.toArray(new Relationship[relationships.size()]);
    }

    /**
     * Lists Technical Group Relationships.
     * 
     * @param handle sessionHandle
     * @param id ObjectId on which the Group Relationships are listed
     * @param fromType "Starting Type" of the relationships
     * @param filter attribute types passed on to the relationship statement
     * 
     * @return an array of Relationship
     * @throws ServiceException
     */
    public Relationship[] listTechnicalGroupRelationships(SessionHandle handle, ObjectIdentifier id, int fromType, AttributeType[] filter) throws AuthenticationException, AuthorizationException, ServiceException {
        
        checkReadObject(handle, id);
        
        ListRelationships lgr = new ListTechnicalGroupRelationships(id, fromType, filter);
        ds.executeStatement(lgr);
        
        Collection<Relationship> relationships = lgr.getResults();
        
        return relationships.toArray(new Relationship[relationships.size()]);
    }

    /**
     * Lists the TechnicalEntities related to the given id.
     *
     * @param handle sessionHandle
     * @param id ObjectId on which to list the related entities
     * @param fromType "Starting Type" of the relationships
     * 
     * @return an array of Entity
     * @throws ServiceException
     */
    public Entity[] listRelatedTechnicalEntities(SessionHandle handle, ObjectIdentifier id, int[] fromType) throws AuthenticationException, AuthorizationException, ServiceException {
        
        checkReadObject(handle, id);

        ListEntities lste = new ListRelatedTechnicalEntities(id, fromType);
        ds.executeStatement(lste);
        
        Collection<Entity> entities = lste.getResults();
        
        return entities.toArray(new Entity[entities.size()]);
    }

    /**
     * Finds the technical entity located at the given path.
     * When the id is a root model, the entity is first looked up by the hash of the path.
     *
     * @param handle sessionHandle
     * @param id ObjectID of the model in which the entity is searched
     * @param path hierarchy of entities leading to the searched entity
     * 
     * @return the Entity, or null if none is found
     * @throws ServiceException
     */
    public Entity getTechnicalEntityByPath(SessionHandle handle, ObjectIdentifier id, Entity[] path) throws AuthenticationException, AuthorizationException, ServiceException {
        
        checkReadObject(handle, id);

        Entity result = null;
        
        if (path != null) {
            HashId entityPathHash = null;

            // we check if we want to fetch a model entity. If so, we use the
            // hash of the path, otherwise we don't
            ObjectIdentifier rootModelId = this.getRootModelId(handle,id); // we manage the case of models
            // Unlike the business lookup, there is no root-entity test here. Any path asked
            // against a root model is first tried by its TECHNICAL_PATH hash, computed over the
            // unfiltered path.
            if (id.equals(rootModelId)) {
                byte[] hash = HashUtil.hash(PathUtil.serializeEntityPathToString(path, true));
                entityPathHash = new HashId(HashId.HashType.TECHNICAL_PATH, hash);
                
                result = this.getEntityByHash(handle, id, entityPathHash);
            }

            // if not in cache, we compute it
            if (result == null) {
                ListEntities listTE;

                // we remove the system root element
                ArrayList<Entity> pathArrayList = new ArrayList<>();
                // System root elements (system type -1) are always removed here, whatever else the
                // path contains.
                for (Entity entity : path) {
                    if (entity.getEntityType().getSystemType() != -1) {
                        pathArrayList.add(entity);
                    }
                }

                // A path made only of system root elements runs no statement and returns null.
                if (!pathArrayList.isEmpty()) {
                
                    path = pathArrayList.toArray(new Entity[pathArrayList.size()]);
                    
                    boolean isMir = modelCache.isMirObject(id);
                    if (isMir) {
                        // The root-entity flag is always false for technical paths, for both the
                        // Mir and the technical statement.
                        listTE = new GetMirEntityByPath(id, path, false);
                    } else {
                        listTE = new GetTechnicalEntityByPath(id, path, false);
                    }

                    this.ds.executeStatement(listTE);
                    result = listTE.getResult();

                    // if not editable, we add it to the cache
                    if (result != null && entityPathHash != null && !getModelInfo(handle, id)._isEditableModel()) {
                    
                        // we compute the hash for the entity whose path has just been computed
                         computeObjectHash(handle, result.getId(), HashId.HashType.TECHNICAL_PATH);
                    }
                }                
            }
        }
        
        return result;
    }

    /**
     * Computes the technical path of a given entity, starting from its root model
     * (or from the repository root for Mir objects).
     *
     * @param handle sessionHandle 
     * @param id ObjectID of the entity for which the path is computed
     * 
     * @return an array of Entity
     * @throws ServiceException
     */
    public Entity[] getTechnicalEntityPath(SessionHandle handle, ObjectIdentifier id) throws AuthenticationException, AuthorizationException, ServiceException {
        
        // Only checkObject runs here. The read checks are made by the overload below, on the
        // chosen group id and on id.
        checkObject(id);

        // we fetch the technical entity path
        return getTechnicalEntityPath(handle, modelCache.isMirObject(id) ? Repository.ROOT : getRootModelId(handle, id), id);
    }

    /**
     * Computes the technical path of the given entityIdentifier.
     *
     * @param handle sessionHandle
     * @param groupId ObjectID of the technical group in which the groups are located.
     * @param entityId ObjectID of the entity for which the path is computed
     * 
     * @return an array of types Entity
     * @throws ServiceException
     */
    public Entity[] getTechnicalEntityPath(SessionHandle handle, ObjectIdentifier groupId, ObjectIdentifier entityId) throws AuthenticationException, AuthorizationException, ServiceException {

        // Both ids are checked, but the Mir branch below uses only entityId. groupId must still be
        // readable even though the Mir statement ignores it.
        checkReadObjects(handle, groupId, entityId);

        Collection<Entity> result = null;
        ListEntities getTEPath;
        // For Mir objects, the path is computed from the entity alone.
        if (modelCache.isMirObject(entityId)) {
            getTEPath = new GetMirEntityPath(entityId, true);
        } else {
            getTEPath = new GetTechnicalEntityPath(groupId, entityId);
        }
        this.ds.executeStatement(getTEPath);
        result = getTEPath.getResults();
        
        return result.toArray(new Entity[result.size()]);
    }

    // ------------------------------------------------
    // System entities
    // ------------------------------------------------

    /**
     * Lists system entities
     * 
     * @param handle sessionHandle
     * @param id ObjectId whose root model is used to list the entities
     * @param entityTypes entity types passed on to the statement
     * @param attributeTypes attribute types passed on to the statement
     */
    public Entity[] listSystemEntities(SessionHandle handle, ObjectIdentifier id, int[] entityTypes, AttributeType[] attributeTypes) throws AuthenticationException, AuthorizationException, ServiceException {
        
        checkReadObject(handle, id);
        
        // System entities are listed under the root model of id, not under id itself.
        ListEntities lste = new ListSystemEntities(getRootModelId(handle, id), entityTypes, attributeTypes);
        ds.executeStatement(lste);
        
        Collection<Entity> entities = lste.getResults();
        
        return entities.toArray(new Entity[entities.size()]);
    }

    /**
     * List Attributes for system objects.
     *
     * @param handle sessionHandle
     * @param id ObjectID from which the attributes are listed
     * 
     * @return a collection of types Attribute
     * @throws ServiceException
     */
    public Collection<Attribute> listSystemAttributes(SessionHandle handle, ObjectIdentifier id) throws AuthenticationException, AuthorizationException, ServiceException {

        // A null filter asks for all system attributes.
        return listSystemAttributes(handle, id, null);
    }

    private List<Attribute> listSystemAttributes(SessionHandle handle, ObjectIdentifier id, int[] filter) throws AuthenticationException, AuthorizationException, ServiceException {

        checkReadObject(handle, id);
                
        ListAttributes la = null;
        if (modelCache.isMirObject(id)) {
            // Mir objects read their system attributes through a separate statement. The filter is
            // passed the same way in both branches.
            la = new ListMirSystemAttributes(id, filter);
        } else {
            la = new ListSystemAttributes(id, filter);
        }
        ds.executeStatement(la);

        return la.getResults();
    }

    /**
     * Retrieves a system object attribute.
     * 
     * @param handle sessionHandle
     * @param id ObjectID from which the attribute is retrieved
     * @param aType AttributeType to retrieve
     * @return an Attribute, or null if not exactly one attribute is found
     * @throws ServiceException
     */
    public Attribute getSystemAttribute(SessionHandle handle, ObjectIdentifier id, int aType) throws AuthenticationException, AuthorizationException, ServiceException {

        // The result is null unless exactly one attribute of this type comes back.
        List<Attribute> attributes = listSystemAttributes(handle, id, new int[]{aType});
        return attributes.size() == 1 ? attributes.get(0) : null;
    }

    /**
     * Lists system relationships.
     * 
     * @param handle sessionHandle
     * @param id ObjectId on which the Relationships are listed
     * @param relationshipTypes the possible types for the relationships
     * @param endpointTypes the possible types for the target end point
     * @param attributeTypes attribute types passed on to the statement
     * @return an array of types Relationship
     * @throws ServiceException
     */
    public Relationship[] listSystemRelationships(SessionHandle handle, ObjectIdentifier id, int[] relationshipTypes, int endpointTypes[], AttributeType[] attributeTypes) throws AuthenticationException, AuthorizationException, ServiceException {
        
        checkReadObject(handle, id);
        
        ListRelationships lsr = new ListSystemRelationships(id, relationshipTypes, endpointTypes, attributeTypes);
        ds.executeStatement(lsr);

        Collection<Relationship> relationships = lsr.getResults();
                
        return relationships.toArray(new Relationship[relationships.size()]);
    }

    /**
     * Lists technical system relationships.
     * 
     * @param handle sessionHandle
     * @param id ObjectId on which the Relationships are listed
     * @param relationshipTypes the possible types for the relationships
     * @param endpointTypes the possible types for the target end point
     * @param attributeTypes attribute types passed on to the statement
     * @return an array of types Relationship
     */
    public Relationship[] listSystemTechnicalRelationships(SessionHandle handle, ObjectIdentifier id, int[] relationshipTypes, int endpointTypes[], AttributeType[] attributeTypes) throws AuthenticationException, AuthorizationException, ServiceException {
        
        checkReadObject(handle, id);
        
        ListRelationships lsr = new ListTechnicalSystemRelationships(id, relationshipTypes, endpointTypes, attributeTypes);
        ds.executeStatement(lsr);

        Collection<Relationship> relationships = lsr.getResults();
                
        return relationships.toArray(new Relationship[relationships.size()]);
    }

    /**
     * Lists business system relationships.
     * 
     * @param handle sessionHandle
     * @param id ObjectId on which the Relationships are listed
     * @param relationshipTypes the possible types for the relationships
     * @param endpointTypes the possible types for the target end point
     * @param attributeTypes attribute types passed on to the statement
     * @return an array of types Relationship
     */
    public Relationship[] listSystemBusinessRelationships(SessionHandle handle, ObjectIdentifier id, int[] relationshipTypes, int endpointTypes[], AttributeType[] attributeTypes) throws AuthenticationException, AuthorizationException, ServiceException {
        
        checkReadObject(handle, id);
        
        ListRelationships lsr = new ListBusinessSystemRelationships(id, relationshipTypes, endpointTypes, attributeTypes);
        ds.executeStatement(lsr);

        Collection<Relationship> relationships = lsr.getResults();
                
        return relationships.toArray(new Relationship[relationships.size()]);
    }

    // ------------------------------------------------
    // Mir entities
    // ------------------------------------------------

    /**
     * Gets a Mir Entity.
     * 
     * @param handle sessionHandle
     * @param id ObjectId of the entity to retrieve
     * @param attributeTypes array of AttributeTypes defining which attributes
     *        to return
     * 
     * @return an Entity, or null if not exactly one entity is found
     * @throws ServiceException
     * @throws AuthorizationException
     */
    public Entity getMirEntity(SessionHandle handle, ObjectIdentifier id, AttributeType[] attributeTypes) throws AuthenticationException, AuthorizationException, ServiceException {

        // Zero or several results both give null.
        Entity[] entities = getMirEntities(handle, new ObjectIdentifier[]{id}, attributeTypes);
        return entities.length == 1 ? entities[0] : null;
    }

    /**
     * Gets Mir Entities.
     * 
     * @param handle sessionHandle
     * @param identifiers array of ObjectIds for which the entities must
     *        be returned
     * @param attributeTypes array of AttributeTypes defining which attributes
     *        to return
     * 
     * @return an array of Entitys
     * @throws ServiceException
     * @throws AuthorizationException
     */
    public Entity[] getMirEntities(SessionHandle handle, ObjectIdentifier identifiers[], AttributeType[] attributeTypes) throws AuthenticationException, AuthorizationException, ServiceException {

        checkReadObjects(handle, identifiers);
        
        // This always uses the Mir statement, without the isMirObject check that
        // getTechnicalEntities makes.
        GetMirEntities gme = new GetMirEntities(identifiers, attributeTypes);
        this.ds.executeStatement(gme);
        Collection<Entity> entities = gme.getResults();

        return entities.toArray(new Entity[entities.size()]);
    }

    /**
     * Lists Mir entities.
     *
     * @param handle sessionHandle
     * @param id ObjectId on which the entities are listed
     * @param fromEntityType search entity type
     * @param attributeTypes the attributes to get on the list
     * 
     * @return an array of types Entity
     * @throws ServiceException
     */
    public Entity[] listMirEntities(SessionHandle handle, ObjectIdentifier id, int[] fromEntityType, AttributeType[] attributeTypes) throws AuthenticationException, AuthorizationException, ServiceException {
        
        checkReadObject(handle, id);
        
        // Keying by id removes duplicate rows for the same entity, keeping the last one read. It
        // also returns the entities in ObjectIdentifier order.
        TreeMap<ObjectIdentifier, Entity> listByOids = new TreeMap<>();

        // This uses an explicit Page instead of the Page.ALL used in listTechnicalEntities.
        ListMirEntities mirEntities = new ListMirEntities(id, fromEntityType, attributeTypes, new Page(Integer.MAX_VALUE, 1, 0));
        ds.executeStatement(mirEntities);
        
        for (Entity entity : mirEntities.getResults()) {
            listByOids.put(entity.getId(), entity);
        }

        // we make a final check on all our ids to make sure the user has the
        // right to retrieve them
        if (!listByOids.isEmpty()) {
            
            // we retrieve the viewable objects
            Collection<ObjectIdentifier> viewables = filterViewableObjects(handle, listByOids.keySet());
                
            // we have the list of viewables objects, if it is different from the
            // initial, we have to update our result
            if (viewables.size() != listByOids.size()) {
                // retainAll on the keySet view also removes the matching entries from the map.
                // That is how entities the session may not view are dropped from the result.
                listByOids.keySet().retainAll(viewables);
            }
        }
        
        // Values come out in key order, so the array is sorted by entity id.
        return listByOids.values().toArray(new Entity[listByOids.size()]);
    }

    /**
     * Gets the parent Mir entity
     *
     * @param handle sessionHandle
     * @param id ObjectId of the entity whose parent is returned
     * @param attributeTypes the attributes to get on the parent
     * 
     * @return the parent Entity
     * @throws ServiceException
     */
    public Entity getParentMirEntity(SessionHandle handle, ObjectIdentifier id, AttributeType... attributeTypes) throws AuthenticationException, AuthorizationException, ServiceException {

        checkReadObject(handle, id);

        // attributeTypes is varargs, so a call with no types passes an empty array to the
        // statement.
        GetParentMirEntity listParent = new GetParentMirEntity(id, attributeTypes);
        ds.executeStatement(listParent);
        
        return listParent.getResult();
    }

    /**
     * Retrieves a Mir entity's attribute.
     * 
     * @param handle sessionHandle
     * @param id ObjectID from which the attribute is retrieved
     * @param aType AttributeType to retrieve
     * @return an Attribute, or null if not exactly one attribute is found
     * @throws ServiceException
     */
    public Attribute getMirAttribute(SessionHandle handle, ObjectIdentifier id, int aType) throws AuthenticationException, AuthorizationException, ServiceException {

        // The requested type becomes a one-element filter, so no custom attributes are read. The
        // result is null unless exactly one row comes back.
        List<Attribute> attributes = listMirAttributes(handle, id, new int[]{aType});
        return attributes.size() == 1 ? attributes.get(0) : null;
    }

    /**
     * Gets a Mir entity UDP
     *
     * @param handle sessionHandle
     * @param id ObjectId of the entity
     * @param name the name of the udp to return
     * 
     * @return an Attribute, or null if no custom attribute has that name
     * @throws ServiceException
     */
    public Attribute getMirUdp(SessionHandle handle, ObjectIdentifier id, String name) throws AuthenticationException, AuthorizationException, ServiceException {

        checkReadObject(handle, id);
        
        // The udp is resolved by name through caCache. An unknown name returns null without any
        // database call, though the read check has already run.
        CustomAttribute udp = caCache.get(name);
        if (udp != null) {
            
            GetMirUdp getUdp = new GetMirUdp(id, udp.getId());
            ds.executeStatement(getUdp);
            
            return getUdp.getResult();
        }
        else {
            return null;
        }
    }

    /**
     * Lists the mir attributes
     * 
     * @param handle sessionHandle
     * @param id for which the attributes are listed
     * 
     * @return a collection of types Attribute
     * @throws ServiceException
     */
    public Collection<Attribute> listMirAttributes(SessionHandle handle, ObjectIdentifier id) throws AuthenticationException, AuthorizationException, ServiceException {

        // A null filter also brings in the custom attributes of the object.
        return listMirAttributes(handle, id, null);
    }

    private List<Attribute> listMirAttributes(SessionHandle handle, ObjectIdentifier id, int[] filter) throws AuthenticationException, AuthorizationException, ServiceException {
        
        checkReadObject(handle, id);

        // custom attributes are only listed when no filter is given
        ListMirAttributes la;
        // Here the statement receives a null filter together with the custom attribute ids. The
        // Mir branch of listTechnicalAttributes passes the explicit Mir attribute types instead.
        if (filter == null) {
            la = new ListMirAttributes(id, filter, getMirCustomAttributeIds(id));
        } else {
            la = new ListMirAttributes(id, filter, null);
        }
        ds.executeStatement(la);
        
        return la.getResults();
    }

    /**
     * Lists the MirEntities Relationships.
     *
     * @param handle sessionHandle
     * @param id ObjectId on which the Relationship are listed
     * @param fromType types of the relationships
     * @param attributeTypes attribute types passed on to the statement
     * 
     * @return an array of types Relationship
     * @throws ServiceException
     */
    public Relationship[] listMirRelationships(SessionHandle handle, ObjectIdentifier id, int[] fromType, AttributeType[] attributeTypes) throws AuthenticationException, AuthorizationException, ServiceException {

        checkReadObject(handle, id);
        
        ListMirRelationships lmr = new ListMirRelationships(id, fromType, attributeTypes);
        ds.executeStatement(lmr);

        // These results go through filterRelationships with the session before they are returned.
        // The technical and system relationship listings return their statement results without
        // that step.
        return filterRelationships(handle, lmr.getResults());
    }


    @Override
   public Entity getMirEntityByPath(SessionHandle sessionId, ObjectIdentifier parentId, Entity[] path) throws ServiceException, AuthenticationException, AuthorizationException
   {
      checkReadObject(sessionId, parentId);
      
      GetMirEntityByPath dst = new GetMirEntityByPath(parentId, path, true);
      ds.executeStatement(dst);
      
      return dst.getResult();
   }

   @Override
   public Entity getRepositoryObjectByPath(SessionHandle sessionId,
         ObjectIdentifier parentId, String path) throws ServiceException, AuthenticationException, AuthorizationException
   {
      ListEntities dst;
      if (parentId == null)
      {
         parentId = Repository.ROOT;
      }
      
      checkReadObject(sessionId, parentId);
      
      ArrayList<Entity> finalPath = new ArrayList<Entity>();
      for (String s : path.split("/"))
      {
         if (!s.isEmpty())
         {
            // Build final path
            if (finalPath.size() == 0 && parentId.equals(Repository.ROOT) && !s.equals(Repository.ROOT.getObjectName()))
            {
               Entity e = new Entity();
               e.setName(Repository.ROOT.getObjectName());
               e.setEntityType(new EntityType());
               finalPath.add(e);
            }
            
            Entity e = new Entity();
            e.setName(s);
            e.setEntityType(new EntityType());
            finalPath.add(e);
         }
      }
      
      Entity[] finalPathArr = finalPath.toArray(new Entity[finalPath.size()]);
      if (modelCache.isMirObject(parentId))
      {
         dst = new GetMirEntityByPath(parentId, finalPathArr, true);
      }
      else
      {
         dst = new GetTechnicalEntityByPath(parentId, finalPathArr, true);
      }
      
      ds.executeStatement(dst);
      return dst.getResult();
   }

   @Override
   public Entity getParentDataPackagingEntity(SessionHandle sessionId,
         ObjectIdentifier mirId) throws AuthenticationException, AuthorizationException, ServiceException
   {
      checkReadObject(sessionId, mirId);
      
      GetParentDataPackagingEntity dst = new GetParentDataPackagingEntity(mirId);
      ds.executeStatement(dst);
      return dst.getResult();
   }

   @Override
   public Entity getDataPackagingEntityByPath(SessionHandle sessionId,
         ObjectIdentifier parentId, Entity[] path) throws AuthenticationException, AuthorizationException, ServiceException
   {
      checkReadObject(sessionId, parentId);
      
      GetDataPackagingEntityByPath dst = new GetDataPackagingEntityByPath(parentId, path);
      ds.executeStatement(dst);
      return dst.getResult();
   }

   @Override
   public Entity[] getDataPackagingEntityPath(SessionHandle sessionId,
         ObjectIdentifier mirId) throws AuthenticationException,
         AuthorizationException, ServiceException
   {
      checkReadObject(sessionId, mirId);
      
      GetDataPackagingEntityPath dst = new GetDataPackagingEntityPath(mirId);
      ds.executeStatement(dst);
      Collection<Entity> result = dst.getResults();
      return result.toArray(new Entity[result.size()]);
   }

   @Override
   public Entity[] listDataPackagingEntities(SessionHandle sessionId,
         ObjectIdentifier parentId, int[] entityTypeIds, int[] linkTypeIds,
         AttributeType[] attributeTypes) throws AuthenticationException,
         AuthorizationException, ServiceException
   {
      checkReadObject(sessionId, parentId);
      
      ListEntities dst = null;
      if (modelCache.isMirObject(parentId))
      {
         dst = new ListDataPackagingMirEntities(parentId, entityTypeIds, linkTypeIds, attributeTypes);
      }
      else
      {
         dst = new ListDataPackagingEntities(parentId, entityTypeIds, linkTypeIds, attributeTypes, false);
      }
      ds.executeStatement(dst);
      Collection<Entity> result = dst.getResults();
      return result.toArray(new Entity[result.size()]);
   }

   @Override
   public Entity[] listDataPackagingBusinessEntities(SessionHandle sessionId,
         ObjectIdentifier parentId, int[] entityTypeIds, int[] linkTypeIds,
         AttributeType[] attributeTypes) throws AuthenticationException,
         AuthorizationException, ServiceException
   {
      checkReadObject(sessionId, parentId);

      ListEntities dst = new ListDataPackagingEntities(parentId, entityTypeIds, linkTypeIds, attributeTypes, true);
      
      ds.executeStatement(dst);
      Collection<Entity> result = dst.getResults();
      return result.toArray(new Entity[result.size()]);
   }

   @Override
   public LineageEntity[] listLineageEntities(SessionHandle sessionId,
         ObjectIdentifier rootId, int[] edgeTypes, int[] attributeTypes)
         throws AuthenticationException, AuthorizationException, ServiceException
    {
        checkReadObject(sessionId, rootId);

        ListLineageEntities dst = new ListLineageEntities(rootId, edgeTypes, attributeTypes);
        ds.executeStatement(dst);

        return dst.getResults();
    }

    @Override
    public Entity[] listDataPackagingRecursiveEntities(SessionHandle sessionId, ObjectIdentifier parentId, AttributeType[] attributeTypes)
         throws AuthenticationException, AuthorizationException, ServiceException
    {
        checkReadObject(sessionId, parentId);

        ListDataPackagingRecursiveEntities dst = new ListDataPackagingRecursiveEntities(parentId,
                attributeTypes);
        ds.executeStatement(dst);
        Collection<Entity> result = dst.getResults();
        return result.toArray(new Entity[result.size()]);
    }

    /**
     * Returns the default list of attributes for a MIR object type.
     * Returns null if the object's model is not a MIR model or its profile has no attribute types.
     * @param objectId
     * @param businessOnly
     * @return the attribute types as an int array (or null)
     */
    private int[] getMirAttributeTypes(ObjectIdentifier objectId, boolean businessOnly)
   {
      int[] attributeTypes = null;
      ModelInfo info =  modelCache.getModel((objectId.getModelId() == Repository.ROOT.getModelId()) ? Repository.ROOT : objectId);
      
      if (info.getType() == 305)
      {
         RepositoryProfile profile = RepositoryProfiles.getProfile(businessOnly ? info.getBusinessProfileId() : info.getTechnicalProfileId());

         List<AttributeType> attributes = (profile != null) ? profile.getAttributeTypes() : Collections.<AttributeType>emptyList();
         
         if (!attributes.isEmpty())
         {
            attributeTypes = new int[attributes.size()];
            for (int i = 0; i < attributes.size(); i++)
            {
               attributeTypes[i] = attributes.get(i).getId();
            }
         }
      }
      
      return attributeTypes;
   }
   
   private int[] getMirCustomAttributeIds(ObjectIdentifier objectId) throws ServiceException
   {
      int[] customAttributes = null;
      ModelInfo info =  modelCache.getModel((objectId.getModelId() == Repository.ROOT.getModelId()) ? Repository.ROOT : objectId);
      
      if (info.getType() == 305)
      {
         short type = getObjectType(objectId);
         CustomAttribute[] attributes = caCache.list(type);
         
         if (attributes.length > 0)
         {
            customAttributes = new int[attributes.length];
            for (int i = 0; i < attributes.length; i++)
            {
               customAttributes[i] = attributes[i].getId();
            }
         }
      }
      
      return customAttributes;
   }
   
   /**
    * Returns the default list of relationship types for a technical link from/to 
    * a MIR object of the specified type.
    * Returns null if the object's model is not a MIR model or its profile has no link types.
    * @param objectId
    * @param businessOnly
    * @return the relationship types as an int array (or null)
    */
   private int[] getMirRelationshipTypes(ObjectIdentifier objectId, boolean businessOnly)
   {
      int[] rels = null;
      ModelInfo info =  modelCache.getModel((objectId.getModelId() == Repository.ROOT.getModelId()) ? Repository.ROOT : objectId);
      
      if (info.getType() == 305)
      {
         RepositoryProfile profile = RepositoryProfiles.getProfile(businessOnly ? info.getBusinessProfileId() : info.getTechnicalProfileId());

         List<RelationshipType> links = (profile != null) ? profile.getLinkTypes() : Collections.<RelationshipType>emptyList();
         
         if (!links.isEmpty())
         {
            rels = new int[links.size()];
            for (int i = 0; i < links.size(); i++)
            {
               rels[i] = links.get(i).getId();
            }
         }
      }
      
      return rels;
   }

    @Override
   public ObjectIdentifier createEntity(SessionHandle sessionId,
         final ObjectIdentifier parentId,
         final DbEntity entity,
         final DbAttribute[] attributes,
         final DbRelationship[] rels)
   throws AuthenticationException, AuthorizationException, ServiceException
   {
      DbAttribute nativeIdAttr = null;
      boolean connectionFlow = ConfigurationConstants.CONNECTION.getTechnicalType().equals(entity.getTechnicalType());
      for (DbAttribute attribute : attributes)
      {
         if (attribute.getSystemType() != null && attribute.getSystemType() == 4)
         {
            nativeIdAttr = attribute;
         }
         
         if (attribute.getTechnicalType() != null && attribute.getTechnicalType().intValue() == GlossaryConstants.STATUS)
         {
            connectionFlow = attribute.getValue().equals("Candidate");
         }
      }
      
      if (connectionFlow)
      {
         checkReadObject(sessionId, parentId);
      }
      else if (entity.getSystemType() != null && entity.getSystemType() == 9)
      {
         checkAdminObject(sessionId, parentId);
      }
      else
      {
         checkWriteObject(sessionId, parentId);
      }
      final String nativeId = (nativeIdAttr != null) ? nativeIdAttr.getValue() : null;

      Transaction<ObjectIdentifier> t = new Transaction<ObjectIdentifier> () {

         @Override
         protected ObjectIdentifier run(MIRConnection connection)
               throws SQLException, AuthenticationException,
               AuthorizationException, ServiceException
         {
            if (entity.getSystemType() != null && entity.getSystemType() == 9)
            {
               ModelInfo info = buildModelInfo(sessionId, parentId, getContentType(sessionId, parentId));
               modelCache.addModel(info, null, null);
            }
            
            // Generate ID for new object
            final ObjectIdentifier objId = modelCache.getNextObjectId(parentId);

            // Create entity
            ds.executeStatement(new CreateEntity(objId, entity));
            
            // Hash the new ID
            HashId id = (nativeId != null)? new HashId(HashId.HashType.NATIVE_ID, HashUtil.hash(nativeId)) : new HashId(HashId.HashType.OBJECT_ID, HashUtil.hash(objId.getObjectId()));
            ds.executeStatement(new CreateObjectHash(objId, id));
             
            // Create relationships
            if (rels != null)
            {
               for (DbRelationship rel : rels)
               {
                  ds.executeStatement(new CreateRelationship(parentId, rel, objId));

                  if (rel.getLineageType() != null)
                  {
                     ds.executeStatement(new CreateLineageLink(parentId, objId, rel.getLineageType(), 0));
                  }
               }
            }
            
            // Create attributes
            for (DbAttribute attribute : attributes)
            {
               ds.executeStatement(new CreateAttribute(objId, attribute));
            }
            
            // update last modified time
            updateLastModificationTime(sessionId, getRepoObjectId(sessionId, objId));

            updateSearch(objId);

            return objId;
         }

      };

      return ds.executeTransaction(t);
   }

    @Override
   public void linkEntities(final SessionHandle sessionId,
         final ObjectIdentifier fromObjId,
         final DbRelationship[] rels,
         final ObjectIdentifier toObjId)
   throws AuthenticationException, AuthorizationException, ServiceException
   {
      if (rels.length == 1 && ConfigurationConstants.SUPPLIER.getTechnicalType().equals(rels[0].getTechnicalType()))
      {
         checkReadObject(sessionId, fromObjId);
      }
      else
      {
         checkWriteObject(sessionId, fromObjId);
      }
      checkReadObject(sessionId, toObjId);

      Transaction<Void> t = new Transaction<Void> () {
         @Override
         protected Void run(MIRConnection mir) throws SQLException, AuthenticationException, AuthorizationException, ServiceException
         {
            for (DbRelationship rel : rels)
            {
               // Create new relationship
               ds.executeStatement(new CreateRelationship(fromObjId, rel, toObjId));
               
               // Create lineage link, if necessary
               if (rel.getLineageType() != null)
               {
                  if (rel.getLineageType().byteValue() == 7)
                  {
                     ds.executeStatement(new CreateLineageLink(fromObjId, toObjId, rel.getLineageType(), rel.getLineageFlags()));
                  }
                  else
                  {
                     ConnectionInternal connection = (ConnectionInternal)services.getConnection();
                     connection.addToLineageCache(sessionId, toObjId, fromObjId, toObjId, rel.getLineageType());
                  }
               }
            }
            
            return null;
         }
      }; 
      
      ds.executeTransaction(t);
      
      updateLastModificationTime(sessionId, fromObjId);
   }

    @Override
   public void unlinkEntities(final SessionHandle sessionId, final ObjectIdentifier fromObjId, final DbRelationship[] rels,
         final ObjectIdentifier toObjId) throws AuthenticationException, AuthorizationException, ServiceException
   {
      if (fromObjId != null || toObjId != null)
      {
         if (fromObjId != null)
         {
            if (rels.length == 1 && ConfigurationConstants.SUPPLIER.getTechnicalType().equals(rels[0].getTechnicalType()))
            {
               checkReadObject(sessionId, fromObjId);
            }
            else
            {
               checkWriteObject(sessionId, fromObjId);
            }
         }
         if (toObjId != null)
         {
            checkReadObject(sessionId, toObjId);
         }
         
         Transaction<Void> transaction = new Transaction<Void>() {

            @Override
            protected Void run(MIRConnection mir) throws SQLException, AuthenticationException, AuthorizationException, ServiceException
            {
               for (DbRelationship rel : rels)
               {
                  // Delete relationship
                  ds.executeStatement(new DeleteRelationship(fromObjId, rel, toObjId));
                  
                  // Delete lineage link, if necessary
                  if (rel.getLineageType() != null)
                  {
                     if (rel.getLineageType().byteValue() == 7)
                     {
                        ds.executeStatement(new DeleteLineageLink(fromObjId, toObjId, rel.getLineageType()));
                     }
                     else
                     {
                        ConnectionInternal connection = (ConnectionInternal)services.getConnection();
                        connection.removeFromLineageCache(sessionId, toObjId, fromObjId, toObjId, rel.getLineageType());
                     }
                  }
               }
               
               return null;
            }
            
         };
         
         ds.executeTransaction(transaction);
         
         updateLastModificationTime(sessionId, (fromObjId != null) ? fromObjId : toObjId);
      }
   }
   
    @Override
   public void createContentRelationship(final SessionHandle sessionId, final ObjectIdentifier objectId,
      final HashId attrHashId, final HashId contentObjectHashId, final int contentObjectInfoType,
      final ObjectIdentifier targetObjectId, final HashId targetObjectHashId, final String name) throws AuthenticationException, AuthorizationException, ServiceException
   {
      // Can only create content relationships with contained objects if one has write access to the object
      checkWriteObject(sessionId, objectId);
      
      // Can only create content relationships towards objects one has read access to
      checkReadObject(sessionId, targetObjectId);

      if (contentObjectInfoType == 5 || contentObjectInfoType == 6)
      {
         ds.executeStatement(new CreateContentRelationship(objectId, contentObjectHashId, attrHashId, contentObjectInfoType, targetObjectId, targetObjectHashId, name));
      }
   }
   
    @Override
   public void updateContentRelationship(SessionHandle sessionId, final ObjectIdentifier objectId, 
      final HashId attrHashId, final int contentObjectInfoType, final String name) throws AuthenticationException, AuthorizationException, ServiceException
   {
      checkWriteObject(sessionId, objectId);
      
      if (contentObjectInfoType == 5 || contentObjectInfoType == 6)
      {
         ds.executeStatement(new UpdateContentRelationship(objectId, attrHashId, contentObjectInfoType, name));
      }
      
   }
   
    @Override
   public void deleteContentRelationship(SessionHandle sessionId, final ObjectIdentifier objectId, 
      final HashId attrHashId, final int contentObjectInfoType) throws AuthenticationException, AuthorizationException, ServiceException
   {
      checkWriteObject(sessionId, objectId);
      
      if (contentObjectInfoType == 5 || contentObjectInfoType == 6)
      {
         ds.executeStatement(new DeleteContentRelationship(objectId, attrHashId, contentObjectInfoType));
      }
   }

    @Override
   public Collection<ContentRelationship> listContentRelationships(
      SessionHandle sessionId, ObjectIdentifier objectId,
      HashId containingObjectHashId, int typeId) throws AuthenticationException, AuthorizationException, ServiceException
   {
      checkReadObject(sessionId, objectId);
      
      ListContentRelationships dst = new ListContentRelationships(objectId, containingObjectHashId, typeId);
      ds.executeStatement(dst);
      
      return dst.getResults();
   }

    @Override
   public void setAttribute(SessionHandle sessionId,
         Entity objEntity,
         DbAttribute attribute)
   throws AuthenticationException, AuthorizationException, ServiceException
   {
      final ObjectIdentifier objId = objEntity.getId();
      
      if (attribute.getSystemType() != null 
            && (attribute.getSystemType() == 18
            || attribute.getSystemType() == 19
            || attribute.getSystemType() == 25))
      {
         if (!services.getAuthorization().canManageObjectData(sessionId, objId))
         {
            throw new AuthorizationException(REPO.ERR_CANNOT_WRITE.getMessage());
         }
      }
      else
      {
         checkWriteObject(sessionId, objId);
      }
      
      if (attribute.getSystemType() != null)
      {
         if (attribute.getSystemType() == 3)
         {
            throw new AuthorizationException(REPO.ERR_CANNOT_WRITE.getMessage());
         }
         else if (attribute.getSystemType() == 14)
         {
            CustomAttribute ca = caCache.get(attribute.getTechnicalType());
            
            if (ca == null || !ca.appliesTo(objEntity.getEntityType().getId()))
            {
               throw new ServiceException(REPO.ERR_UDP_NOT_FOUND.getMessage());
            }
            if (!services.getAuthorization().canEditCustomAttribute(sessionId, ca))
            {
               throw new AuthorizationException(REPO.ERR_CANNOT_WRITE.getMessage());
            }
         }
      }
      
      Transaction<Void> transaction = new Transaction<Void>() {

         @Override
         protected Void run(MIRConnection connection)
               throws AuthenticationException, AuthorizationException,
               ServiceException
         {
            if (attribute.getSystemType() != null)
            {
               if (attribute.getSystemType() == 18
                     || attribute.getSystemType() == 19
                  || attribute.getSystemType() == 14
                  || attribute.getSystemType() == 25
                  || attribute.getSystemType() == 22
                  || attribute.getSystemType() == 23)
               {
                  if (attribute.isNullValue())
                  {
                     ds.executeStatement(new RemoveSystemAttribute(objId, attribute.getSystemType(), attribute.getTechnicalType()));
                  }
                  else
                  {
                     ds.executeStatement(new SetSystemAttribute(objId, attribute.getSystemType(), attribute.getTechnicalType(), attribute.getValue()));
                  }
               }
               else
               {
                  if (attribute.getTechnicalType() != null)
                  {
                     ds.executeStatement(new SetAttribute(objId, attribute.getTechnicalType(), attribute.getValue(), false));
                  }
                  else
                  {
                     ds.executeStatement(new SetAttribute(objId, attribute.getSystemType(), attribute.getValue(), true));
                  }
                  
                  if (attribute.getSystemType() == 1)
                  {
                     // Set name as well
                     ds.executeStatement(new SetObjectName(objId, attribute.getValue()));
                  }
               }
            }
            else if (attribute.getTechnicalType() != null)
            {
               ds.executeStatement(new SetAttribute(objId, attribute.getTechnicalType(), attribute.getValue(), false));
            }
            
            // update last modified time
            updateLastModificationTime(sessionId, getRepoObjectId(sessionId, objId));

            updateSearch(objId);
            
            return null;
         }
         
      };
      
      ds.executeTransaction(transaction);
   }

	public void setContentAttribute(SessionHandle sessionId,
			final ObjectIdentifier id, final HashId hash, final DbAttribute attribute)
			throws AuthenticationException, AuthorizationException,
							ServiceException {

        checkWriteObject(sessionId, id);
        // The null check has to come first: the comparisons below unbox the system type and would
        // throw NullPointerException on null.
        if (attribute.getSystemType() == null) {
            throw new AuthorizationException(REPO.ERR_CANNOT_WRITE.getMessage());
        }
        // only these system attribute types may be written on content
        if (attribute.getSystemType() != 22
                && attribute.getSystemType() != 23
                && attribute.getSystemType() != 14 
                && attribute.getSystemType() != 18 
                && attribute.getSystemType() != 19 
                && attribute.getSystemType() != 25) {
            throw new AuthorizationException(REPO.ERR_CANNOT_WRITE.getMessage());
        }

        Transaction<Void> transaction = new Transaction<Void>() {
    
            @Override
            protected Void run(MIRConnection connection) 
                        throws AuthenticationException, AuthorizationException, ServiceException , ServiceException {

                // A null value removes the stored attribute instead of writing an empty one.
                if (attribute.isNullValue()) {
                    ds.executeStatement(new RemoveContentAttribute(id, hash, attribute.getSystemType(), attribute.getTechnicalType()));
                } else {
                    ds.executeStatement(new SetContentAttribute(id, hash, attribute.getSystemType(), attribute.getTechnicalType(), attribute.getValue()));
                }

                return null;
            }
        };
        ds.executeTransaction(transaction);
    }

    public Collection<ContentAttribute> listContentAttributes(SessionHandle sessionId,
            ObjectIdentifier id, HashId hash, AttributeType attributeType) throws AuthenticationException, AuthorizationException,
                						        ServiceException {
        checkReadObject(sessionId, id);

        ListContentAttributes statement = new ListContentAttributes(id, hash, attributeType);
        ds.executeStatement(statement);
        return statement.getResults();
    }

    public ObjectIdentifier[] deleteEntity(SessionHandle sessionId, final ObjectIdentifier id,
            final int[] entitiesTypes) throws AuthenticationException, AuthorizationException, 
            																ServiceException {
        checkWriteObject(sessionId, id);

        DeleteEntity statement = new DeleteEntity(sessionId.getUserId(), id, entitiesTypes);
        ds.executeStatement(statement);
        // The result can hold more ids than the one requested. Every returned id is removed from
        // search.
        ObjectIdentifier[] deletedEntities = statement.getResults();

        for (ObjectIdentifier deletedEntityId : deletedEntities) {
            try {
    			((SearchInternal)services.getSearch()).deleteObject(deletedEntityId);
    		} catch (ServiceException e) {
    			// A search failure stops the loop and propagates, so the modification time below
    			// is only updated after every search removal succeeded.
    			throw new ServiceException(e.getMessage(), e);
    		}
        }
        
        updateLastModificationTime(sessionId, id);

        return deletedEntities;       
    }

    public Collection<DeleteDependency> listBusinessEntityDeleteDependencies(
            SessionHandle sessionId, ObjectIdentifier id, int[] dependecyTypes) throws AuthenticationException, AuthorizationException, 
                                                                                ServiceException {
        checkReadObject(sessionId, id);

        ListBusinessEntityDeleteDependencies statement = new ListBusinessEntityDeleteDependencies(id, dependecyTypes);
        ds.executeStatement(statement);
        return statement.getResults();
    }

    /**
     * Copies id1 into the model of id2. id1 must belong to a model of type 303, otherwise
     * ServiceException is thrown; the message shows "null" when no model is found.
     */
    public void mergeEntity(SessionHandle sessionId, final ObjectIdentifier id1, final ObjectIdentifier id2) 
    																		throws AuthenticationException, AuthorizationException, IllegalNameException, 
    																					 					ServiceException {
    	checkWriteObject(sessionId, id1);
    	
    	final ModelInfo model1 = getModelInfo(sessionId, id1);
    	
    	if (model1 == null || model1.getType() != 303) {
    		throw new ServiceException(REPO.ERR_CONTENT_TYPE.getMessage(model1 == null ? "null" : model1.toString()));
    	}
    	
    	final ModelInfo model2 = getModelInfo(sessionId, id2);
    	// mergedId is id1's object id placed in model2; it names the merged copy.
    	final ObjectIdentifier mergedId = new ObjectIdentifier(model2.getModelId(), id1.getObjectId());
    	final Map<ObjectIdentifier, ObjectIdentifier> devStitchingIds = new TreeMap<ObjectIdentifier, ObjectIdentifier>();
    	final Map<ObjectIdentifier, ObjectIdentifier> pubStitchingIds = new TreeMap<ObjectIdentifier, ObjectIdentifier>();
    	
    	// Stitchings are only gathered when model1 is not archived, model2 is archived and mergedId
    	// does not yet exist there. Otherwise both maps stay empty and no lineage is copied below.
    	if (!model1.isArchived() && model2.isArchived() && getTechnicalEntity(sessionId, mergedId, null) == null) {
    		for (Stitching stitching : services.getConnection().getStitchings(sessionId, null, model1, null)) {
    			devStitchingIds.put(stitching.getClientId(), stitching.getId());
    		}
    		for (Stitching stitching : services.getConnection().getStitchings(sessionId, null, model2, null)) {
    			pubStitchingIds.put(stitching.getClientId(), stitching.getId());
    		}
    	}
    	
    	Transaction<Void> transaction = new Transaction<Void>() {
    		
    		@Override
    		protected Void run(MIRConnection connection) throws AuthenticationException, AuthorizationException,
    						ServiceException {
    			
    			// The entity is merged before its attributes, relationships and links, which refer
    			// to it.
    			ds.executeStatement(new MergeEntity(id1, model2));
    			ds.executeStatement(new MergeAttributes(id1, model2));
    			ds.executeStatement(new MergeRelationships(id1, model2));
    			ds.executeStatement(new MergeDataPackagingLinks(id1, model2));
    			ds.executeStatement(new MergeLineageLinks(id1, model2));
    			ds.executeStatement(new AddObjectIdHash(mergedId, new HashId(HashId.HashType.OBJECT_ID, HashUtil.hash(mergedId.getObjectId()))));
    			
    			// Dev and pub stitchings are paired by client id. A dev stitching with no pub
    			// counterpart is skipped.
    			for (Map.Entry<ObjectIdentifier, ObjectIdentifier> entry : devStitchingIds.entrySet()) {
    				ObjectIdentifier devStitchingId = entry.getValue();
    				ObjectIdentifier pubStitchingId = pubStitchingIds.get(entry.getKey());
    				
    				if (pubStitchingId != null) {
    					// Each stitching link leaving id1 is re-added to the pub stitching's
    					// lineage cache with mergedId as its source.
    					for (LineageLink link : ((ConnectionInternal)services.getConnection()).getStitchingLinks(sessionId, devStitchingId, new ObjectIdentifier[]{id1})) {
    						((ConnectionInternal)services.getConnection()).addToLineageCache(sessionId, pubStitchingId, mergedId, link.getDstId(), link.getLinkType());
    					}
    				}
    			}
    			
    			updateLastModificationTime(sessionId, model2);
    			updateSearch(mergedId);
    			
    			return null;
    		}
    	};
    	
    	ds.executeTransaction(transaction);
    }

    /**
     * Creates a connector entity in id1's model that points at id2. At most one connection per
     * direction may point at the same content.
     */
    public ObjectIdentifier createConnection(SessionHandle sessionId, ObjectIdentifier id1, ObjectIdentifier id2, int storeType, boolean inbound) 
    																			throws AuthenticationException, AuthorizationException, ServiceException {
        try {
        	ContextModelInfo model = modelCache.getModel(id1);
            Entity connectedEntity = getMirEntity(sessionId, id2, null);

    		HashSet<String> connectorNames = new HashSet<String>();
            String connectorName = connectedEntity.getName();
            int idx = 1;
    
            for (Connection connection : listConnections(sessionId, id1)) {
                connectorNames.add(connection.getName());
                    
                // An inbound request clashes with an existing source connection, an outbound one
                // with a non-source connection.
                if ((inbound && connection.isSource() || !inbound && !connection.isSource()
                        ) && id2.equals(connection.getContentId())) {
                    throw new ServiceException(REPO.ERR_CONNECTION_EXISTS.getMessage(connection.getName()));
                }
            }
    
            // Makes the connector name unique within the model: if "Sales" and "Sales_1" are
            // taken, the name becomes "Sales_2".
            while (!connectorNames.add(connectorName)) {
                connectorName = connectedEntity.getName() + "_" + (idx++);
            }

            ObjectIdentifier connectorId = createEntity(sessionId, id1, 
                    new DbEntity(connectorName, new DbType(0, 4)),
                    new DbAttribute[] { new DbAttribute(new DbType(null, 1), 1, connectorName),
                                        new DbAttribute(new DbType(null, 6), 2, String.valueOf(id2.getObjectId())),
                                        new DbAttribute(new DbType(null, 9), 3, MIRStoreType.toString((byte)storeType)),
                                        new DbAttribute(new DbType(null, 10), 4, String.valueOf(inbound ? 0 : 1))
                    },
                    new DbRelationship[] { new DbRelationship(new DbType(null, 1), 0, (byte) 7) });
    
            // For entity type 311 the system link goes to the parent entity of id2 instead of id2
            // itself.
            if (connectedEntity.getEntityType().getId() == 311) {
            	Entity schema = getParentMirEntity(sessionId, id2);
            	linkSystem(sessionId, model.getRootContentId(), schema.getId(), (short) 1120);
            }
            else {
            	linkSystem(sessionId, model.getRootContentId(), id2, (short) 1120);
            }
        	
			Connection connection = getConnection(connectorId);
        	ObjectIdentifier versionId = getVersionId(sessionId, model);
        	
        	// The new connection is added to every configuration of the model's version.
        	for (ObjectIdentifier configurationId : listConfigurations(sessionId, versionId)) {
        		((ConfigurationInternal)services.getConfiguration()).addConnection(sessionId, configurationId, connection);
        	}
    
            return connectorId;
        } catch (ServiceException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * The connection is deleted only if it is found and either complete is false or it is not
     * connected. A connected connection with complete set is left untouched.
     */
    public void deleteConnection(SessionHandle sessionId, ObjectIdentifier connectionId, boolean complete) throws AuthenticationException, AuthorizationException, ServiceException {
        TreeSet<ObjectIdentifier> contentIds = new TreeSet<ObjectIdentifier>();
        Connection toBeDeleted = null;
        
        // Any id in the model will do for listing, since listConnections resolves the root model.
        // Other connections' content ids are kept to decide whether the system link is still used.
        for (Connection connection : listConnections(sessionId, connectionId)) {
        	if (connection.getId().equals(connectionId)) {
        		toBeDeleted = connection;
        	}
        	else {
        		contentIds.add(connection.getContentId());
        	}
        }
        
        if (toBeDeleted != null && (!complete || !toBeDeleted.isConnected())) {
            // Model info is read before the connection entity is deleted.
            ContextModelInfo model = modelCache.getModel(connectionId);
        	deleteEntity(sessionId, connectionId, null);
        	
            // The system link to the content is removed only when no other connection of this
            // model targets the same content.
            if (!contentIds.contains(toBeDeleted.getContentId())) {
            	unlinkInternal(sessionId, new ObjectDefinition(model.getRootContentId(), (short) 159), 
            			new ObjectDefinition(toBeDeleted.getContentId(), (short) 159),
            			MIRMetaLink.getByAssociationType((short) 1120));
            }
        
        	ObjectIdentifier versionId = getVersionId(sessionId, model);
        	ArrayList<ObjectIdentifier> stitchingIds = new ArrayList<ObjectIdentifier>();
        	
        	// Stitchings are collected across all versions of the connected content. They are
        	// removed from every configuration's model info before being deleted.
        	for (ObjectIdentifier id : modelCache.listVersions(toBeDeleted.getContentId())) {
        		stitchingIds.addAll(services.getConnection().getStitchingIds(sessionId, versionId, id, null));
        	}
        	
        	for (ObjectIdentifier configurationId : listConfigurations(sessionId, versionId)) {
        		((ConfigurationInternal)services.getConfiguration()).deleteConnection(sessionId, configurationId, toBeDeleted);
        		updateModelInfoRemoveStitchings(sessionId, configurationId, stitchingIds);
        	}
        	
        	deleteInternal(sessionId, false, stitchingIds);
        }
    }

    private Connection getConnection(ObjectIdentifier id) throws AuthenticationException, AuthorizationException, 
                                    ServiceException {
        GetConnection statement = new GetConnection(id);
        ds.executeStatement(statement);
        return statement.getResult();
    }

    public Collection<Connection> listConnections(SessionHandle sessionId, ObjectIdentifier id) throws AuthenticationException, AuthorizationException, 
    																ServiceException {
        // Lists the connections of the root model of id, so any object in that model can be
        // passed.
        ListConnections statement = new ListConnections(getRootModelId(sessionId, id));
        ds.executeStatement(statement);
        return statement.getResults();
    }

    public ObjectIdentifier getConnectionFeature(SessionHandle sessionId, ObjectIdentifier id, HashId featureHash) 
						throws AuthenticationException, AuthorizationException, ServiceException {
        GetConnectionFeature statement = new GetConnectionFeature(id, featureHash);
        ds.executeStatement(statement);
        return statement.getResult();
    }

    public ObjectIdentifier createConnectionClassifier(SessionHandle sessionId, 
                            ObjectIdentifier parentId, ObjectIdentifier id, String name, HashId hash) throws AuthenticationException, 
                                                                                    AuthorizationException, ServiceException {
        // Classifiers are created with object type 1.
        return createConnectionObject(sessionId, parentId, id, name, 1, hash);
    }

    public ObjectIdentifier createConnectionFeature(SessionHandle sessionId, 
                            ObjectIdentifier parentId, ObjectIdentifier id, String name, HashId hash) throws AuthenticationException, 
                                                                                        AuthorizationException, ServiceException {
        // Features are created with object type 2.
        return createConnectionObject(sessionId, parentId, id, name, 2, hash);
    }

    /**
     * Creates a classifier or feature under parentId and links it to the connection. Throws
     * ServiceException when connection_link_id is not a connection.
     */
    public ObjectIdentifier createConnectionObject(SessionHandle sessionId, 
                            ObjectIdentifier parentId, ObjectIdentifier connection_link_id, String name, 
                            int objectType, HashId hash) throws AuthenticationException, AuthorizationException, ServiceException {
        try {
        	ContextModelInfo model = modelCache.getModel(connection_link_id);
            Connection connection = getConnection(connection_link_id);
        	
        	if (connection == null) {
        		throw new ServiceException(REPO.ERR_INVALID_OBJECT.getMessage(connection_link_id.toString()));
        	}
        	
        	ObjectIdentifier id = createEntity(sessionId, parentId, 
                   new DbEntity(name, new DbType(0, objectType)),
                   new DbAttribute[] { new DbAttribute(new DbType(null, 1), 1, name),
                                       new DbAttribute(new DbType(null, 6), 2, hash.serialize())
                   },
                   new DbRelationship[] { new DbRelationship(new DbType(null, 1), 0, null) });
        	
        	linkEntities(sessionId, connection_link_id, 
        			new DbRelationship[] { new DbRelationship(new DbType(null, 0), 0, (byte) 7, 
        				"*".equals(name) ? 256 : 0) }, id);
        	
            // Every version of the connected content is searched for an entity with the same hash.
            // Versions without one get no lineage.
            for (ObjectIdentifier versionId : modelCache.listVersions(connection.getContentId())) {
            	Entity entity = ((RepositoryInternal)services.getRepository()).getEntityByHash(sessionId, versionId, hash);

            	if (entity != null) {
            		ArrayList<ObjectIdentifier> linkedIds = new ArrayList<ObjectIdentifier>();
            		
            		// A feature whose match is a system-type-1 entity outside a type-303 model is
            		// linked through its data-packaging entities. In every other case the matched
            		// entity is linked directly.
            		if (modelCache.getModel(versionId).getType() != 303 && 
            				objectType == 2 && 
            				entity.getEntityType().getSystemType() == 1) {
            			for (Entity e : services.getRepository().listDataPackagingEntities(sessionId, entity.getId(), 
            				new int[] { 7 }, new int[] { 2 }, null)) {
            				linkedIds.add(e.getId());
            			}
            		}
            		else {
        				linkedIds.add(entity.getId());
        			}

                    for (ObjectIdentifier stitchingId : services.getConnection().getStitchingIds(sessionId, model, versionId, null)) {
                        for (ObjectIdentifier repoObjectId : linkedIds) {
                           // Source connections record lineage from the repository object to the
                           // new object with link type 6. Others record it the other way round
                           // with type 5.
                           if (connection.isSource()) {
                               ((ConnectionInternal)services.getConnection()).addToLineageCache(sessionId, stitchingId, repoObjectId, 
                                                                                        id, (byte) 6);
                           }
                           else {
                               ((ConnectionInternal)services.getConnection()).addToLineageCache(sessionId, stitchingId, id, 
                                                                                        repoObjectId, (byte) 5);
                           }
                       }
                    }
            	}
            }
          
            return id;
        } catch (ServiceException e) {
            // Any ServiceException, including the duplicate check, is rethrown wrapped with the
            // same message.
            throw new ServiceException(e.getMessage(), e);
        }
    }
    
    /**
     * Keeps only relationships whose repository object the session may view, in their original
     * order. An empty input gives an empty array.
     */
    private Relationship[] filterRelationships(SessionHandle sessionId, 
                                 Collection<Relationship> relationships) throws AuthenticationException, AuthorizationException, 
                                                  ServiceException {
        ArrayList<Relationship> result = new ArrayList<Relationship>();
        if (!relationships.isEmpty()) {
            TreeSet<ObjectIdentifier> ids = new TreeSet<ObjectIdentifier>();
            for (Relationship rel : relationships) {
                ids.add(getRepoObjectId(sessionId, rel.getEntity().getId()));
            }
            TreeSet<ObjectIdentifier> viewableIds = new TreeSet<ObjectIdentifier>();
            for (ObjectIdentifier id : filterViewableObjects(sessionId, ids)) {
                viewableIds.add(id);
            }
            for (Relationship rel : relationships) {
                // The repository id is resolved again here rather than kept from the first pass.
                if (viewableIds.contains(getRepoObjectId(sessionId, rel.getEntity().getId()))) {
                    result.add(rel);
                }
            }
        }

        return result.toArray(new Relationship[result.size()]);
    }

    /**
     * Returns the viewable subset of ids as a sorted set without duplicates. An empty input
     * returns an empty set without calling authorization.
     */
    @SuppressWarnings("deprecation")
	private Collection<ObjectIdentifier> filterViewableObjects(SessionHandle sessionId,
                                 Collection<ObjectIdentifier> ids) throws AuthorizationException, AuthenticationException {
        TreeSet<ObjectIdentifier> res = new TreeSet<ObjectIdentifier>();
        if (!ids.isEmpty()) {
            // One bulk check first; only when it fails is each id checked on its own.
            if (services.getAuthorization().canViewObjects(sessionId,
                            ids.toArray(new ObjectIdentifier[ids.size()]))) {
                res.addAll(ids);
            } else {
                for (ObjectIdentifier id : ids) {
                    if (services.getAuthorization().canViewObject(sessionId, id)) {
                        res.add(id);
                    }
                }
            }
        }

        return res;
    }

}
