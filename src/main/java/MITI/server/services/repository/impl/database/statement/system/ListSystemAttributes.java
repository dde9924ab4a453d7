/*
 * Lists the attributes of one object in a model that have a system type, optionally limited to
 * given system types. Each row gives the attribute type, system type, position and value, plus a
 * name. For system type 14 the name is looked up in custom_attribute by id. For system type 3 it
 * is the name of the entity whose object id equals attribute_type. Otherwise it is NULL.
 */
package MITI.server.services.repository.impl.database.statement.system;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListAttributes;

import java.sql.SQLException;

public class ListSystemAttributes extends ListAttributes {
	
	private ObjectIdentifier entityId = null;	
	private int[] attributeTypes = null;
		
	public ListSystemAttributes(ObjectIdentifier entityId, int[] attributeTypes) {
		this.entityId = entityId;
		this.attributeTypes = attributeTypes;
	}

	@Override
	protected void buildSql() throws SQLException {
		String sql = "SELECT a.attribute_type, a.system_type, a.position,"
						+ " a.val"
						+ "\t, CASE"
						+ "\t\tWHEN a.system_type=" + 14 + " THEN (SELECT c.name FROM custom_attribute c WHERE c.id=a.attribute_type)"
						+ "\t\tWHEN a.system_type=" + 3 + " THEN (SELECT e.object_name FROM entity e WHERE e.model_id=a.model_id AND e.object_id=a.attribute_type)"
						+ "\t\tELSE NULL"
						+ "\tEND "
						+ " FROM attribute a "
						+ " WHERE a.model_id=? AND a.object_id=? AND a.system_type IS NOT NULL";
						
		setInt(entityId.getModelId());
		setInt(entityId.getObjectId());
		
		// A null array leaves every system type in; the filter is ANDed onto the existing WHERE.
		if(attributeTypes != null) {
			sql += " AND " + inList("a.system_type", attributeTypes);
		}
				
		setSql(sql);
	}

}
