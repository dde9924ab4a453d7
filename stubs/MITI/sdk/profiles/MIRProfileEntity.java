/* Replacement for the maker's library class MIRProfileEntity: an entity of a profile, the objects of a metamodel class (of a native type, if given) with their attributes and links. */
package MITI.sdk.profiles;

import java.util.ArrayList;
import java.util.List;

public final class MIRProfileEntity
{
	private final int id;
	private final String name;
	private final short elementType;
	private final String nativeType;
	private final boolean excluded;
	final List<MIRProfileAttribute> attributes = new ArrayList<MIRProfileAttribute>();
	final List<MIRProfileLink> links = new ArrayList<MIRProfileLink>();

	MIRProfileEntity(int id, String name, short elementType, String nativeType, boolean excluded)
	{
		this.id = id;
		this.name = name;
		this.elementType = elementType;
		this.nativeType = nativeType;
		this.excluded = excluded;
	}

	/** The id of the entity within its profile. */
	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	/** The metamodel class whose objects (and those of its subclasses) the entity stands for. */
	public short getElementType()
	{
		return elementType;
	}

	/** The native type the objects must have, or null for objects of any native type. */
	public String getNativeType()
	{
		return nativeType;
	}

	/** True when the entity is technical only: its objects are not shown as business entities. */
	public boolean isExcluded()
	{
		return excluded;
	}

	public MIRProfileAttribute[] getAttributes()
	{
		return attributes.toArray(new MIRProfileAttribute[attributes.size()]);
	}

	public MIRProfileLink[] getProfileLinks()
	{
		return links.toArray(new MIRProfileLink[links.size()]);
	}
}
