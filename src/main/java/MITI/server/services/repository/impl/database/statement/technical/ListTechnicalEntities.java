package MITI.server.services.repository.impl.database.statement.technical;

import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListEntities;

import java.sql.SQLException;

/**
 * List all technical entities of the requested types.
 */
public class ListTechnicalEntities extends ListEntities
{
	/**
	 * The repository model to be loaded.
	 */
	private ObjectIdentifier modelId;

	/**
	 * Entity types to be considered.
	 */
	private int[] entityTypes;

	/**
	 * @param modelId
	 *            The repository model ID.
	 * @param entityTypes
	 *            Entity types to be considered.
	 * @param custAttrRefs
	 *            If specified, custom attributes relative to the entity and administrative entities.
	 */
	public ListTechnicalEntities(ObjectIdentifier modelId, int[] entityTypes, AttributeType[] custAttrRefs)
	{
		// The custom attribute references are passed to the superclass, which adds their columns
		// through addEntityTechnicalAttributes.
		super(custAttrRefs);
		this.modelId = modelId;
		this.entityTypes = entityTypes;

	}

	/**
	 * {@inheritDoc}
	 */
	protected void buildSql() throws SQLException
	{
		String sql = "SELECT e.model_id, e.object_id, e.entity_type, e.system_type, e.object_name"
				+ addEntityTechnicalAttributes("e") + "\tFROM entity e" + "\tWHERE e.model_id=?";
		// Only the model part of modelId is used.
		setInt(modelId.getModelId());

		// Unlike the related-entity queries, this always adds the type filter, so entityTypes is
		// required here.
		sql += " AND " + inList("e.entity_type", entityTypes);
		setSql(sql);
	}

}
