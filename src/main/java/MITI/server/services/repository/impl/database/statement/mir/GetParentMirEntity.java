package MITI.server.services.repository.impl.database.statement.mir;

import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListEntities;

import java.sql.SQLException;

/**
 * <pre>
 * Query to get a parent object and additional attributes (udp, etc.)
 * </pre>
 */
public class GetParentMirEntity extends ListEntities {

	/** Entity id's to fetch. */
	private ObjectIdentifier entityId = null;

	/**
	 * Create query.
	 * 
	 * @param entityId Identifies object to fetch parent for.
	 * @param types Attributes to fetch.
	 */
	public GetParentMirEntity(ObjectIdentifier entityId, AttributeType[] types) {
		super(types);
		this.entityId = entityId;
	}

	/**
	 * Parents are the sources of aggregation links that point to the object; several parents give
	 * several rows.
	 */
	@Override
	protected void buildSql() throws SQLException {

		String sql = "SELECT c.model_id, c.class_id, c.class_definition_id, 0, c.object_name" + addMirAttributes("c") + "  " //
				+ "FROM mir_meta_association l  " //
				+ "  INNER JOIN mir_meta_class c ON (c.model_id=l.from_model_id AND c.class_id=l.from_class_id)" //
				+ "  WHERE l.to_model_id=? AND l.to_class_id=? AND l.is_aggregation=1";
		setInt(entityId.getModelId());
		setInt(entityId.getObjectId());

		setSql(sql);
	}

}
