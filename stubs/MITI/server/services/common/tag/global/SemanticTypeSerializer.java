/* Stand-in for the hosting server's common type of the same name: writes semantic types as XML and reads them back. */
package MITI.server.services.common.tag.global;

import MITI.server.services.common.ids.ContentIdentifier;
import MITI.server.services.common.ids.HashId;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.XmlUtil;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One type is the element
 * &lt;SemanticType name="..." dataType="..." personal="..."&gt;, holding a CompositeType element
 * per part name and a Term element (content="modelId.objectId", hash=serialized hash) when the
 * type has a term. A file holds such elements inside a SemanticTypes element.
 */
public class SemanticTypeSerializer
{
	public static String toXml(SemanticType type)
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element e = doc.createElement("SemanticType");
			e.setAttribute("name", type.getName());
			e.setAttribute("dataType", type.getDataType().name());
			e.setAttribute("personal", String.valueOf(type.isPersonal()));
			for (String name : type.getCompositeTypes())
			{
				Element c = doc.createElement("CompositeType");
				c.setTextContent(name);
				e.appendChild(c);
			}
			if (type.getTermId() != null)
			{
				Element t = doc.createElement("Term");
				ObjectIdentifier content = type.getTermId().getContentId();
				t.setAttribute("content", content.getModelId() + "." + content.getObjectId());
				t.setAttribute("hash", type.getTermId().getHashId().serialize());
				e.appendChild(t);
			}
			doc.appendChild(e);
			return XmlUtil.toXml(doc);
		}
		catch (Exception ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * The single type of the given XML, under the given id.
	 */
	public static SemanticType fromXml(int id, String xml)
	{
		return read(id, XmlUtil.parse(xml));
	}

	/**
	 * Every type of the given XML, a SemanticTypes element or a single SemanticType, each with
	 * id 0.
	 */
	public static Collection<SemanticType> fromXml(String xml)
	{
		ArrayList<SemanticType> types = new ArrayList<SemanticType>();
		Element root = XmlUtil.parse(xml);
		if (root.getTagName().equals("SemanticType"))
		{
			types.add(read(0, root));
		}
		else
		{
			for (Element e : XmlUtil.getElements(root, "SemanticType"))
			{
				types.add(read(0, e));
			}
		}
		return types;
	}

	private static SemanticType read(int id, Element e)
	{
		SemanticType type = new SemanticType(id, e.getAttribute("name"));
		if (!e.getAttribute("dataType").isEmpty())
		{
			type.setDataType(SemanticType.DataType.valueOf(e.getAttribute("dataType")));
		}
		type.setPersonal(Boolean.parseBoolean(e.getAttribute("personal")));
		for (Element c : XmlUtil.getElements(e, "CompositeType"))
		{
			type.addCompositeType(c.getTextContent());
		}
		for (Element t : XmlUtil.getElements(e, "Term"))
		{
			String[] content = t.getAttribute("content").split("\\.");
			type.setTermId(new ContentIdentifier(new ObjectIdentifier(Integer.parseInt(content[0]), Integer.parseInt(content[1])),
				HashId.deserialize(t.getAttribute("hash"))));
		}
		return type;
	}
}
