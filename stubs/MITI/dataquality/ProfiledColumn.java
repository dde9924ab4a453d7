/* Replacement for the maker's data quality library class ProfiledColumn: the data profiling results of a column, read from their XML text. */
package MITI.dataquality;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The text is XML: a profiledColumn element whose attribute countSemanticScans is the number of
 * values scanned for semantic types, holding a semanticTypeFrequency element with an item per
 * semantic type found (key: its name, value: how many scanned values it matched). Other content is
 * left unread.
 * <pre>
 * &lt;profiledColumn countSemanticScans="20"&gt;
 *   &lt;semanticTypeFrequency&gt;&lt;item key="Email" value="15"/&gt;&lt;/semanticTypeFrequency&gt;
 * &lt;/profiledColumn&gt;
 * </pre>
 */
public class ProfiledColumn
{
	private final long countSemanticScans;
	private final List<FrequencyListItem> semanticTypeFrequency = new ArrayList<FrequencyListItem>();

	private ProfiledColumn(long countSemanticScans)
	{
		this.countSemanticScans = countSemanticScans;
	}

	public static ProfiledColumn deserialize(String text) throws IOException, ParserConfigurationException, SAXException
	{
		Element root = DataSampler.parse(text, "profiledColumn");
		ProfiledColumn rv;
		try
		{
			rv = new ProfiledColumn(Long.parseLong(root.getAttribute("countSemanticScans")));
			NodeList frequencies = root.getElementsByTagName("semanticTypeFrequency");
			NodeList items = frequencies.getLength() == 0 ? null : ((Element) frequencies.item(0)).getElementsByTagName("item");
			for (int i = 0; items != null && i < items.getLength(); i++)
			{
				Element item = (Element) items.item(i);
				rv.semanticTypeFrequency.add(new FrequencyListItem(item.getAttribute("key"), Long.parseLong(item.getAttribute("value"))));
			}
		}
		catch (NumberFormatException e)
		{
			throw new IOException("Invalid profiled column: " + e.getMessage(), e);
		}
		rv.semanticTypeFrequency.sort(Comparator.comparingLong(FrequencyListItem::getValue).reversed());
		return rv;
	}

	/** The semantic types found, the most frequent first. */
	public List<FrequencyListItem> getSemanticTypeFrequency()
	{
		return semanticTypeFrequency;
	}

	/** The number of values scanned for semantic types. */
	public long getCountSemanticScans()
	{
		return countSemanticScans;
	}
}
