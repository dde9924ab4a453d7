/* Replacement for the maker's library class XmlUtil: XML escaping and DOM element look-ups. */
package MITI.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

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
}
