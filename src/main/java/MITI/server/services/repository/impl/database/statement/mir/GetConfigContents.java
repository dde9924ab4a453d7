/*
 * Finds the source objects of system_type 2 relationships that point at the class reached from an
 * object through association definition 395, keeping only sources in models of type 302.
 */
package MITI.server.services.repository.impl.database.statement.mir;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.Collection;

public class GetConfigContents extends Query<ObjectIdentifier> {

	private ObjectIdentifier objId;

	public GetConfigContents(ObjectIdentifier objId) {
		this.objId = objId;
	}

	/**
	 * Holds one identifier per matching relationship row, so a source can repeat when several rows
	 * share it.
	 */
	public Collection<ObjectIdentifier> getResults() {
		return results;
	}

	private static RowDef ROW = new RowDef(ColumnDef.INT, ColumnDef.INT);

	@Override
	protected RowDef getRowDefinition() {
		return ROW;
	}

	@Override
	protected ObjectIdentifier processRow(Row row) throws SQLException {
			return new ObjectIdentifier(row.getInt(0), row.getInt(1));
	}

	@Override
	protected void buildSql() throws SQLException {
		String sql = "SELECT r.src_model_id, r.src_object_id" +
					"\tFROM mir_meta_association l" +
						"\t\tINNER JOIN relationship r ON (r.dst_model_id=l.to_class_id AND r.dst_object_id=1 AND r.system_type=2)" +
						"\t\tINNER JOIN model_info m ON (m.model_id=r.src_model_id AND m.model_type=302)" +
					"\tWHERE l.from_model_id=? AND l.from_class_id=? AND l.association_definition_id=395";
		// The object's model and class ids fill the two placeholders; all the other filters are
		// literal values in the SQL.
		setInt(objId.getModelId());
		setInt(objId.getObjectId());
		setSql(sql);
	}

}
