package MITI.server.services.repository.impl;

import MITI.MIRException;
import MITI.messages.MIRRepositoryImpl.REPO;
import MITI.sdk.MIRAssociationType;
import MITI.sdk.MIRAttributeType;
import MITI.sdk.MIRElementType;
import MITI.sdk.MIRMetaAttribute;
import MITI.sdk.MIRMetaClass;
import MITI.sdk.MIRMetaLink;
import MITI.sdk.MIR_Object;
import MITI.server.services.Services;
import MITI.server.services.authorization.AuthorizationInternal;
import MITI.server.services.common.AuthenticationException;
import MITI.server.services.common.AuthorizationException;
import MITI.server.services.common.IllegalNameException;
import MITI.server.services.common.LicenseException;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.external.Attribute;
import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.external.CustomAttribute;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.mir.AttributeValue;
import MITI.server.services.common.mir.ObjectDefinition;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.ModelInfo;
import MITI.server.services.repository.RepositoryInternal;
import MITI.server.services.repository.RepositoryUtil;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.serialization.DbProfileWriter;
import MITI.server.services.repository.impl.database.statement.mir.CreateMirRelationship;
import MITI.server.services.repository.impl.database.statement.mir.DeleteMirRelationship;
import MITI.server.services.repository.impl.database.statement.mir.SetMirAttribute;
import MITI.server.services.repository.impl.database.statement.mir.SetMirCustomAttribute;
import MITI.server.services.repository.impl.database.statement.mir.SetMirObjectName;
import MITI.server.services.repository.impl.database.statement.repository.GetContentId;
import MITI.server.services.search.internal.SearchInternal;
import MITI.util.DateUtil;
import MITI.util.database.MIRConnection;
import MITI.util.database.Transaction;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Implementation of the repository using a database.
 */
public class RepositoryImpl extends RepositoryInternal {
	
	/**
	 * The datasource.
	 */
	private RepositoryDataSource ds = null;
	
	/**
	 * The services.
	 */
	private Services services = null;
	
	/**
	 * The model cache.
	 */
	private ModelCache modelCache = null;
	
	/**
	 * The custom attribute cache.
	 */
	private CustomAttributeCache caCache = null;
	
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
				updateLastModificationTime(objId);
	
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

}
