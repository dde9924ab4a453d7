/*
 * Fetches the labels attached to one model object and turns each joined global tag row into a
 * Label with its id and name.
 */
package MITI.server.services.repository.impl.database.statement.tag.global.labels;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.global.Label;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.Collection;

public class GetLabels extends Query<Label> {
	private ObjectIdentifier objId;
		
	public GetLabels(ObjectIdentifier objId) {
		this.objId = objId;
	}
	
	public Collection<Label> getResults() { return results; }
	
	/**
	 * Two columns, tag_id then text, read by position in processRow.
	 */
	private static RowDef ROW = new RowDef(ColumnDef.INT, ColumnDef.STRING);
	
	@Override
	protected RowDef getRowDefinition() {
		return ROW;
	}

	@Override
	protected Label processRow(Row row) throws SQLException {
		// The id goes through the constructor and the name comes from global_tag.text.
		final Label label = new Label(row.getInt(0));
		label.setName(row.getString(1));
		return label;
	}

	@Override
	protected void buildSql() throws SQLException {
		// tag type -3 is the label tag type
		setSql("SELECT t.tag_id, t.text "
			+ "FROM tag_model_object o "
			+ "INNER JOIN global_tag t ON (t.tag_id=o.tag_id AND t.tag_type=o.tag_type) "
			+ "WHERE o.model_id=? AND o.object_id=? AND o.tag_type=-3");
		// The bind order follows the placeholders: model id first, then object id.
		setInt(objId.getModelId());
		setInt(objId.getObjectId());
	}

}
