/*
 * Lists every model id in model_info, turning each into an ObjectIdentifier whose object id is
 * fixed at 1.
 */
package MITI.server.services.repository.impl.database.statement.repository;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.Collection;

public class ListModelIds extends Query<ObjectIdentifier> {

	// output
	public Collection<ObjectIdentifier> getResults() {return results;}

	// Row definition
	private static RowDef ROW = new RowDef(new ColumnDef[]{
												ColumnDef.INT});
	protected RowDef getRowDefinition() {return ROW;}

	@Override
	protected ObjectIdentifier processRow(Row row) throws SQLException {
		// Only the model id is selected; the object part is the constant 1.
		return new ObjectIdentifier(row.getInt(0), 1);
	}

	protected void buildSql() throws SQLException {
		setSql("SELECT m.model_id FROM model_info m");
	}
}
