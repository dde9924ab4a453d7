package MITI.server.services.repository.impl.database.statement.technical;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListAttributes;

import java.sql.SQLException;

/**
 * List the attributes of a technical entity.
 */
public class ListTechnicalAttributes extends ListAttributes
{
	/**
	 * The entity that owns the attributes.
	 */
	private ObjectIdentifier entityId = null;

	/**
	 * Attribute types to be considered. If null, then consider all types of attributes.
	 */
	private int[] attributeTypes = null;

	/**
	 * @param entityId
	 *            The ID of the technical entity for which the attributes are being requested.
	 * @param attributeTypes
	 *            Attribute types to be considered.
	 */
	public ListTechnicalAttributes(ObjectIdentifier entityId, int[] attributeTypes)
	{
		this.entityId = entityId;
		this.attributeTypes = attributeTypes;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void buildSql() throws SQLException
	{
		// The name column is looked up by system_type: a custom attribute name for 14, the name of
		// the referenced entity for 3, and NULL for anything else.
		String sql = "SELECT a.attribute_type, a.system_type, a.position, a.val"
				+ "\t, CASE"
				+ "\t\tWHEN a.system_type=" + 14
				+ " THEN (SELECT c.name FROM custom_attribute c WHERE c.id=a.attribute_type)"
				+ "\t\tWHEN a.system_type=" + 3
				+ " THEN (SELECT e.object_name FROM entity e WHERE e.model_id=a.model_id AND e.object_id=a.attribute_type)"
				+ "\t\tELSE NULL"
				+ "\tEND "
				+ " FROM attribute a "
				+ " WHERE a.model_id=? AND a.object_id=? AND a.attribute_type IS NOT NULL";
		// These two bindings fill the only placeholders, so the inList clause appended afterwards
		// adds none of its own.
		setInt(entityId.getModelId());
		setInt(entityId.getObjectId());
		// A null attributeTypes returns attributes of every type that is not null.
		if (attributeTypes != null)
			sql += " AND " + inList("a.attribute_type", attributeTypes);

		setSql(sql);
	}
}
