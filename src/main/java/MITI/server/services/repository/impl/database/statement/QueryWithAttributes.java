/*
 * Extends a base query with one extra result column per requested attribute type. Subclasses
 * supply their own columns through getBaseRowDefinition and splice the SQL fragments from
 * addEntityBusinessAttributes, addEntityTechnicalAttributes or addMirAttributes into their select
 * list. After execution, buildAttributes copies the extra columns of each row onto an Entity. Each
 * fragment binds its parameters as it is built, so it must be appended where its placeholders fall
 * in bind order. getRowDefinition records where the extra columns start, so it has to run before
 * buildAttributes reads any row.
 */
package MITI.server.services.repository.impl.database.statement;

import MITI.server.services.common.external.Attribute;
import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.external.Entity;
import MITI.server.services.common.tag.TagStatus;
import MITI.server.services.repository.Repository;
import MITI.util.StringUtil;
import MITI.util.database.ColumnDef;
import MITI.util.database.MIRDataSource;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;

abstract public class QueryWithAttributes<T> extends Query<T> {
	/**
	 * Requested attribute types in column order; when null, no extra columns are added and every
	 * method here adds nothing.
	 */
	private AttributeType[] attributeTypes = null;
	/**
	 * Index of the first attribute column, equal to the base column count; only getRowDefinition
	 * sets it.
	 */
	private int offset;

	public QueryWithAttributes(AttributeType[] attributeTypes) {
		this.attributeTypes = attributeTypes;
	}

	protected final RowDef getRowDefinition() {
		RowDef rd = getBaseRowDefinition();
		// With three base columns, offset becomes 3 and the attribute at index c is read from
		// column 3 + c.
		offset = rd.getColumnDefinitions().size();
		if(attributeTypes != null)
			for(AttributeType at: attributeTypes)
				if (at.getSystemType() == -6)
					rd.addColumn(ColumnDef.ARRAY(null));
				else
					rd.addColumn(ColumnDef.STRING);
		return rd;
	}

	abstract protected RowDef getBaseRowDefinition();

	protected String addEntityBusinessAttributes(String prefix) throws SQLException {
		// Business attributes match on the absolute object id and the business_type column,
		// technical ones on the raw object id and attribute_type.
		return addAttributes(prefix + ".model_id", "ABS(" + prefix + ".object_id)", "business_type");
	}

	protected String addEntityTechnicalAttributes(String prefix) throws SQLException {
		return addAttributes(prefix + ".model_id", prefix + ".object_id", "attribute_type");
	}

	private String getString(String s) {
		// On Oracle a null value is replaced by EMPTY_CLOB() so the column always yields a CLOB;
		// other databases use the expression unchanged.
		return (db.getMIRDataSource().getDatabaseType() == MIRDataSource.DatabaseType.ORACLE) ? "COALESCE(" + s + ", EMPTY_CLOB())" : s;
	}

