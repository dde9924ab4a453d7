/* Replacement for the maker's library class XmlUtil: XML escaping, DOM element look-ups, and XML texts parsed and written. */
package MITI.util;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XmlUtil
{
	/**
	 * Escapes the text for XML content or a quoted attribute value; tabs and line breaks become
	 * character references so they survive attribute value normalization.
	 */
	public static String escapeXml(String text)
	{
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				case '\t': sb.append("&#9;"); break;
				case '\n': sb.append("&#10;"); break;
				case '\r': sb.append("&#13;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the first child element of the parent with the given tag name, or null.
	 */
	public static Element getFirstElement(Element parent, String name)
	{
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name))
			{
				return (Element) child;
			}
		}
		return null;
	}

	/**
	 * Returns the text content of the element, or null for no element.
	 */
	public static String getElementValue(Element element)
	{
		return element == null ? null : element.getTextContent();
	}

	/**
	 * Returns the child elements of the parent with the given tag name.
	 */
	public static List<Element> getElements(Element parent, String name)
	{
		ArrayList<Element> rv = new ArrayList<Element>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name))
			{
				rv.add((Element) child);
			}
		}
		return rv;
	}

	/**
	 * Returns the root element of the XML text; IllegalArgumentException when the text is not XML.
	 */
	public static Element parse(String xml)
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
				.getDocumentElement();
		}
		catch (Exception ex)
		{
			throw new IllegalArgumentException(ex);
		}
	}

	/**
	 * Returns the XML text of the document, without an XML declaration.
	 */
	public static String toXml(Document doc) throws TransformerException
	{
		StringWriter out = new StringWriter();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}
}
