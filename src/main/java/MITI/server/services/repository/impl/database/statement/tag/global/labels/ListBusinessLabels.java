/*
 * For each label, counts the tagged entities inside the given models that have a business type,
 * and yields (label id, count) pairs through ListLabels.
 */
package MITI.server.services.repository.impl.database.statement.tag.global.labels;

import java.sql.SQLException;
import java.util.Collection;

public class ListBusinessLabels extends ListLabels {
	private Collection<Integer> modelIds = null;
	
	public ListBusinessLabels(Collection<Integer> modelIds) {
		this.modelIds = modelIds;
	}

	@Override
	protected void buildSql() throws SQLException {
		// No values are bound here, and modelIds is passed to inList without the null check that
		// the entity listings make.
		String sql = "SELECT o.tag_id, COUNT(*)"
			+ "\tFROM tag_model_object o"
			+ "\t\tINNER JOIN entity e ON (e.model_id=o.model_id AND e.object_id=o.object_id)"
			+ "\tWHERE " + inList("o.model_id", modelIds) 
			+" AND o.tag_type=" + (-3) + " AND e.business_type IS NOT NULL"
			+ "\tGROUP BY o.tag_id";
		setSql(sql);
	}

}
