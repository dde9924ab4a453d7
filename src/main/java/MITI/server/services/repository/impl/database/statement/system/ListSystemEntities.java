/*
 * Lists the entities of one model whose system type is in the given array. Each row gives ids,
 * entity type, system type, name and the technical attribute columns that
 * addEntityTechnicalAttributes adds for the attribute types passed to ListEntities.
 */
package MITI.server.services.repository.impl.database.statement.system;

import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListEntities;

import java.sql.SQLException;

public class ListSystemEntities extends ListEntities {
	
	private ObjectIdentifier modelId;
	private int[] entityTypes;
	
	public ListSystemEntities(ObjectIdentifier modelId, int[] entityTypes, AttributeType[] types) {
		super(types);
		this.modelId = modelId;
		this.entityTypes = entityTypes;
	}

	@Override
	protected void buildSql() throws SQLException {
		String sql = "SELECT e.model_id, e.object_id, e.entity_type, e.system_type, e.object_name"
				+ addEntityTechnicalAttributes("e") 
				+ "\tFROM entity e "
				+ "\tWHERE " + inList("e.system_type", entityTypes)
				+ " AND e.model_id=?";
			
		// The one bind fills the e.model_id placeholder, taking only the model part of the
		// identifier.
		setInt(modelId.getModelId());
		setSql(sql);
	}

}
