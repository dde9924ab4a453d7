/* Replacement for the maker's data quality library class DataSampler: a sample of the data of an object (a table, a file), stored as XML text. */
package MITI.dataquality;

import MITI.util.XmlUtil;

import java.io.IOException;
import java.io.StringReader;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The text of a sample is XML: a dataSample element whose attributes give the kind of sample
 * (type), the number of records of the data it was taken from (recordCount) and when it was
 * taken (date, as in 2024-05-01T10:15:30.120Z), and whose content is that of the kind:
 * <pre>
 * &lt;dataSample type="tabular" recordCount="1200" date="2024-05-01T10:15:30.120Z"&gt;
 *   &lt;header&gt;ID&lt;/header&gt;&lt;header&gt;NAME&lt;/header&gt;
 *   &lt;record&gt;&lt;value&gt;1&lt;/value&gt;&lt;value nil="true"/&gt;&lt;/record&gt;
 * &lt;/dataSample&gt;
 * </pre>
 */
public abstract class DataSampler
{
	static final String ROOT = "dataSample";

	private final int recordCount;
	private final Date date;

	protected DataSampler(int recordCount, Date date)
	{
		this.recordCount = recordCount;
		this.date = date;
	}

	/** The text of the sample, which deserialize reads back. */
	public String serialize() throws IOException, ParserConfigurationException
	{
		Document document = newDocumentBuilderFactory().newDocumentBuilder().newDocument();
		Element root = document.createElement(ROOT);
		root.setAttribute("type", getType());
		root.setAttribute("recordCount", String.valueOf(recordCount));
		root.setAttribute("date", date.toInstant().toString());
		document.appendChild(root);
		write(document, root);
		try
		{
			return XmlUtil.toXml(document);
		}
		catch (TransformerException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	/** The sample a text written by serialize stands for. */
	public static DataSampler deserialize(String text) throws IOException, ParserConfigurationException, SAXException
	{
		Element root = parse(text, ROOT);
		int recordCount;
		Date date;
		try
		{
			recordCount = Integer.parseInt(root.getAttribute("recordCount"));
			date = Date.from(Instant.parse(root.getAttribute("date")));
		}
		catch (NumberFormatException | DateTimeParseException e)
		{
			throw new IOException("Invalid data sample: " + e.getMessage(), e);
		}
		if (TabularDataSampler.TYPE.equals(root.getAttribute("type")))
			return TabularDataSampler.read(root, recordCount, date);
		throw new IOException("Unknown kind of data sample: " + root.getAttribute("type"));
	}

	/** The kind of sample, the type attribute of its text. */
	abstract String getType();

	/** Writes the content of the sample under the root element. */
	abstract void write(Document document, Element root);

	/** The root element of an XML text, which must have the given name. */
	static Element parse(String text, String rootName) throws IOException, ParserConfigurationException, SAXException
	{
		Element root = newDocumentBuilderFactory().newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
		if (!root.getTagName().equals(rootName))
			throw new IOException("Not a " + rootName + ": " + root.getTagName());
		return root;
	}

	private static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory;
	}
}
