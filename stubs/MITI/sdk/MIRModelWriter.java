/* Replacement for the maker's model file writer: writes model objects in the form MIRModelReader reads. */
package MITI.sdk;

import MITI.util.XmlUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public final class MIRModelWriter
{
	private MIRModelWriter()
	{
	}

	/**
	 * The objects as a model file (see MIRModelReader), each under its object id: the model first,
	 * then the others in the order they were made, so that reading the file back makes them in the
	 * same order and keeps the order of linked objects. Each object gets the attribute values set on
	 * it and its links from the aggregating or referencing side; links to objects not written are
	 * left out.
	 */
	public static String write(MIRModel model, Collection<? extends MIRObject> objects)
	{
		List<MIRObject> others = new ArrayList<MIRObject>();
		Set<MIRObject> written = Collections.newSetFromMap(new IdentityHashMap<MIRObject, Boolean>());
		written.add(model);
		for (MIRObject object : objects)
			if (written.add(object))
				others.add(object);
		others.sort(MIRObject.ORDER);
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mir>\n");
		write(sb, model, written);
		for (MIRObject object : others)
			write(sb, object, written);
		sb.append("</mir>\n");
		return sb.toString();
	}

	private static void write(StringBuilder sb, MIRObject object, Set<MIRObject> written)
	{
		sb.append("\t<object id=\"").append(object.getObjectId()).append("\" type=\"").append(object.getElementType()).append("\">\n");
		for (Map.Entry<Short, Object> value : object.getValues().entrySet())
		{
			MIRMetaAttribute attribute = MIRMetaAttribute.getByAttributeType(value.getKey());
			sb.append("\t\t<attribute type=\"").append(value.getKey()).append("\">");
			sb.append(XmlUtil.escapeXml(attribute.getValueToString(value.getValue(), false)));
			sb.append("</attribute>\n");
		}
		for (Map.Entry<Short, SortedSet<MIRObject>> link : object.getLinks().entrySet())
		{
			byte type = MIRMetaLink.getByAssociationType(link.getKey()).getType();
			if (type != MIRMetaLink.AGGREGATION && type != MIRMetaLink.REFERENCE)
				continue;
			for (MIRObject target : link.getValue())
				if (written.contains(target))
					sb.append("\t\t<link type=\"").append(link.getKey()).append("\" to=\"").append(target.getObjectId()).append("\"/>\n");
		}
		sb.append("\t</object>\n");
	}
}
