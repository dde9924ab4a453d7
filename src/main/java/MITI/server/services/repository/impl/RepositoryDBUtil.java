/*
 * Static checks on metamodel links between element types: finding or validating aggregation links,
 * which are link type 3, and reference links. Each failure throws a ServiceException carrying a
 * REPO message built from the element type names and link names, and nothing is returned except a
 * found link.
 */
package MITI.server.services.repository.impl;

import MITI.messages.MIRRepositoryImpl.REPO;
import MITI.sdk.MIRElementType;
import MITI.sdk.MIRMetaClass;
import MITI.sdk.MIRMetaLink;
import MITI.server.services.common.ServiceException;

public class RepositoryDBUtil
{
	/**
	 * Finds the one aggregation link of itemType whose target accepts linkedItemType; throws if
	 * there is none or more than one.
	 */
	public static MIRMetaLink getAggregationLink(short itemType, short linkedItemType) throws ServiceException
	{
		MIRMetaLink link = null;
		
		MIRMetaClass mc = MIRMetaClass.getByElementType(itemType);
		
		// The loop keeps scanning after a match so that a second matching link is caught.
		for(byte i = 0 ; i < mc.getLinkCount() ; i++)
		{
			MIRMetaLink candidate = mc.getLink(i);
			
			// link type 3: aggregation
			if(candidate.getType() == 3 && candidate.getDestinationMetaClass().isSuperClassOf(linkedItemType))
			{
				// Example: if two aggregation links both accept linkedItemType, the error names
				// the first match and the new candidate.
				if(link != null)
					throw new ServiceException(REPO.ERR_MULTIPLE_AGGREGATION_LINKS.getMessage(new Object[]{MIRElementType.getName(itemType), MIRElementType.getName(linkedItemType), link.getName(), candidate.getName()}));

				link = candidate;
			}
		}
		
		if(link == null)
			throw new ServiceException(REPO.ERR_NO_AGGREGATION_LINK.getMessage(new Object[]{MIRElementType.getName(linkedItemType),mc.getName()}));
		
		return link;
	}

	/**
	 * Rejects unknown association types and links of type 3 or 2; every other type is returned.
	 */
	public static MIRMetaLink getReferenceLink(short associationTypeId) throws ServiceException
	{
		MIRMetaLink link = MIRMetaLink.getByAssociationType(associationTypeId);
		
		if(link == null)
			throw new ServiceException(REPO.ERR_INVALID_ASSOCIATION_TYPE.getMessage(new Object[]{String.valueOf(associationTypeId)}));
		
		if(link.getType() == 3 || link.getType() == 2)
			throw new ServiceException(REPO.ERR_AGGREGATION_LINK.getMessage(new Object[0]));
		
		return link;
	}

	/**
	 * A link passes only if it is type 3, its owner accepts contextType and its destination
	 * accepts elementType; a null link reports an empty name.
	 */
	public static void checkAggregationLink(short contextType, MIRMetaLink link, short elementType) throws ServiceException
	{
		if(link == null)
			throw new ServiceException(REPO.ERR_INVALID_ASSOCIATION_TYPE.getMessage(new Object[]{""}));
		
		if(link.getType() != 3)
			throw new ServiceException(REPO.ERR_INVALID_ASSOCIATION_TYPE.getMessage(new Object[]{link.getName()}));
		
		if(!link.getOwner().isSuperClassOf(contextType) || !link.getDestinationMetaClass().isSuperClassOf(elementType))
			throw new ServiceException(REPO.ERR_INVALID_LINK_TYPE.getMessage(new Object[]{link.getName(), MIRElementType.getName(contextType), MIRElementType.getName(elementType)}));
	}

	/**
	 * Stricter than getReferenceLink: only type 0 passes, and owner and destination must accept
	 * the two given element types.
	 */
	public static void checkReferenceLink(short linkingItemType, MIRMetaLink link, short linkedItemType) throws ServiceException
	{
		if(link == null)
			throw new ServiceException(REPO.ERR_INVALID_ASSOCIATION_TYPE.getMessage(new Object[]{""}));
		
		if(link.getType() != 0)
			throw new ServiceException(REPO.ERR_INVALID_ASSOCIATION_TYPE.getMessage(new Object[]{link.getName()}));
		
		if(!link.getOwner().isSuperClassOf(linkingItemType) || !link.getDestinationMetaClass().isSuperClassOf(linkedItemType))
			throw new ServiceException(REPO.ERR_INVALID_LINK_TYPE.getMessage(new Object[]{link.getName(), MIRElementType.getName(linkingItemType), MIRElementType.getName(linkedItemType)}));
	}
}
