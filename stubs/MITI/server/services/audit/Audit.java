/* Stand-in for the hosting server's audit service: it keeps each event it is told, in memory, as one line of text. */
package MITI.server.services.audit;

import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.attachment.Attachment;
import MITI.server.services.common.external.Attribute;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.ids.ContentIdentifier;
import MITI.server.services.common.mir.ObjectIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Audit
{
	private final List<String> events = new ArrayList<String>();

	public void create(SessionHandle session, ObjectIdentifier parentId, ObjectIdentifier id, short type, String name)
	{
		record(session, "create", parentId, id, type, name);
	}

	public void delete(SessionHandle session, ObjectIdentifier parentId, Entity entity)
	{
		record(session, "delete", parentId, entity.getId(), entity.getName());
	}

	public void move(SessionHandle session, Entity entity, ObjectIdentifier oldParentId, ObjectIdentifier newParentId)
	{
		record(session, "move", entity.getId(), oldParentId, newParentId);
	}

	public void edit(SessionHandle session, ObjectIdentifier id, Collection<Attribute> attributes, Collection<Attribute> oldAttributes)
	{
		StringBuilder types = new StringBuilder();
		for (Attribute attribute : attributes)
		{
			types.append(types.length() == 0 ? "" : ",").append(attribute.getType().getId());
		}
		record(session, "edit", id, types);
	}

	public void link(SessionHandle session, ObjectIdentifier sourceId, ObjectIdentifier targetId, short associationType, int position)
	{
		record(session, "link", sourceId, targetId, associationType, position);
	}

	public void addAttachment(SessionHandle session, ContentIdentifier containerId, Attachment attachment)
	{
		record(session, "addAttachment", containerId, attachment.getId(), attachment.getName());
	}

	public void removeAttachment(SessionHandle session, ContentIdentifier containerId, Attachment attachment)
	{
		record(session, "removeAttachment", containerId, attachment.getId(), attachment.getName());
	}

	public void addTag(SessionHandle session, int tagId, int tagType, ObjectIdentifier objectId, String text)
	{
		record(session, "addTag", tagId, tagType, objectId, text);
	}

	public void editTag(SessionHandle session, int tagId, int tagType, ObjectIdentifier objectId, String text)
	{
		record(session, "editTag", tagId, tagType, objectId, text);
	}

	public void removeTag(SessionHandle session, int tagId, int tagType, ObjectIdentifier objectId, String text)
	{
		record(session, "removeTag", tagId, tagType, objectId, text);
	}

	private synchronized void record(SessionHandle session, String action, Object... values)
	{
		StringBuilder line = new StringBuilder().append(session.getUserId()).append(' ').append(action);
		for (Object value : values)
		{
			line.append(' ').append(value);
		}
		events.add(line.toString());
	}
}
