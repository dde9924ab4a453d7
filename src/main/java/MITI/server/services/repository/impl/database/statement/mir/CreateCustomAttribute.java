/*
 * Inserts a custom attribute as its name plus its XML serialization and reads back an integer id
 * column through the row definition.
 */
package MITI.server.services.repository.impl.database.statement.mir;

import MITI.server.services.common.external.CustomAttribute;
import MITI.server.services.repository.serialization.CustomAttributeSerializer;
import MITI.util.database.ColumnDef;
import MITI.util.database.Row;
import MITI.util.database.RowDef;
import MITI.util.database.Update;

import java.sql.SQLException;

public class CreateCustomAttribute extends Update {

	private CustomAttribute udp;

	public CreateCustomAttribute(CustomAttribute udp) {
		this.udp = udp;
	}

	/**
	 * Returns the first id read back, or 0 when no row came back.
	 */
	public int getResult() {
		if (!results.isEmpty()) {
			return results.get(0);
		}
		return 0;
	}

	@Override
	protected RowDef getRowDefinition() {
		return new RowDef(ColumnDef.INT("id"));
	}

	@Override
	protected Integer processRow(Row row) {
		return row.getInt(0);
	}

	@Override
	public void buildSql() throws SQLException {
		setSql("INSERT INTO custom_attribute (name, xml) VALUES (?,?)");
		setString(udp.getName());
		// The whole attribute is stored in the xml column as CustomAttributeSerializer writes it.
		setString(CustomAttributeSerializer.toXml(udp));

	}

}
