/* Stand-in for the hosting server's common type of the same name: an object's id within its model. */
package MITI.server.services.common.mir;

public class ObjectIdentifier implements Comparable<ObjectIdentifier>
{
	private int modelId;
	private int objectId;

	public ObjectIdentifier(int modelId, int objectId)
	{
		this.modelId = modelId;
		this.objectId = objectId;
	}

	public ObjectIdentifier(ObjectIdentifier id)
	{
		this(id.modelId, id.objectId);
	}

	public int getModelId()
	{
		return modelId;
	}

	public int getObjectId()
	{
		return objectId;
	}

	/**
	 * For subclasses whose identity is set after construction.
	 */
	protected void setModelId(int modelId)
	{
		this.modelId = modelId;
	}

	protected void setObjectId(int objectId)
	{
		this.objectId = objectId;
	}

	@Override
	public int compareTo(ObjectIdentifier o)
	{
		int c = Integer.compare(modelId, o.modelId);
		return c != 0 ? c : Integer.compare(objectId, o.objectId);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ObjectIdentifier && compareTo((ObjectIdentifier) o) == 0;
	}

	@Override
	public int hashCode()
	{
		return 31 * modelId + objectId;
	}

	@Override
	public String toString()
	{
		return modelId + "." + objectId;
	}
}
