/* Replacement for the maker's data quality library class TabularDataSampler: a sample of tabular data, its column headers and some of its records. */
package MITI.dataquality;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Its text (see DataSampler) has the type "tabular" and holds a header element per column, then a
 * record element per record with a value element per value (nil="true" for a null value).
 */
public class TabularDataSampler extends DataSampler
{
	static final String TYPE = "tabular";

	private final String[] headers;
	private final List<String[]> records = new ArrayList<String[]>();

	/**
	 * recordCount: the number of records of the data the sample is taken from.
	 */
	public TabularDataSampler(int recordCount, Date date, String[] headers)
	{
		super(recordCount, date);
		this.headers = headers.clone();
	}

	public String[] getHeaders()
	{
		return headers.clone();
	}

	/** The records of the sample, in the order they were added. */
	public List<String[]> getRecords()
	{
		return records;
	}

	public void addRecord(String[] record)
	{
		records.add(record);
	}

	@Override
	String getType()
	{
		return TYPE;
	}

	@Override
	void write(Document document, Element root)
	{
		for (String header : headers)
		{
			Element element = document.createElement("header");
			element.setTextContent(header);
			root.appendChild(element);
		}
		for (String[] record : records)
		{
			Element recordElement = document.createElement("record");
			for (String value : record)
			{
				Element element = document.createElement("value");
				if (value == null)
					element.setAttribute("nil", "true");
				else
					element.setTextContent(value);
				recordElement.appendChild(element);
			}
			root.appendChild(recordElement);
		}
	}

	static TabularDataSampler read(Element root, int recordCount, Date date)
	{
		NodeList headerNodes = root.getElementsByTagName("header");
		String[] headers = new String[headerNodes.getLength()];
		for (int i = 0; i < headers.length; i++)
			headers[i] = headerNodes.item(i).getTextContent();
		TabularDataSampler rv = new TabularDataSampler(recordCount, date, headers);
		NodeList recordNodes = root.getElementsByTagName("record");
		for (int i = 0; i < recordNodes.getLength(); i++)
		{
			NodeList valueNodes = ((Element) recordNodes.item(i)).getElementsByTagName("value");
			String[] record = new String[valueNodes.getLength()];
			for (int j = 0; j < record.length; j++)
			{
				Element value = (Element) valueNodes.item(j);
				record[j] = "true".equals(value.getAttribute("nil")) ? null : value.getTextContent();
			}
			rv.addRecord(record);
		}
		return rv;
	}
}
