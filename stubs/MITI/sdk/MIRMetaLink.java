/* Replacement for the maker's library class MIRMetaLink: one side of an association of the metamodel. */
package MITI.sdk;

public final class MIRMetaLink
{
	/** A reference, stored from this side. */
	public static final byte REFERENCE = 0;
	/** The other side of a reference, stored from the other side. */
	public static final byte REVERSE_REFERENCE = 1;
	/** The side of an aggregated object, toward the object that aggregates it. */
	public static final byte REVERSE_AGGREGATION = 2;
	/** An aggregation, from the aggregating object to the objects it holds. */
	public static final byte AGGREGATION = 3;

	private final short id;
	private final String name;
	private final byte type;
	private final MIRMetaClass owner;
	private final MIRMetaClass destination;
	private final boolean unary;
	private MIRMetaLink reverse;

	MIRMetaLink(short id, String name, byte type, MIRMetaClass owner, MIRMetaClass destination, boolean unary)
	{
		this.id = id;
		this.name = name;
		this.type = type;
		this.owner = owner;
		this.destination = destination;
		this.unary = unary;
	}

	public static MIRMetaLink getByAssociationType(short type)
	{
		return MIRMetamodel.LINKS.get(type);
	}

	public short getID()
	{
		return id;
	}

	/** The role of the destination seen from the owner. */
	public String getName()
	{
		return name;
	}

	public byte getType()
	{
		return type;
	}

	public MIRMetaClass getOwner()
	{
		return owner;
	}

	public MIRMetaClass getDestinationMetaClass()
	{
		return destination;
	}

	/** True when an owner object is linked to at most one destination object. */
	public boolean isUnary()
	{
		return unary;
	}

	public MIRMetaLink getReverse()
	{
		return reverse;
	}

	void setReverse(MIRMetaLink reverse)
	{
		this.reverse = reverse;
	}
}
