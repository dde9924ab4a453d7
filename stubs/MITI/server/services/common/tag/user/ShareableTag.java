/* Stand-in for the hosting server's common type of the same name: a named user tag its owner can share with grantees; its stored text is the XML form of its fields. */
package MITI.server.services.common.tag.user;

import MITI.server.services.authentication.Authentication;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.XmlUtil;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ShareableTag extends UserTag
{
	/**
	 * The object id of the system user, owner of the system tags.
	 */
	public static final int SYSTEM_USER_ID = Authentication.SYSTEM_USER.getObjectId();

	private String name = "";
	private String description = "";
	private ArrayList<ObjectIdentifier> sharedWithGranteeIds = new ArrayList<ObjectIdentifier>();

	protected ShareableTag(int id, int type)
	{
		super(id, type);
	}

	protected ShareableTag(int id, ShareableTag tag)
	{
		super(id, tag);
		name = tag.name;
		description = tag.description;
		sharedWithGranteeIds.addAll(tag.sharedWithGranteeIds);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	/**
	 * Null is taken as an empty description.
	 */
	public void setDescription(String description)
	{
		this.description = description != null ? description : "";
	}

	/**
	 * The users and groups the tag is shared with; changes to the collection change the tag.
	 */
	public Collection<ObjectIdentifier> getSharedWithGranteeIds()
	{
		return sharedWithGranteeIds;
	}

	public void setSharedWithGranteeIds(Collection<ObjectIdentifier> ids)
	{
		sharedWithGranteeIds = new ArrayList<ObjectIdentifier>();
		if (ids != null)
		{
			sharedWithGranteeIds.addAll(ids);
		}
	}

	/**
	 * A tag is public when it is shared with anyone.
	 */
	public boolean isPublic()
	{
		return !sharedWithGranteeIds.isEmpty();
	}

	/**
	 * A system tag is one owned by the system user.
	 */
	public boolean isSystem()
	{
		return getUserId() != null && getUserId().getObjectId() == SYSTEM_USER_ID;
	}

	/**
	 * The element &lt;Tag name="..." description="..."&gt; holding a Grantee element
	 * (id="modelId.objectId") per grantee and what the subclass adds.
	 */
	@Override
	public String getText()
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element e = doc.createElement("Tag");
			e.setAttribute("name", name);
			e.setAttribute("description", description);
			for (ObjectIdentifier id : sharedWithGranteeIds)
			{
				Element g = doc.createElement("Grantee");
				g.setAttribute("id", id.getModelId() + "." + id.getObjectId());
				e.appendChild(g);
			}
			writeText(e);
			doc.appendChild(e);
			return XmlUtil.toXml(doc);
		}
		catch (Exception ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Sets the fields from the text getText gives; an empty text clears them.
	 */
	@Override
	public void setText(String text)
	{
		name = "";
		description = "";
		sharedWithGranteeIds = new ArrayList<ObjectIdentifier>();
		Element e = null;
		if (text != null && !text.isEmpty())
		{
			e = XmlUtil.parse(text);
			name = e.getAttribute("name");
			description = e.getAttribute("description");
			for (Element g : XmlUtil.getElements(e, "Grantee"))
			{
				String[] id = g.getAttribute("id").split("\\.");
				sharedWithGranteeIds.add(new ObjectIdentifier(Integer.parseInt(id[0]), Integer.parseInt(id[1])));
			}
		}
		readText(e);
	}

	/**
	 * Adds the subclass's fields to the element of the text.
	 */
	protected abstract void writeText(Element e);

	/**
	 * Sets the subclass's fields from the element of the text, or to their defaults when it is
	 * null.
	 */
	protected abstract void readText(Element e);
}
