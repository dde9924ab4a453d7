/*
 * Reads every custom_attribute row and turns each id/xml pair into a CustomAttribute through
 * CustomAttributeSerializer; getRowDefinition declares the int and string columns that processRow
 * reads, and getResults copies the collected results into an array.
 */
package MITI.server.services.repository.impl.database.statement.mir;

import MITI.server.services.common.external.CustomAttribute;
import MITI.server.services.repository.serialization.CustomAttributeSerializer;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;

/**
 * Query to fetch all available custom attributes.
 */
public class ListCustomAttributes extends Query<CustomAttribute> {

	public CustomAttribute[] getResults() {
		return results.toArray(new CustomAttribute[results.size()]);
	}

	/** Query result definition */
	private static final RowDef ROW = new RowDef(ColumnDef.INT, ColumnDef.STRING);

	@Override
	protected RowDef getRowDefinition() {
		return ROW;
	}

	@Override
	protected CustomAttribute processRow(Row row) throws SQLException {
		// Indexes 0 and 1 follow the column order of the SELECT in buildSql and of ROW, so all
		// three must change together.
		return CustomAttributeSerializer.fromXml(row.getInt(0), row.getString(1));
	}

	@Override
	protected void buildSql() throws SQLException {
		setSql("SELECT id, xml FROM custom_attribute");
	}

}
