package MITI.server.services.repository.serialization;

import MITI.server.services.common.external.CustomAttribute;
import MITI.server.services.common.external.EntityType;
import MITI.util.XmlUtil;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes custom attribute definitions as XML and reads them back. One definition is the element
 * &lt;CustomAttribute name="..." dataType="..."&gt; holding a Scope element (id, systemType) per
 * entity type it applies to; a file holds such elements inside a CustomAttributes element. The id
 * is not written: the database keeps it beside the XML.
 */
public class CustomAttributeSerializer
{
	public static String toXml(CustomAttribute attribute)
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element e = doc.createElement("CustomAttribute");
			e.setAttribute("name", attribute.getName());
			// The enum constant's name is written and read back with valueOf. Renaming a DataType
			// constant therefore makes stored definitions unreadable.
			e.setAttribute("dataType", attribute.getDataType().name());
			for (EntityType scope : attribute.getScopes())
			{
				Element s = doc.createElement("Scope");
				s.setAttribute("id", String.valueOf(scope.getId()));
				s.setAttribute("systemType", String.valueOf(scope.getSystemType()));
				e.appendChild(s);
			}
			doc.appendChild(e);
			return XmlUtil.toXml(doc);
		}
		catch (Exception ex)
		{
			// Checked exceptions of the XML builder or writer are rethrown unchecked.
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * The definition of the given XML, under the given id.
	 */
	public static CustomAttribute fromXml(int id, String xml)
	{
		return read(id, XmlUtil.parse(xml));
	}

	/**
	 * Every definition of the given XML, a CustomAttributes element or a single CustomAttribute,
	 * each with id 0.
	 */
	public static Collection<CustomAttribute> fromXml(String xml)
	{
		ArrayList<CustomAttribute> attributes = new ArrayList<CustomAttribute>();
		Element root = XmlUtil.parse(xml);
		// Any other root is read as a container of CustomAttribute elements.
		if (root.getTagName().equals("CustomAttribute"))
		{
			attributes.add(read(0, root));
		}
		else
		{
			for (Element e : XmlUtil.getElements(root, "CustomAttribute"))
			{
				attributes.add(read(0, e));
			}
		}
		return attributes;
	}

	private static CustomAttribute read(int id, Element e)
	{
		CustomAttribute attribute = new CustomAttribute(id);
		attribute.setName(e.getAttribute("name"));
		// DOM gives "" for a missing attribute, and then setDataType is skipped. A name that is no
		// DataType constant makes valueOf throw IllegalArgumentException.
		if (!e.getAttribute("dataType").isEmpty())
		{
			attribute.setDataType(CustomAttribute.DataType.valueOf(e.getAttribute("dataType")));
		}
		for (Element s : XmlUtil.getElements(e, "Scope"))
		{
			// A Scope without a numeric id or systemType makes parseInt throw
			// NumberFormatException.
			attribute.addScope(new EntityType(Integer.parseInt(s.getAttribute("id")), Integer.parseInt(s.getAttribute("systemType"))));
		}
		return attribute;
	}
}
