package MITI.server.services.repository.impl.database.statement.mir;

import MITI.server.services.common.external.Attribute;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListAttributes;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * <pre>
 * Query to get specifiy attributes (generic and udps) for a given object.
 * </pre>
 */
public class ListMirAttributes extends ListAttributes {

	/** Object id to fetch. */
	private ObjectIdentifier entityId;
	/** Attribute types to fetch. */
	private int[] attributeTypes;
	/** Custom attributes to fetch. */
	private int[] customAttributeIds;

	/**
	 * Create query.
	 * 
	 * @param entityId Object id to fetch.
	 * @param attributeTypes Attribute types to fetch.
	 * @param customAttributeIds CustomAttributes to fetch.
	 */
	public ListMirAttributes(ObjectIdentifier entityId, int[] attributeTypes, int[] customAttributeIds) {

		this.entityId = entityId;
		this.attributeTypes = attributeTypes;
		this.customAttributeIds = customAttributeIds;
	}

	/**
	 * Sorts in place by type, so later calls see the same list already sorted.
	 */
	@Override
	public List<Attribute> getResults() {
		Collections.sort(results, Attribute.ByType);
		return results;
	}

	/**
	 * A null attributeTypes fetches all generic attributes; a null customAttributeIds fetches no
	 * custom attributes.
	 */
	@Override
	protected void buildSql() throws SQLException {

		String sql = "SELECT a.attribute_definition_id, 0, 0, a.val, NULL " //
						+ " FROM mir_meta_attribute a " //
						+ " WHERE a.model_id=? AND a.class_id=?";
		setInt(entityId.getModelId());
		setInt(entityId.getObjectId());

		if (attributeTypes != null) {
			sql += " AND " + inList("a.attribute_definition_id", attributeTypes);
		}

		// add the values of the requested custom attributes
		if (customAttributeIds != null) {
			// Bound here because these placeholders come after any bound by inList above and
			// before any inside the union.
			setInt(entityId.getModelId());
			setInt(entityId.getObjectId());
			// Every requested custom attribute yields a row, with a null value if the object has
			// none, since the value comes from a subquery.
			sql += " UNION ALL " //
					+ "SELECT u.id, 14, -1, " //
					+ "(SELECT v.val FROM mir_custom_attribute v WHERE v.model_id=? AND v.class_id=? AND v.udp_id=u.id), u.name " //
					+ " FROM custom_attribute u " //
					+ " WHERE " + inList("u.id", customAttributeIds);
		}

		setSql(sql);
	}

}
