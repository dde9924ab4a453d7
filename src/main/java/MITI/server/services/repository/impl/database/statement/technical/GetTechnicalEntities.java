package MITI.server.services.repository.impl.database.statement.technical;

import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListEntities;

import java.sql.SQLException;

/**
 * Returns a collection of technical entities.
 */
public class GetTechnicalEntities extends ListEntities
{
	/**
	 * The model ID and object IDs of the entities.
	 */
	private ObjectIdentifier[] entityIds = null;

	/**
	 * @param entityIds
	 *            The model ID and object IDs of the desired entities.
	 * @param custAttrRefs
	 *            If specified, custom attributes relative to the entity and administrative entities.
	 */
	public GetTechnicalEntities(ObjectIdentifier[] entityIds, AttributeType[] custAttrRefs)
	{
		// When custAttrRefs is given, the superclass adds the custom attribute columns through
		// addEntityTechnicalAttributes.
		super(custAttrRefs);
		this.entityIds = entityIds;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void buildSql() throws SQLException
	{
		// The ids come from the derived table built by objIdTable, not from bound placeholders, so
		// nothing is bound with setInt. The join to entity carries the loop join hint from
		// getLoopJoinHint.
		setSql("SELECT e.model_id, e.object_id, e.entity_type, e.system_type, e.object_name" + addEntityTechnicalAttributes("e")
				+ "  FROM " + objIdTable("o", entityIds)
				+ "    INNER " + getLoopJoinHint()
				+ " JOIN entity e ON (e.model_id=o.model_id AND e.object_id=o.object_id)");
	}
}
