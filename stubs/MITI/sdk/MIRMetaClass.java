/* Replacement for the maker's library class MIRMetaClass: a class of the metamodel, with its superclass, attributes and links. */
package MITI.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public final class MIRMetaClass
{
	private final short id;
	private final String name;
	private final MIRMetaClass superClass;
	private final Supplier<? extends MIRObject> factory;
	private final List<MIRMetaAttribute> ownAttributes = new ArrayList<MIRMetaAttribute>();
	private final List<MIRMetaLink> ownLinks = new ArrayList<MIRMetaLink>();

	MIRMetaClass(short id, String name, MIRMetaClass superClass, Supplier<? extends MIRObject> factory)
	{
		this.id = id;
		this.name = name;
		this.superClass = superClass;
		this.factory = factory;
	}

	public static MIRMetaClass getByElementType(short type)
	{
		return MIRMetamodel.CLASSES.get(type);
	}

	public short getID()
	{
		return id;
	}

	public short getElementType()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * True when the element type is this class or one of its subclasses.
	 */
	public boolean isSuperClassOf(short type)
	{
		for (MIRMetaClass c = getByElementType(type); c != null; c = c.superClass)
			if (c == this)
				return true;
		return false;
	}

	boolean isSubClassOf(short type)
	{
		for (MIRMetaClass c = this; c != null; c = c.superClass)
			if (c.id == type)
				return true;
		return false;
	}

	/**
	 * The attributes of the class, those of its superclasses first.
	 */
	public MIRMetaAttribute[] getAttributes()
	{
		List<MIRMetaAttribute> all = new ArrayList<MIRMetaAttribute>();
		if (superClass != null)
			all.addAll(List.of(superClass.getAttributes()));
		all.addAll(ownAttributes);
		return all.toArray(new MIRMetaAttribute[all.size()]);
	}

	public int getAttributeCount()
	{
		return getAttributes().length;
	}

	public MIRMetaAttribute getAttribute(int index)
	{
		return getAttributes()[index];
	}

	/**
	 * The attribute of this type if the class or a superclass has it, otherwise null.
	 */
	public MIRMetaAttribute getAttributeByID(short type)
	{
		for (MIRMetaClass c = this; c != null; c = c.superClass)
			for (MIRMetaAttribute a : c.ownAttributes)
				if (a.getID() == type)
					return a;
		return null;
	}

	/**
	 * The links leaving the class, those of its superclasses first.
	 */
	private List<MIRMetaLink> getLinks()
	{
		List<MIRMetaLink> all = new ArrayList<MIRMetaLink>();
		if (superClass != null)
			all.addAll(superClass.getLinks());
		all.addAll(ownLinks);
		return all;
	}

	public int getLinkCount()
	{
		return getLinks().size();
	}

	public MIRMetaLink getLink(int index)
	{
		return getLinks().get(index);
	}

	void addAttribute(MIRMetaAttribute attribute)
	{
		ownAttributes.add(attribute);
	}

	void addLink(MIRMetaLink link)
	{
		ownLinks.add(link);
	}

	/**
	 * A new object of the class; null for a class that has no objects of its own in a model.
	 */
	MIRObject newObject()
	{
		return factory == null ? null : factory.get();
	}
}
