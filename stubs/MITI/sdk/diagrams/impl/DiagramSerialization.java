/* Replacement for the maker's library class DiagramSerialization: writes a diagram as XML text and reads it back. */
package MITI.sdk.diagrams.impl;

import MITI.MIRException;
import MITI.sdk.diagrams.Diagram;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The text form: &lt;diagram id="7" name="Main"&gt;&lt;node object="12" label="Customer"/&gt;...&lt;/diagram&gt;
 */
public final class DiagramSerialization
{
	private DiagramSerialization()
	{
	}

	/** The diagram as XML text; indent puts each node on its own indented line. */
	public static String getString(Diagram diagram, boolean indent)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<diagram id=\"").append(diagram.getId()).append("\" name=\"").append(escape(diagram.getName())).append("\">");
		for (Diagram.Node node : diagram.getNodes())
		{
			if (indent)
				sb.append("\n\t");
			sb.append("<node object=\"").append(node.getObjectId()).append("\" label=\"").append(escape(node.getLabel())).append("\"/>");
		}
		if (indent && !diagram.getNodes().isEmpty())
			sb.append('\n');
		return sb.append("</diagram>").toString();
	}

	/** Reads the text form; id is the diagram's id when the text gives none. */
	public static Diagram parse(int id, String text) throws MIRException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
			if (!root.getTagName().equals("diagram"))
				throw new MIRException("Not a diagram: <" + root.getTagName() + ">");
			Diagram diagram = new Diagram(root.hasAttribute("id") ? Integer.parseInt(root.getAttribute("id")) : id, root.getAttribute("name"));
			NodeList nodes = root.getElementsByTagName("node");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element node = (Element) nodes.item(i);
				diagram.addNode(new Diagram.Node(Integer.parseInt(node.getAttribute("object")), node.getAttribute("label")));
			}
			return diagram;
		}
		catch (ParserConfigurationException | SAXException | IOException | NumberFormatException e)
		{
			throw new MIRException("Cannot read the diagram: " + e.getMessage());
		}
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;").replace("\n", "&#10;").replace("\t", "&#9;");
	}
}
