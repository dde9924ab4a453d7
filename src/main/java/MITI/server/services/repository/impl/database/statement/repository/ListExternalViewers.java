/*
 * Reads two attribute values for every class of definition 308 in the root model, builds an
 * ExternalViewer from them and stores it in an id-ordered map; buildSql binds the single parameter
 * and processRow fills the map row by row.
 */
package MITI.server.services.repository.impl.database.statement.repository;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.Repository;
import MITI.server.services.repository.viewers.ExternalViewer;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.TreeMap;

public class ListExternalViewers extends Query<ExternalViewer> {
	
	private int udpId;
	private int[] contentIds;
	/**
	 * Keyed by model and class id; a later row with the same id replaces the earlier viewer.
	 */
	private TreeMap<ObjectIdentifier, ExternalViewer> viewers = new TreeMap<ObjectIdentifier, ExternalViewer>();
	
	public ListExternalViewers(int udpId, int[] contentIds){
		this.udpId = udpId;
		this.contentIds = contentIds;
	}
	
	// output
	public TreeMap<ObjectIdentifier, ExternalViewer> getResults() {return viewers;}

	// Row definition
	private static RowDef ROW = new RowDef(new ColumnDef[]{
			ColumnDef.INT,
			ColumnDef.INT,
			ColumnDef.STRING,
			ColumnDef.STRING});
			
	protected RowDef getRowDefinition() {return ROW;}

	@Override
	protected ExternalViewer processRow(Row row) throws SQLException {
		ObjectIdentifier id = new ObjectIdentifier(row.getInt(0), row.getInt(1));
		// Null attribute values become empty strings, so the viewer never receives null as its
		// first or fourth argument.
		ExternalViewer viewer = new ExternalViewer(row.isNullValue(2) ? "" : row.getString(2), "", "", row.isNullValue(3) ? "" : row.getString(3));
		return viewers.put(id, viewer);
	}

	protected void buildSql() throws SQLException {
		String sql = "SELECT " +
			"c.model_id, c.class_id" +
			"	,(SELECT a.val FROM mir_meta_attribute a WHERE a.model_id=c.model_id AND a.class_id=c.class_id AND a.attribute_definition_id=" 
				+ 382 + ")" +
			"	,(SELECT a.val FROM mir_custom_attribute a WHERE a.model_id=c.model_id AND a.class_id=c.class_id AND a.udp_id=?)" +
			"	FROM mir_meta_class c" +
			"	WHERE c.model_id=" + Repository.ROOT.getModelId() + " AND c.class_definition_id=" + 308;

		// udpId binds the only placeholder, the one in the custom attribute subquery.
		setInt(udpId);
		// A null array keeps every matching class; otherwise only the given class ids are kept.
		if(contentIds != null)
			sql += " AND " + inList("c.class_id", contentIds);
		setSql(sql);
	}
}
