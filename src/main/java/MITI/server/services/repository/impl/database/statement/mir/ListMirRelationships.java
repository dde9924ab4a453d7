package MITI.server.services.repository.impl.database.statement.mir;

import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListRelationships;

import java.sql.SQLException;

/**
 * <pre>
 * Query to fetch relationships for a given obj.
 * </pre>
 */
public class ListMirRelationships extends ListRelationships {

	/** Association type to fetch */
	private int[] associationTypes = null;

	/**
	 * Create query.
	 * 
	 * @param identifier Fetches endpoints for this object.
	 * @param associationTypes Association type to fetch.
	 * @param attributeTypes Attribute types to fetch.
	 */
	public ListMirRelationships(ObjectIdentifier identifier, int[] associationTypes, AttributeType[] attributeTypes) {
		super(identifier, attributeTypes);
		this.associationTypes = associationTypes;
	}

	/**
	 * Lists outgoing links of the object with their targets; a null associationTypes returns links
	 * of every type.
	 */
	@Override
	protected void buildSql() throws SQLException {

		// is_aggregation and the association definition id describe the link; the zeros fill the
		// shared row layout.
		String sql = "SELECT c.model_id, c.class_id, c.class_definition_id, 0, c.object_name, 0, l.association_definition_id, l.is_aggregation, 0" //
						+ addMirAttributes("c") + "  " //
						+ "FROM mir_meta_association l  " //
						+ "  INNER JOIN mir_meta_class c ON (c.model_id=l.to_model_id AND c.class_id=l.to_class_id)" //
						+ "  WHERE l.from_model_id=? AND l.from_class_id=?";
		setInt(entityId.getModelId());
		setInt(entityId.getObjectId());
		if (associationTypes != null) {
			sql += " AND " + inList("l.association_definition_id", associationTypes);
		}

		setSql(sql);
	}

}
