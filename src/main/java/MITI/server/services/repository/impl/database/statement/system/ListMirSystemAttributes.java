/*
 * Lists a class's meta attributes in a model, optionally filtered by system type. It appends the
 * class's custom attributes when the filter is null or contains type 3 or 14. Both SELECTs yield
 * five matching columns for the UNION ALL: id, system type, a 0 or -1 marker, value, and a name
 * that is NULL for meta attributes. ListAttributes decodes them, and getResults sorts them by
 * Attribute.ByType.
 */
package MITI.server.services.repository.impl.database.statement.system;

import MITI.server.services.common.external.Attribute;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListAttributes;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class ListMirSystemAttributes extends ListAttributes {
	
	private ObjectIdentifier entityId = null;	
	private int[] attributeTypes = null;
	
	private boolean udps = false;
	
	public ListMirSystemAttributes(ObjectIdentifier entityId, int[] attributeTypes) {
		this.entityId = entityId;
		this.attributeTypes = attributeTypes;

		if(attributeTypes != null) {
			for(int type : attributeTypes) {
				// Type 3 or 14 in the requested list turns on the custom attribute branch; one
				// match is enough, so the scan stops.
				if(type == 3 || type == 14) {
					udps = true;
					return;
				}
			}
		}
	}
	
	@Override
	public List<Attribute> getResults() {
		// The sort runs on every call and reorders the inherited results list itself rather than a
		// copy.
		Collections.sort(results, Attribute.ByType);
		return results;
	}

	@Override
	protected void buildSql() throws SQLException {
		String sql = "SELECT a.attribute_definition_id, a.system_type, 0,"
						+ " a.val, NULL "
						+ " FROM mir_meta_attribute a "
						+ " WHERE a.model_id=? AND a.class_id=? AND a.system_type IS NOT NULL";
						
		setInt(entityId.getModelId());
		setInt(entityId.getObjectId());
		
		if(attributeTypes != null)
			sql += " AND " + inList("a.system_type", attributeTypes);
		
		// The custom branch has its own model and class placeholders, so both ids are bound a
		// second time after the first pair. Its rows all report system type 14 and are not
		// narrowed by attributeTypes.
		if(udps || attributeTypes==null) {
			sql += " UNION ALL SELECT u.udp_id, " + 14 + ", -1,"
					+ " u.val, u.udp_name "
					+ " FROM mir_custom_attribute u "
					+ " WHERE u.model_id=? AND u.class_id=?";
							
			setInt(entityId.getModelId());
			setInt(entityId.getObjectId());
		}
		
		setSql(sql);
	}

}
