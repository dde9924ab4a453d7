/*
 * Lists the entities of a model that have no object_hash row yet, each with its native id when one
 * exists. The query left-joins object_hash and keeps only the rows where no hash matched, and it
 * left-joins the system_type 4 attribute to carry its value. processRow then turns each row into
 * an Entity that holds the identifier and at most one NATIVE_ID attribute.
 */
package MITI.server.services.repository.impl.database.statement.ids;

import MITI.server.services.common.external.Attribute;
import MITI.server.services.common.external.AttributeSystemType;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.Collection;

public class ListUnHashedObjects extends Query<Entity> {

	private ObjectIdentifier modelId;

	public ListUnHashedObjects(ObjectIdentifier modelId) {
		this.modelId = modelId;
	}

	public Collection<Entity> getResults() {
		return results;
	}

	/**
	 * The columns are model id, object id and the attribute value, which can be NULL because of
	 * the outer join.
	 */
	private static RowDef ROW = new RowDef(ColumnDef.INT, ColumnDef.INT, ColumnDef.STRING);

	@Override
	protected RowDef getRowDefinition() {
		return ROW;
	}

	@Override
	protected Entity processRow(Row row) throws SQLException {
		// The entity gets only its identifier and, when present, the native id; no other
		// attributes are loaded.
		Entity entity = new Entity();
		entity.setId(new ObjectIdentifier(row.getInt(0), row.getInt(1)));
		String nativeId = row.isNullValue(2) ? "" : row.getString(2);
		// When no system_type 4 attribute exists the outer join gives NULL, read as an empty
		// string; an empty string is taken as no native id.
		if (!nativeId.isEmpty()) {
			entity.addAttribute(new Attribute(AttributeSystemType.NATIVE_ID, nativeId));
		}
		return entity;
	}

	@Override
	protected void buildSql() throws SQLException {
		// An entity with more than one system_type 4 attribute row comes back once for each of
		// those rows.
		String sql = "SELECT e.model_id, e.object_id, a.val" +
					"\tFROM entity e" +
						"\t\tLEFT OUTER JOIN object_hash h ON (h.model_id=e.model_id AND h.object_id=e.object_id)" +
						"\t\tLEFT OUTER JOIN attribute a ON (a.model_id=e.model_id AND a.object_id=e.object_id AND a.system_type=4)" +
					"\tWHERE e.model_id=? AND h.hash_id IS NULL";
		setInt(modelId.getModelId());
		setSql(sql);
	}

}
