/* Replacement for the maker's model file reader: reads the objects of a model file (used by MIRMixCache). */
package MITI.sdk;

import MITI.MIRException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A model file is XML of this form, its first object being the model:
 * <pre>
 * &lt;mir&gt;
 *   &lt;object id="1" type="5"&gt;
 *     &lt;attribute type="174"&gt;Sales&lt;/attribute&gt;
 *     &lt;link type="1015" to="2"/&gt;
 *   &lt;/object&gt;
 *   ...
 * &lt;/mir&gt;
 * </pre>
 * Types are the element, attribute and association type numbers; a link written from either
 * side links both.
 */
public final class MIRModelReader
{
	private MIRModelReader()
	{
	}

	/**
	 * The objects of the file in file order, each with its object id from the file; the first is
	 * the model.
	 */
	public static List<MIRObject> read(File file) throws MIRException
	{
		return read(new InputSource(file.toURI().toString()), file.toString());
	}

	/**
	 * The objects of a model file's content, read from the stream, as read(File) gives them.
	 */
	public static List<MIRObject> read(InputStream in) throws MIRException
	{
		return read(new InputSource(in), "content");
	}

	private static List<MIRObject> read(InputSource source, String file) throws MIRException
	{
		Element root;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = factory.newDocumentBuilder().parse(source).getDocumentElement();
		}
		catch (ParserConfigurationException | SAXException | IOException e)
		{
			throw new MIRException("Cannot read the model file " + file + ": " + e.getMessage());
		}
		NodeList objectNodes = root.getElementsByTagName("object");
		Map<Integer, MIRObject> objects = new TreeMap<Integer, MIRObject>();
		List<MIRObject> rv = new ArrayList<MIRObject>();
		for (int i = 0; i < objectNodes.getLength(); i++)
		{
			Element node = (Element) objectNodes.item(i);
			short type = toShort(node, "type");
			MIRMetaClass metaClass = MIRMetaClass.getByElementType(type);
			MIRObject object = metaClass == null ? null : metaClass.newObject();
			if (object == null)
				throw new MIRException("The model file " + file + " holds an object of element type " + MIRElementType.toString(type) + ", which a model cannot hold");
			object.setObjectId(toInt(node, "id"));
			if (objects.put(object.getObjectId(), object) != null)
				throw new MIRException("The model file " + file + " holds object id " + object.getObjectId() + " twice");
			rv.add(object);
		}
		if (rv.isEmpty() || !(rv.get(0) instanceof MIRModel))
			throw new MIRException("The model file " + file + " does not start with a model");
		for (int i = 0; i < objectNodes.getLength(); i++)
		{
			Element node = (Element) objectNodes.item(i);
			MIRObject object = rv.get(i);
			NodeList attributes = node.getElementsByTagName("attribute");
			for (int j = 0; j < attributes.getLength(); j++)
			{
				Element attribute = (Element) attributes.item(j);
				MIRMetaAttribute metaAttribute = object.getMetaClass().getAttributeByID(toShort(attribute, "type"));
				Object value = metaAttribute == null ? null : metaAttribute.getValueFromString(attribute.getTextContent(), false);
				if (value == null)
					throw new MIRException("Object " + object.getObjectId() + " of the model file " + file + " has an invalid attribute " + attribute.getAttribute("type"));
				object.setValue(metaAttribute.getID(), value);
			}
			NodeList links = node.getElementsByTagName("link");
			for (int j = 0; j < links.getLength(); j++)
			{
				Element link = (Element) links.item(j);
				MIRObject target = objects.get(toInt(link, "to"));
				try
				{
					object.addLink(toShort(link, "type"), target);
				}
				catch (IllegalArgumentException | NullPointerException e)
				{
					throw new MIRException("Object " + object.getObjectId() + " of the model file " + file + " has an invalid link " + link.getAttribute("type") + " to " + link.getAttribute("to"));
				}
			}
		}
		return rv;
	}

	private static int toInt(Element node, String name) throws MIRException
	{
		try
		{
			return Integer.parseInt(node.getAttribute(name));
		}
		catch (NumberFormatException e)
		{
			throw new MIRException("Invalid " + name + " \"" + node.getAttribute(name) + "\" in a model file");
		}
	}

	private static short toShort(Element node, String name) throws MIRException
	{
		try
		{
			return Short.parseShort(node.getAttribute(name));
		}
		catch (NumberFormatException e)
		{
			throw new MIRException("Invalid " + name + " \"" + node.getAttribute(name) + "\" in a model file");
		}
	}
}
