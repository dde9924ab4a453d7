/*
 * Lists the entities carrying one label whose entity_type is non-zero. It selects entity_type
 * where the business variant selects business_type, and passes no business attribute types to
 * ListEntities.
 */
package MITI.server.services.repository.impl.database.statement.tag.global.labels;

import MITI.server.services.repository.impl.database.statement.ListEntities;

import java.sql.SQLException;
import java.util.Collection;

public class ListLabeledTechnicalEntities extends ListEntities {
	private int labelId;
	private Collection<Integer> modelIds;
	
	public ListLabeledTechnicalEntities(int labelId, Collection<Integer> modelIds) {
		super(null);
		this.labelId = labelId;
		this.modelIds = modelIds;
	}

	@Override
	protected void buildSql() throws SQLException {
		String sql = "SELECT e.model_id, e.object_id, e.entity_type, e.system_type, e.object_name"
			+ "\tFROM tag_model_object o"
			+ "\t\tINNER JOIN entity e ON (e.model_id=o.model_id AND e.object_id=o.object_id)"
			+ "\tWHERE o.tag_id=? AND o.tag_type=? AND e.entity_type!=0";
		setInt(labelId);
		setInt(-3); // label tag type
		// With modelIds null the query spans all models; otherwise only the listed model ids
		// match.
		if (modelIds != null) {
			sql += " AND " + inList("o.model_id", modelIds);
		}
		setSql(sql);
	}
}
