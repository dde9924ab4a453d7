/* Stand-in for the hosting server's common type of the same name: the type of an entity attribute, a technical or business type id and a system type. */
package MITI.server.services.common.external;

public class AttributeType extends ExternalType
{
	public AttributeType()
	{
	}

	/**
	 * A type of the given id and no system type.
	 */
	public AttributeType(int id)
	{
		this.id = id;
	}

	public AttributeType(int id, int systemType)
	{
		super(id, systemType);
	}

	/**
	 * Types are equal when id and system type are; the display name does not count.
	 */
	@Override
	public boolean equals(Object o)
	{
		return o instanceof AttributeType && id == ((AttributeType) o).id && systemType == ((AttributeType) o).systemType;
	}

	@Override
	public int hashCode()
	{
		return 31 * id + systemType;
	}

	@Override
	public String toString()
	{
		return displayName != null && !displayName.isEmpty() ? displayName : String.valueOf(id);
	}
}
