/*
 * Lists the entities carrying one label whose business_type is set. The business attribute columns
 * are added according to the attribute types handed to ListEntities.
 */
package MITI.server.services.repository.impl.database.statement.tag.global.labels;

import MITI.server.services.common.external.AttributeType;
import MITI.server.services.repository.impl.database.statement.ListEntities;

import java.sql.SQLException;
import java.util.Collection;

public class ListLabeledBusinessEntities extends ListEntities {
	private int labelId;
	private Collection<Integer> modelIds;
	
	public ListLabeledBusinessEntities(int labelId, Collection<Integer> modelIds, AttributeType[] businessAttrTypes) {
		super(businessAttrTypes);
		this.labelId = labelId;
		this.modelIds = modelIds;
	}

	@Override
	protected void buildSql() throws SQLException {
		String sql = "SELECT o.model_id, o.object_id, e.business_type, e.system_type, e.object_name" + addEntityBusinessAttributes("o")
			+ "\tFROM tag_model_object o"
			+ "\t\tINNER JOIN entity e ON (e.model_id=o.model_id AND e.object_id=o.object_id)"
			+ "\tWHERE o.tag_id=? AND o.tag_type=? AND e.business_type IS NOT NULL";
		// The bind order matches the two ? marks: label id first, then tag type.
		setInt(labelId);
		setInt(-3); // label tag type
		// A null modelIds leaves the model filter off, so labelled entities from every model are
		// returned.
		if (modelIds != null) {
			sql += " AND " + inList("o.model_id", modelIds);
		}
		setSql(sql);
	}
}
