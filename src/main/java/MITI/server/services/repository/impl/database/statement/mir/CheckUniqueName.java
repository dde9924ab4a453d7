/*
 * Checks whether a name is free among the classes linked from a parent through one association
 * definition. The query yields a row only when some linked class already matches the name, so
 * isUnique is true exactly when no row comes back.
 */
package MITI.server.services.repository.impl.database.statement.mir;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;

public class CheckUniqueName extends Query<Integer> {

	private ObjectIdentifier parentId;
	private int linkType;
	private ObjectIdentifier objId;
	private String name;

	public CheckUniqueName(ObjectIdentifier parentId, int linkType, String name, ObjectIdentifier objId) {
		this.parentId = parentId;
		this.linkType = linkType;
		this.objId = objId;
		this.name = name;
	}

	/**
	 * An empty result means the EXISTS test failed and no other linked class uses the name.
	 */
	public boolean isUnique() {
		return results.isEmpty();
	}

	private static RowDef ROW = new RowDef(ColumnDef.INT);

	@Override
	protected RowDef getRowDefinition() {
		return ROW;
	}

	@Override
	protected Integer processRow(Row row) throws SQLException {
		return row.getInt(0);
	}

	@Override
	protected void buildSql() throws SQLException {
		// SELECT 1 over getFromDual gives at most one row, and the EXISTS subquery decides whether
		// that row appears; the three link values are bound first to match the first placeholders.
		String sql = "SELECT 1" + getFromDual() +
					" WHERE EXISTS (SELECT *" +
							"\tFROM mir_meta_association l" +
								"\t\tINNER JOIN mir_meta_class c ON (l.to_model_id=c.model_id AND l.to_class_id=c.class_id)" +
							"\tWHERE l.from_model_id=? AND l.from_class_id=? AND l.association_definition_id=?";
		setInt(parentId.getModelId());
		setInt(parentId.getObjectId());
		setInt(linkType);
		sql = sql + " AND " + match("c.object_name", name, true);
		// When objId is given, that class itself is left out of the comparison, so keeping an
		// object's current name is not a clash; with null, every linked class counts.
		if (objId != null) {
			sql = sql + " AND NOT (c.model_id=? AND c.class_id=?)";
			setInt(objId.getModelId());
			setInt(objId.getObjectId());
		}
		// Closes the EXISTS subquery only after all the optional conditions have been appended.
		sql = sql + ")";
		setSql(sql);
	}

}
