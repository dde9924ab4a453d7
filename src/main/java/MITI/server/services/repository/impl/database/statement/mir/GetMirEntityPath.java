package MITI.server.services.repository.impl.database.statement.mir;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListEntities;

import java.sql.SQLException;

/**
 * <pre>
 * Query to get the full path to a given object.
 * </pre>
 */
public class GetMirEntityPath extends ListEntities {
	
	/** Entity id's to fetch. */
	private ObjectIdentifier entityId = null;
	/** Whether or not to include the entity or not*/
	private boolean includeObject = true;
	
	/**
	 * Create query.
	 * 
	 * @param entityId Identifies entity to fetch.
	 * @param includeObject Whether or not to include the entity or not. 
	 */
	public GetMirEntityPath(ObjectIdentifier entityId, boolean includeObject) {
		
		super(null); // no attributes
		this.entityId = entityId;
		this.includeObject = includeObject;
	}

	/**
	 * Walks aggregation links upward from the object, staying inside one model; rank 1 is the
	 * object itself and grows toward the root.
	 */
	@Override
	protected void buildSql() throws SQLException {
	
		String sql = "WITH " + getRecursiveKeyword() + " t(model_id, class_id, rnk) AS (" //
						+ "	SELECT ?, ?, 1 " + getFromDual() // start at the object itself
						+ " UNION ALL " //
						+ "	SELECT l.from_model_id, l.from_class_id, t.rnk+1" //
						+ "		FROM t" // 
						+ "			INNER JOIN mir_meta_association l ON (l.to_model_id=t.model_id AND l.to_class_id=t.class_id AND l.is_aggregation=1 AND l.from_model_id=l.to_model_id)" //
						+ ")" //
						+ "SELECT c.model_id, c.class_id, c.class_definition_id, 0, c.object_name" //
						+ "	FROM t" //
						+ "		INNER JOIN mir_meta_class c ON (c.model_id=t.model_id AND c.class_id=t.class_id)" //
						+ "	WHERE t.rnk!=?" // excludes the object itself unless requested
						+ "	ORDER BY t.rnk DESC"; // sort entities in correct order
		
		setInt(entityId.getModelId());
		setInt(entityId.getObjectId());
		// Rank 0 never occurs, so passing 0 keeps the object; passing 1 drops it.
		setInt(includeObject ? 0 : 1);

		setSql(sql);
	}

}
