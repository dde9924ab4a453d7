/* Replacement for the maker's library class MIRObject: an object of a model, with its id, attribute values and links. */
package MITI.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

public abstract class MIRObject
{
	private static final AtomicLong COUNTER = new AtomicLong();

	/** Linked objects are kept in the order they were made. */
	static final Comparator<MIRObject> ORDER = Comparator.comparingLong(o -> o.seq);

	private final long seq = COUNTER.incrementAndGet();
	private int modelId = 0;
	private int objectId = 0;
	// key: attribute type => value
	private final Map<Short, Object> values = new TreeMap<Short, Object>();
	// key: association type => linked objects
	private final Map<Short, SortedSet<MIRObject>> links = new TreeMap<Short, SortedSet<MIRObject>>();

	protected MIRObject()
	{
	}

	public abstract short getElementType();

	public MIRMetaClass getMetaClass()
	{
		return MIRMetaClass.getByElementType(getElementType());
	}

	public boolean isInstanceOf(short type)
	{
		return MIR_Object.isInstanceOf(getElementType(), type);
	}

	public int getModelId()
	{
		return modelId;
	}

	public void setModelId(int modelId)
	{
		this.modelId = modelId;
	}

	public int getObjectId()
	{
		return objectId;
	}

	public void setObjectId(int objectId)
	{
		this.objectId = objectId;
	}

	public String getName()
	{
		return (String) getValue(MIRAttributeType.MODEL_OBJECT_NAME);
	}

	public void setName(String name)
	{
		setValue(MIRAttributeType.MODEL_OBJECT_NAME, name);
	}

	/**
	 * The names from the outermost aggregating object down to this one, separated by '/'.
	 */
	public String getPath()
	{
		MIRObject parent = getAggregator();
		return parent == null ? getName() : parent.getPath() + "/" + getName();
	}

	/**
	 * The value of an attribute the object's class has, or the attribute's default when none was
	 * set.
	 */
	Object getValue(short attributeType)
	{
		Object value = values.get(attributeType);
		if (value == null)
		{
			MIRMetaAttribute attribute = getMetaClass().getAttributeByID(attributeType);
			if (attribute == null)
				throw new IllegalArgumentException(MIRAttributeType.toString(attributeType) + " is not an attribute of " + getMetaClass().getName());
			value = attribute.getDefaultValue();
		}
		return value;
	}

	void setValue(short attributeType, Object value)
	{
		if (getMetaClass().getAttributeByID(attributeType) == null)
			throw new IllegalArgumentException(MIRAttributeType.toString(attributeType) + " is not an attribute of " + getMetaClass().getName());
		values.put(attributeType, value);
	}

	/**
	 * The attribute values set on the object (not the defaults), by attribute type, as a read-only
	 * view.
	 */
	Map<Short, Object> getValues()
	{
		return Collections.unmodifiableMap(values);
	}

	/**
	 * Links this object to target and target back to this object through the reverse link. A
	 * unary side keeps only its newest object.
	 */
	void addLink(short associationType, MIRObject target)
	{
		MIRMetaLink link = MIRMetaLink.getByAssociationType(associationType);
		if (link == null || !link.getOwner().isSuperClassOf(getElementType()) || !link.getDestinationMetaClass().isSuperClassOf(target.getElementType()))
			throw new IllegalArgumentException(MIRAssociationType.toString(associationType) + " does not link " + getMetaClass().getName() + " to " + target.getMetaClass().getName());
		if (link.isUnary())
			for (MIRObject old : new ArrayList<MIRObject>(getLinked(associationType)))
				removeLink(associationType, old);
		if (link.getReverse().isUnary())
			for (MIRObject old : new ArrayList<MIRObject>(target.getLinked(link.getReverse().getID())))
				old.removeLink(associationType, target);
		linkSet(associationType).add(target);
		target.linkSet(link.getReverse().getID()).add(this);
	}

	void removeLink(short associationType, MIRObject target)
	{
		linkSet(associationType).remove(target);
		target.linkSet(MIRMetaLink.getByAssociationType(associationType).getReverse().getID()).remove(this);
	}

	private SortedSet<MIRObject> linkSet(short associationType)
	{
		return links.computeIfAbsent(associationType, k -> new TreeSet<MIRObject>(ORDER));
	}

	/**
	 * The objects linked through the association, as a read-only view.
	 */
	@SuppressWarnings("unchecked")
	<T extends MIRObject> SortedSet<T> getLinked(short associationType)
	{
		SortedSet<MIRObject> set = links.get(associationType);
		return (SortedSet<T>) (set == null ? Collections.<MIRObject>emptySortedSet() : Collections.unmodifiableSortedSet(set));
	}

	/**
	 * The objects linked through the association (of any kind, from this side), as a read-only
	 * view in the order they were made.
	 */
	public SortedSet<MIRObject> getLinkedObjects(short associationType)
	{
		return getLinked(associationType);
	}

	/**
	 * The objects linked from this side of every association, by association type, as a read-only
	 * view.
	 */
	Map<Short, SortedSet<MIRObject>> getLinks()
	{
		return Collections.unmodifiableMap(links);
	}

	/**
	 * The object linked through a unary association, or null.
	 */
	@SuppressWarnings("unchecked")
	<T extends MIRObject> T getLinkedObject(short associationType)
	{
		SortedSet<MIRObject> set = links.get(associationType);
		return set == null || set.isEmpty() ? null : (T) set.first();
	}

	/**
	 * The object that aggregates this one, or null.
	 */
	MIRObject getAggregator()
	{
		for (Map.Entry<Short, SortedSet<MIRObject>> e : links.entrySet())
			if (!e.getValue().isEmpty() && MIRMetaLink.getByAssociationType(e.getKey()).getType() == MIRMetaLink.REVERSE_AGGREGATION)
				return e.getValue().first();
		return null;
	}

	/**
	 * The objects linked from this side of an aggregation (aggregated == true) or of a reference
	 * (aggregated == false), by association type, then in the order they were made.
	 */
	List<MIRObject> getForwardLinked(boolean aggregated)
	{
		List<MIRObject> rv = new ArrayList<MIRObject>();
		for (Map.Entry<Short, SortedSet<MIRObject>> e : links.entrySet())
		{
			byte type = MIRMetaLink.getByAssociationType(e.getKey()).getType();
			if (aggregated ? type == MIRMetaLink.AGGREGATION : type == MIRMetaLink.REFERENCE)
				rv.addAll(e.getValue());
		}
		return rv;
	}
}
