package MITI.server.services.repository.impl.database.statement.mir;

import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListEntities;

import java.sql.SQLException;

/**
 * <pre>
 * Query to get a set of objects and additional attributes (udp, etc.)
 * </pre>
 */
public class GetMirEntities extends ListEntities {

	/** Entity id's to fetch. */
	private ObjectIdentifier[] entityIds = null;

	/**
	 * Build query.
	 * 
	 * @param entityIds Entity id's to fetch.
	 * @param types Attribute types to fetch.
	 */
	public GetMirEntities(ObjectIdentifier[] entityIds, AttributeType[] types) {
		super(types);
		this.entityIds = entityIds;
	}

	/**
	 * Selects exactly the requested ids by joining a derived id table to mir_meta_class; ids with
	 * no matching class row are dropped, and row order follows the join, not the array.
	 */
	@Override
	protected void buildSql() throws SQLException {

		// The constant 0 fills the system type column so rows share the layout the other entity
		// queries use.
		setSql("SELECT c.model_id, c.class_id, c.class_definition_id, 0, c.object_name" + addMirAttributes("c") + "  " //
				+ "FROM " + objIdTable("o", entityIds) + " INNER " + getLoopJoinHint() //
				+ " JOIN mir_meta_class c ON (c.model_id=o.model_id AND c.class_id=o.object_id)");
	}

}