	@SuppressWarnings("deprecation")
	private String addAttributes(String modelId, String objectId, String type) throws SQLException {
		String sql = "";
		if(attributeTypes != null)
			for(AttributeType t: attributeTypes) {
				if (t.getSystemType() == -6) {
					// SQL Server needs the dbo. prefix on the listInt function; tags whose status
					// is REJECTED are left out.
					sql += ", (SELECT " + ((db.getMIRDataSource().getDatabaseType() == MIRDataSource.DatabaseType.SQLSERVER) ? "dbo." : "") + "listInt(t.tag_id) FROM tag_model_object t WHERE t.model_id=" + modelId + " AND t.object_id=" + objectId + " AND t.tag_type=? AND t.status<>" + TagStatus.REJECTED.ordinal() + ")";
					setInt(t.getSystemType());
				} else if (t.getSystemType() == -1000) {
					// Types -1000 to -1003 bind no parameters; all of their values are written
					// into the text.
					sql += ", (SELECT p.flags FROM data_packaging p WHERE p.model_id=" + modelId + " AND p.dst_object_id=" + objectId + " AND p.link_type=" + 7 +")";
				} else if (t.getSystemType() == -1001) {
					// Yields the text 'true' or 'false'; COALESCE turns the empty result of the
					// dual select into 'false'.
					sql += ", COALESCE((SELECT 'true' " + this.getFromDual() + 
							" WHERE EXISTS (SELECT l.* FROM mir_lineage_link l LEFT OUTER JOIN mir_lineage_link c ON (" +
							"c.from_model_id=l.to_model_id AND c.from_object_id=l.to_object_id AND c.to_model_id=c.from_model_id AND l.mapping_type=" + 6 +
							") WHERE l.from_model_id=" + modelId + " AND l.from_object_id=" + objectId + " AND l.to_model_id!=l.from_model_id AND COALESCE(c.mapping_type, l.mapping_type)=" + 1 +")), 'false')";
				} else if (t.getSystemType() == -1002) {
					sql += ", COALESCE((SELECT 'true' " + this.getFromDual() + " WHERE EXISTS (SELECT * FROM mir_lineage_link l WHERE " +
							"l.to_model_id=" + modelId + " AND l.to_object_id=" + objectId + " AND l.mapping_type=" + 1 + " AND l.from_model_id!=l.to_model_id)), 'false')";
				} else if (t.getSystemType() == -1003) {
					// Takes the latest audit event time for the object, and falls back to the
					// earliest date among the ROOT model's meta attributes whose class_id is the
					// model id.
					sql += ", util.toDateString(COALESCE((" +
							"SELECT MAX(a.time) FROM audit_event a WHERE a.model_id=" + modelId + " AND a.object_id=" + objectId + " GROUP BY a.model_id, a.object_id)," +
							"(SELECT MIN(util.toDate(a.val)) FROM mir_meta_attribute a WHERE a.model_id=" + Repository.ROOT.getModelId() + " AND a.class_id=" + modelId + " AND a.attribute_definition_id IN (" + 264 + "," + 225 +
							") AND util.compare(a.val, '')<>0 GROUP BY a.model_id, a.class_id)" +
							"))";
				} else if (t.getSystemType() == 14) {
					sql += ", (SELECT " + getString("a.val") + " FROM attribute a WHERE a.model_id=" + modelId + " AND a.object_id=" + objectId + " AND a.system_type=? AND a." + type + "=?)";
					setInt(t.getSystemType());
					setInt(t.getId());
				} else if (t.getSystemType() == 3) {
					sql += ", (SELECT " + getString("a.val") + " FROM attribute a INNER JOIN entity u ON (u.model_id=a.model_id AND u.object_id=a." + type + ") WHERE a.model_id=" + modelId + " AND a.object_id=" + objectId + " AND a.system_type=? AND a." + type + "=?";
					setInt(t.getSystemType());
					setInt(t.getId());
					// A non-empty display name further restricts the match to the entity whose
					// object_name compares equal; the closing parenthesis is added in either
					// branch.
					if(!t.getDisplayName().isEmpty()) {
						sql += " AND util.compare(u.object_name, ?)=0)";
						setString(t.getDisplayName());
					} else
						sql +=")";
				} else if (t.getSystemType() > 0) {
					// Any other positive system type matches rows whose type column is set, or
					// rows where both attribute_type and business_type are null.
					sql += ", (SELECT " + getString("a.val") + " FROM attribute a WHERE a.model_id=" + modelId + " AND a.object_id=" + objectId + " AND a.system_type=? AND (a." + type + " IS NOT NULL OR (a.attribute_type IS NULL AND a.business_type IS NULL)))";
					setInt(t.getSystemType());
				} else if (t.getSystemType() == 0) {
					// System type 0 selects by attribute id and excludes values stored under types
					// 14 and 3, which the branches above handle.
					sql += ", (SELECT " + getString("a.val") + " FROM attribute a WHERE a.model_id=" + modelId + " AND a.object_id=" + objectId + " AND a."+ type + "=? AND COALESCE(a.system_type, " + 0 + ") NOT IN (" + 14 + "," + 3 + "))";
					setInt(t.getId());
				} else
					throw new IllegalArgumentException("Unsupported attribute type");
			}
		return sql;
	}

	/**
	 * Keeps the same column contract as addAttributes but reads meta-model tables keyed by the
	 * prefix's model_id and class_id. Types 3 and 14 read custom attributes by udp id, -1003 reads
	 * attribute definition 225, 0 reads by the attribute id, and any other type reads by system
	 * type. No type is rejected here.
	 */
	protected String addMirAttributes(String prefix) throws SQLException {
		String sql = "";
		if(attributeTypes != null)
			for(AttributeType t: attributeTypes)
				if (t.getSystemType() == 3 || t.getSystemType() == 14) {
					sql += ", (SELECT " + getString("a.val") + " FROM mir_custom_attribute a WHERE a.model_id=" + prefix + ".model_id AND a.class_id=" + prefix + ".class_id AND a.udp_id=?)";
					setInt(t.getId());
				} else if (t.getSystemType() == -1003) {
					sql += ", (SELECT " + getString("a.val") + " FROM mir_meta_attribute a WHERE a.model_id=" + prefix + ".model_id AND a.class_id=" + prefix + ".class_id AND a.attribute_definition_id=?)";
					setInt(225);
				} else if (t.getSystemType() != 0) {
					sql += ", (SELECT " + getString("a.val") + " FROM mir_meta_attribute a WHERE a.model_id=" + prefix + ".model_id AND a.class_id=" + prefix + ".class_id AND a.system_type=?)";
					setInt(t.getSystemType());
				} else {
					sql += ", (SELECT " + getString("a.val") + " FROM mir_meta_attribute a WHERE a.model_id=" + prefix + ".model_id AND a.class_id=" + prefix + ".class_id AND a.attribute_definition_id=?)";
					setInt(t.getId());
				}
		return sql;
	}

	/**
	 * Null columns are skipped, so an entity receives only attributes that have values; -6 arrays
	 * are joined into one comma-separated string.
	 */
	protected void buildAttributes(Entity e, Row row) {
		if(attributeTypes != null)
			for (int c=0; c < attributeTypes.length; c++) {
				if (row.isNullValue(offset + c)) continue;
				AttributeType at = attributeTypes[c];
				if (at.getSystemType() == -6)
					e.addAttribute(new Attribute(at, StringUtil.join(row.getArray(offset + c), ",")));
				else
					e.addAttribute(new Attribute(at, row.getString(offset + c)));
			}
	}
}
