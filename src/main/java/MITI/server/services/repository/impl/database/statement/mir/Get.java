/*
 * Loads object definitions, with names and attributes, for a list of object identifiers in one
 * UNION ALL query. Column 4 of each row is a marker: -2 for the class row that carries the name,
 * -1 for a custom attribute, otherwise an attribute definition id. processRow folds the rows into
 * one ObjectDefinition per identifier in allObjects, and processResults then copies them into
 * results in request order.
 */
package MITI.server.services.repository.impl.database.statement.mir;

import MITI.server.services.common.mir.AttributeValue;
import MITI.server.services.common.mir.ObjectDefinition;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.TreeMap;
import java.util.TreeSet;

public class Get extends Query<ObjectDefinition> {

	private ObjectIdentifier[] objectIdentifiers = null;
	/**
	 * These are the attribute definition ids to fetch; an empty set fetches every built-in
	 * attribute.
	 */
	private TreeSet<Integer> attributeIdentifiers = new TreeSet<Integer>();
	/**
	 * When true, a third union branch adds the custom attribute rows from mir_custom_attribute.
	 */
	private boolean allUdps = false;
	/**
	 * This per-run accumulator is created at the start of processResults, which processRow relies
	 * on.
	 */
	private TreeMap<ObjectIdentifier, ObjectDefinition> allObjects = null;

	public Get(ObjectIdentifier[] objectIdentifiers, short[] attributeIds, boolean allUdps) {
		this.objectIdentifiers = objectIdentifiers;
		// A null attributeIds leaves the set empty, which means no attribute filter.
		if (attributeIds != null) {
			for (short attributeId : attributeIds) {
				this.attributeIdentifiers.add((int) attributeId);
			}
		}
		this.allUdps = allUdps;
	}

	/**
	 * The columns are model id, class id, class definition id, object name, the marker or
	 * attribute id, the custom attribute name and the value.
	 */
	private static RowDef ROW = new RowDef(
		ColumnDef.INT,
		ColumnDef.INT,
		ColumnDef.INT,
		ColumnDef.STRING,
		ColumnDef.INT,
		ColumnDef.STRING,
		ColumnDef.STRING
	);

	@Override
	protected RowDef getRowDefinition() {
		return ROW;
	}

	@Override
	protected void processResults() throws SQLException {
		allObjects = new TreeMap<ObjectIdentifier, ObjectDefinition>();
		super.processResults();
		// this reorders the results to match those that were requested
		for (ObjectIdentifier identifier : objectIdentifiers) {
			// Identifiers that matched no row are skipped, and an identifier requested twice adds
			// the same definition twice.
			ObjectDefinition value = allObjects.get(identifier);
			if (value != null) {
				results.add(value);
			}
		}
	}

	@Override
	protected ObjectDefinition processRow(Row row) throws SQLException {
		ObjectIdentifier identifier = new ObjectIdentifier(row.getInt(0), row.getInt(1));
		ObjectDefinition value = allObjects.get(identifier);
		if (value == null) {
			// The object type comes from class_definition_id on whichever row arrives first for
			// the identifier; every union branch carries it.
			value = new ObjectDefinition(identifier, (short) row.getInt(2));
			allObjects.put(identifier, value);
		}
		// The id is narrowed to short before it is tested and stored.
		short attId = (short) row.getInt(4);
		// Built-in attribute rows use the id and the value in column 6, and custom rows use the
		// name in column 5; markers below -2 are ignored.
		if (attId >= 0) {
			value._addAttribute(new AttributeValue(attId, row.getString(6)));
		} else if (attId == -1) {
			value._addAttribute(new AttributeValue(row.getString(5), row.getString(6)));
		} else if (attId == -2) {
			// the object name
			value.setObjectName(row.getString(3));
		}
		// All the output is gathered in allObjects, so no per-row result is returned.
		return null;
	}

	public ObjectDefinition[] getResults() {
		return results.toArray(new ObjectDefinition[results.size()]);
	}

	/**
	 * Counts one for each object plus one for each of its attributes; for example, two objects
	 * with three and zero attributes give 5.
	 */
	protected int getNumResults() {
		int size = 0;
		if (results != null) {
			for (ObjectDefinition result : results) {
				size += 1 + (result.getAttributes() != null ? result.getAttributes().length : 0);
			}
		}
		return size;
	}

	@Override
	protected void buildSql() throws SQLException {
		// objIdTable supplies the body of the o common table expression, which every branch joins
		// against.
		String sql = "WITH o(model_id, object_id) AS " + objIdTable("", objectIdentifiers) +
				"SELECT c.model_id, c.class_id, c.class_definition_id, c.object_name, -2, NULL, NULL" +
					"\tFROM o" +
						"\t\tINNER JOIN mir_meta_class c ON (c.model_id=o.model_id AND c.class_id=o.object_id)" +
				" UNION ALL" +
				" SELECT a.model_id, a.class_id, a.class_definition_id, NULL, a.attribute_definition_id, NULL, a.val" +
					"\tFROM o" +
						"\t\tINNER JOIN mir_meta_attribute a ON (a.model_id=o.model_id AND a.class_id=o.object_id)";
		// The WHERE clause lands after the mir_meta_attribute branch only, so the class rows and
		// the custom rows are never filtered by attribute id.
		if (!attributeIdentifiers.isEmpty()) {
			sql = sql + " WHERE " + inList("a.attribute_definition_id", attributeIdentifiers);
		}
		if (allUdps) {
			sql = sql + " UNION ALL" +
					" SELECT u.model_id, u.class_id, u.class_definition_id, NULL, -1, u.udp_name, u.val" +
						"\tFROM o" +
							"\t\tINNER JOIN mir_custom_attribute u ON (u.model_id=o.model_id AND u.class_id=o.object_id)";
		}
		setSql(sql);
	}

}
