/*
 * For each label, counts the tagged entities within the given models whose entity_type is
 * non-zero, and yields (label id, count) pairs.
 */
package MITI.server.services.repository.impl.database.statement.tag.global.labels;

import java.sql.SQLException;
import java.util.Collection;

public class ListTechnicalLabels extends ListLabels {
	private Collection<Integer> modelIds;
	
	public ListTechnicalLabels(Collection<Integer> modelIds) {
		this.modelIds = modelIds;
	}

	@Override
	protected void buildSql() throws SQLException {
		// Nothing is bound here: the tag type is inlined and modelIds is always passed to inList.
		String sql = "SELECT o.tag_id, COUNT(*)"
				+ "\tFROM tag_model_object o"
				+ "\t\tINNER JOIN entity e ON (e.model_id=o.model_id AND e.object_id=o.object_id)"
				+ "\tWHERE " + inList("o.model_id", modelIds) 
				+" AND o.tag_type=" + (-3) + " AND e.entity_type!=0"
				+ "\tGROUP BY o.tag_id";
		setSql(sql);
	}
}
