/*
 * Caches external viewer definitions in two layers: bridge templates read once from an XML
 * resource on the classpath, and per-object viewers built from database rows joined to those
 * templates. The constructor makes sure the web URL custom attribute exists, then loads templates
 * before viewers, because building a viewer needs its template. Both getters hand back a new
 * ExternalViewer built from the cached entry, not the cached instance itself. The per-object map
 * is guarded by locking on the map itself; the template map is written only during construction.
 */
package MITI.server.services.repository.impl;

import MITI.messages.MIR.MIRSDK;
import MITI.server.services.common.AuthenticationException;
import MITI.server.services.common.AuthorizationException;
import MITI.server.services.common.ServiceException;
import MITI.server.services.common.external.CustomAttribute;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.RepositoryDataSource;
import MITI.server.services.repository.impl.database.statement.repository.ListExternalViewers;
import MITI.server.services.repository.profiles.RepositoryProfiles;
import MITI.server.services.repository.viewers.ExternalViewer;
import MITI.util.XmlUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExternalViewerCache
{
	/**
	 * Name of the custom attribute whose id is passed to ListExternalViewers to select the stored
	 * viewer URLs.
	 */
	protected static final String EXTERNAL_URL = "system.weburl";

	/**
	 * Bridge id to template, filled by loadTemplates in the constructor and read afterwards
	 * without a lock.
	 */
	private HashMap<String, ExternalViewer> templates = new HashMap<String, ExternalViewer>();
	/**
	 * Object id to a viewer built from a template plus that object's URL; every access locks on
	 * this map.
	 */
	private TreeMap<ObjectIdentifier, ExternalViewer> viewers = new TreeMap<ObjectIdentifier, ExternalViewer>();
	private RepositoryDataSource ds;
	/**
	 * Looked up or created in the constructor; only its id is used afterwards, to query URL
	 * values.
	 */
	private CustomAttribute weburl;
	
	protected ExternalViewerCache(RepositoryDataSource ds, CustomAttributeCache cache) throws AuthenticationException, AuthorizationException, ServiceException
	{
		this.ds = ds;

	    weburl = cache.get(EXTERNAL_URL);
	    // When the attribute is not yet registered, it is created with id 0, named and scoped, and
	    // the id returned by cache.add replaces the 0.
	    if (weburl == null)
	    {
			weburl = new CustomAttribute(0);
			weburl.setName(EXTERNAL_URL);
			weburl.addScope(RepositoryProfiles.getEntityType(308, 0));
			weburl.setId(cache.add(weburl));
	    }
	    
	    // Order matters: loadViewers silently drops any row whose bridge id has no template, so
	    // templates must be in place first.
	    loadTemplates();
	    
	    // Passes null rather than an id list, whereas refresh passes the single object it reloads.
	    loadViewers(null);
	}

	/**
	 * Returns a new viewer made from the template for that bridge id, or null if the id is
	 * unknown, so the caller's changes do not reach the shared template.
	 */
	protected ExternalViewer get(String bridgeId)
	{
		ExternalViewer viewer = templates.get(bridgeId);
		if (viewer != null)
		    return new ExternalViewer(viewer);
		
		return null;
	}

	/**
	 * Only the map lookup is locked; the copy is made after the lock is released.
	 */
	protected ExternalViewer get(ObjectIdentifier objectId)
	{
		ExternalViewer viewer = null;
		
		synchronized (viewers)
		{
		    viewer = viewers.get(objectId);
		}

		if (viewer != null)
		    return new ExternalViewer(viewer);
		
		return null;
	}

	/**
	 * Removal and reload run under one lock, so get waits rather than seeing the gap; the nested
	 * lock in loadViewers is reentrant. An object with no valid row stays removed.
	 */
	protected void refresh(ObjectIdentifier objectId) throws ServiceException
	{
		synchronized (viewers)
		{
			viewers.remove(objectId);
			loadViewers(new int[]{objectId.getObjectId()});
		}
	}
	
	/**
	 * Reads bridge templates from a classpath XML resource. Any failure, including a missing
	 * resource, is logged and leaves the template map partly filled or empty.
	 */
	private void loadTemplates()
	{
		try (InputStream mirViewers = ExternalViewerCache.class.getResourceAsStream("/viewers/MIRWebViewers.xml"))
		{
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(mirViewers).getDocumentElement().getElementsByTagName("Bridge");
			
			for(int i = 0; i < nodes.getLength(); i++)
			{
				Element node = (Element)nodes.item(i);
				
				String bridgeId = node.getAttribute("id");
				String displayName = node.getAttribute("displayName");
				
				Element description = XmlUtil.getFirstElement(node, "Description");
				Element defaultViewer = XmlUtil.getFirstElement(node, "DefaultViewer");
				
				ExternalViewer viewer = new ExternalViewer(bridgeId, displayName, XmlUtil.getElementValue(description), XmlUtil.getElementValue(defaultViewer));
				
				// getElementsByTagName matches all descendants of the Bridge element, not only its
				// direct children.
				NodeList typeSpecificViewers = node.getElementsByTagName("TypeSpecificViewer");
				if (typeSpecificViewers != null)
				{					
					for (int j = 0; j < typeSpecificViewers.getLength(); j++)
					{
						Element typeSpecificViewer = (Element)typeSpecificViewers.item(j);
						
						viewer.addTypeSpecificParameters(typeSpecificViewer.getAttribute("profile"), typeSpecificViewer.getAttribute("type"), XmlUtil.getElementValue(typeSpecificViewer));
					}
				}
				
				// A repeated bridge id replaces the earlier template.
				templates.put(bridgeId, viewer);
			}
		}
		catch (Exception e)
		{
			MIRSDK.EXCEPTION.log(e, e.getMessage());
		}
	}

	private void loadViewers(int[] itemIds) throws ServiceException
	{
		// The statement runs before the lock below is taken; refresh already holds it, the
		// constructor does not.
		ListExternalViewers viewersStmt = new ListExternalViewers(weburl.getId(), itemIds);
		ds.executeStatement(viewersStmt);
		
		// This local map shadows the field; the cache itself is this.viewers.
		TreeMap<ObjectIdentifier, ExternalViewer> viewers = viewersStmt.getResults();
		
		synchronized (this.viewers)
		{
			for (Map.Entry<ObjectIdentifier, ExternalViewer> entry : viewers.entrySet())
			{
	    		ObjectIdentifier objectId = entry.getKey();
		
	    		ExternalViewer item = entry.getValue();
	    		
	    		// Rows with an empty bridge id or an empty URL are skipped and never cached.
	    		if (item.getBridgeId().isEmpty() || item.getUrl().isEmpty())
	    			continue;
	    		
	    	    // Each object gets its own copy of the template with its URL set.
	    	    ExternalViewer viewer = templates.get(item.getBridgeId());
	    	    if (viewer != null)
	    	    {
	    	    	viewer = new ExternalViewer(viewer);
	    	    	viewer.setUrl(item.getUrl());
	    	    	this.viewers.put(objectId, viewer);
	    	    }
			}
		}
	}
}
