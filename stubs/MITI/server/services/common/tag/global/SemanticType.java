/* Stand-in for the hosting server's common type of the same name: a semantic type, a global tag (type -6) whose stored text is its XML form. */
package MITI.server.services.common.tag.global;

import MITI.server.services.common.ids.ContentIdentifier;

import java.util.ArrayList;
import java.util.Collection;

public class SemanticType extends GlobalTag implements Comparable<SemanticType>
{
	/**
	 * The kind of data the type describes; a composite type is made of other semantic types,
	 * named in its composite types.
	 */
	public enum DataType
	{
		STRING,
		NUMBER,
		DATE,
		COMPOSITE
	}

	private DataType dataType = DataType.STRING;
	private boolean personal;
	private ArrayList<String> compositeTypes = new ArrayList<String>();
	private ContentIdentifier termId;

	public SemanticType(int id, String name)
	{
		super(id, -6, name);
	}

	/**
	 * A copy of the given type under the given id.
	 */
	public SemanticType(int id, SemanticType type)
	{
		this(id, type.getName());
		dataType = type.dataType;
		personal = type.personal;
		compositeTypes.addAll(type.compositeTypes);
		termId = type.termId;
	}

	public DataType getDataType()
	{
		return dataType;
	}

	public void setDataType(DataType dataType)
	{
		this.dataType = dataType;
	}

	/**
	 * Whether the type marks personal data, whose values are hidden from users who may not see
	 * restricted data.
	 */
	public boolean isPersonal()
	{
		return personal;
	}

	public void setPersonal(boolean personal)
	{
		this.personal = personal;
	}

	/**
	 * The names of the semantic types a composite type is made of.
	 */
	public Collection<String> getCompositeTypes()
	{
		return compositeTypes;
	}

	public void addCompositeType(String name)
	{
		compositeTypes.add(name);
	}

	public void removeCompositeType(String name)
	{
		compositeTypes.remove(name);
	}

	/**
	 * The glossary term that defines the type, or null.
	 */
	public ContentIdentifier getTermId()
	{
		return termId;
	}

	public void setTermId(ContentIdentifier termId)
	{
		this.termId = termId;
	}

	@Override
	public String getText()
	{
		return SemanticTypeSerializer.toXml(this);
	}

	/**
	 * Ordered by name, then id.
	 */
	@Override
	public int compareTo(SemanticType o)
	{
		int c = getName().compareTo(o.getName());
		return c != 0 ? c : Integer.compare(getId(), o.getId());
	}
}
