package MITI.server.services.repository.impl.database.statement.mir;

import MITI.sdk.MIRMetaAttribute;
import MITI.sdk.MIRMetaClass;
import MITI.sdk.MIRMetaLink;
import MITI.server.services.common.mir.AttributeIdentifier;
import MITI.server.services.common.mir.AttributeValue;
import MITI.server.services.common.mir.LinkIdentifier;
import MITI.server.services.common.mir.LinkedObject;
import MITI.server.services.common.mir.ObjectDefinition;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Query to fetch objects with their links and attributes.
 */
public class ListObjs extends Query<ObjectDefinition> {

	/** Object id's to fetch. */
	private ObjectIdentifier[] objectIdentifiers;

	/** Whether or not to fetch normal links. */
	private boolean srcLinks;
	/** Whether or not to fetch reverse links. */
	private boolean dstLinks;

	/** Association types to fetch (normal). */
	private TreeSet<Integer> refLinkIds = new TreeSet<Integer>();
	/** Association types to fetch (reverse). */
	private TreeSet<Integer> revLinkIds = new TreeSet<Integer>();

	/** Attribute types to fetch for the given object. */
	private AttributeIdentifier[] attributeIdentifiers = null;

	/** To cache all available objects and links. */
	private TreeMap<ObjectIdentifier, ObjectDefinition> allObjects = null;

	/**
	 * Creates query.<br>
	 * 
	 * @param objectIdentifiers Object id's to fetch.
	 * @param associationTypes Association types to fetch.
	 * @param attributeIdentifiers Attributes to fetch.
	 */
	public ListObjs(ObjectIdentifier[] objectIdentifiers, short[] associationTypes, AttributeIdentifier[] attributeIdentifiers) {

		// The arrays are kept as given; processResults reads objectIdentifiers again, so it must
		// not change before the query runs.
		this.objectIdentifiers = objectIdentifiers;
		this.attributeIdentifiers = attributeIdentifiers;

		// convert link types
		if (associationTypes != null) {
			for (int i = 0; i < associationTypes.length; ++i) {

				MIRMetaLink link = MIRMetaLink.getByAssociationType(associationTypes[i]);
				// Links of type 1 or 2 are fetched from the other end, as incoming links of their
				// reverse id; every other id, or one with no MIRMetaLink, is fetched as outgoing.
				if (link != null && (link.getType() == 2 || link.getType() == 1)) {
					revLinkIds.add((int) link.getReverse().getID());
				} else {
					refLinkIds.add((int) associationTypes[i]);
				}
			}
		}

		// shortcuts to avoid useless query parts
		srcLinks = associationTypes == null || !refLinkIds.isEmpty();
		// A null associationTypes fetches both directions; an empty array fetches neither, as both
		// sets stay empty.
		dstLinks = associationTypes == null || !revLinkIds.isEmpty();
	}

	public ObjectDefinition[] getResults() {
		return results.toArray(new ObjectDefinition[results.size()]);
	}

	@Override
	protected RowDef getRowDefinition() {

		// Fixed columns: source ids, link id and reverse flag, then target ids, type and name;
		// attribute values follow from column 8.
		RowDef rowDef = new RowDef(ColumnDef.INT, ColumnDef.INT, // source
				ColumnDef.INT, ColumnDef.INT, // link type, reverse
				ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.STRING // destination
		);

		// add one column for each attribute
		if (attributeIdentifiers != null) {
			for (int i = 0; i < attributeIdentifiers.length; ++i) {
				rowDef.addColumn(ColumnDef.STRING);
			}
		}

		return rowDef;
	}

	/**
	 * Collects the rows into one definition per requested object.
	 */
	@Override
	protected void processResults() throws SQLException {

		// create a definition for each requested object up front
		allObjects = new TreeMap<ObjectIdentifier, ObjectDefinition>();
		// Definitions are created before rows arrive so processRow can attach links; type -1 stays
		// unless the object's own row is found.
		for (ObjectIdentifier identifier : objectIdentifiers) {
			ObjectDefinition obj = new ObjectDefinition(identifier, (short) -1);
			allObjects.put(obj, obj);
		}

		// parse results, add links and attributes
		super.processResults();

		// return definition for each requested object
		for (ObjectIdentifier identifier : objectIdentifiers) {
			// One result per requested id in the given order; duplicate ids share one definition.
			results.add(allObjects.get(identifier));
		}
	}

	@Override
	protected ObjectDefinition processRow(Row row) throws SQLException {

		// Every row's source is one of the requested objects, so the lookup finds the definition
		// made up front.
		ObjectDefinition obj = allObjects.get(new ObjectIdentifier(row.getInt(0), row.getInt(1)));

		// link type -1 marks the row of the object itself, whose attributes it carries
		short type = (short) row.getInt(2);
		ObjectDefinition target = obj;
		LinkIdentifier link = null;
		if (type == -1) {

			obj.setObjectType((short) row.getInt(6));
			obj.setObjectName(row.getString(7));
		} else {

			// switch target link
			if (row.getInt(3) == 1) {
				// Incoming rows carry the stored id; turning it back to its reverse reports the
				// link as seen from the requested object.
				type = MIRMetaLink.getByAssociationType(type).getReverse().getID();
			}
			link = new LinkIdentifier(type);

			target = new ObjectDefinition(row.getInt(4), row.getInt(5), (short) row.getInt(6), row.getString(7));
		}

		// add attributes
		if (attributeIdentifiers != null) {

			MIRMetaClass metaClass = MIRMetaClass.getByElementType(target.getObjectType());

			for (int i = 0; i < attributeIdentifiers.length; ++i) {

				// Attributes the target's class does not define are skipped; their column is
				// ignored.
				MIRMetaAttribute metaAttribute = metaClass.getAttributeByID(attributeIdentifiers[i].getType());
				if (metaAttribute == null) {
					continue;
				}

				AttributeValue attribute = new AttributeValue();
				attribute.setType(metaAttribute.getID());

				String value = row.getString(8 + i);
				Object v = null;
				// A missing value falls back to the class default, and parsing then formatting
				// gives stored values one canonical form.
				if (value == null) {
					v = metaAttribute.getDefaultValue();
				} else {
					v = metaAttribute.getValueFromString(value, false);
				}

				attribute.setValue(metaAttribute.getValueToString(v, false));

				target._addAttribute(attribute);
			}
		}

		if (link != null) {
			obj._addLink(new LinkedObject(target, link));
		}

		// Returns null because results are filled by processResults, not per row.
		return null;
	}

	/**
	 * Counts each object and each of its links.
	 */
	@Override
	protected int getNumResults() {
		int n = 0;

		if (results != null) {
			for (ObjectDefinition obj : results) {
				// Example: two objects with 3 and 0 links count 4 + 1 = 5.
				n += 1 + (obj.getLinks() != null ? obj.getLinks().length : 0);
			}
		}

		return n;
	}

	@Override
	protected void buildSql() throws SQLException {

		// Link id -1 marks each object's own row; reverse is 1 for rows read from the incoming
		// side.
		String sql = "WITH o(model_id, object_id) AS " + objIdTable("", objectIdentifiers) + ", " //

						+ "l(src_model_id, src_object_id, link_id, reverse, dst_model_id, dst_object_id, dst_object_type, dst_object_name) AS (" //

						// object
						+ "	SELECT c.model_id, c.class_id, -1, 0, c.model_id, c.class_id, c.class_definition_id, c.object_name" //
						+ "		FROM o"//
						+ "			INNER JOIN mir_meta_class c ON (c.model_id=o.model_id AND c.class_id=o.object_id)";

		// source links
		if (srcLinks) {
			sql += "	UNION ALL" //
					+ "	SELECT l.from_model_id, l.from_class_id, l.association_definition_id, 0, c.model_id, c.class_id, c.class_definition_id, c.object_name"//
					+ "		FROM o"//
					+ "			INNER JOIN mir_meta_association l ON (l.from_model_id=o.model_Id AND l.from_class_id=o.object_id)" //
					+ "			INNER JOIN mir_meta_class c ON (c.model_id=l.to_model_id AND c.class_id=l.to_class_id)";
			if (!refLinkIds.isEmpty()) {
				sql += " WHERE " + inList("l.association_definition_id", refLinkIds);
			}
		}

		// reverse links
		if (dstLinks) {
			sql += "	UNION ALL" //
					+ "	SELECT l.to_model_id, l.to_class_id, l.association_definition_id, 1, c.model_id, c.class_id, c.class_definition_id, c.object_name " //
					+ "		FROM o"//
					+ "			INNER JOIN mir_meta_association l ON (l.to_model_id=o.model_Id AND l.to_class_id=o.object_id)" //
					+ "			INNER JOIN mir_meta_class c ON (c.model_id=l.from_model_id AND c.class_id=l.from_class_id)";
			if (!revLinkIds.isEmpty()) {
				sql += " WHERE " + inList("l.association_definition_id", revLinkIds);
			}
		}

		// main query
		sql += ")SELECT l.src_model_id, l.src_object_id, l.link_id, l.reverse, l.dst_model_id, l.dst_object_id, l.dst_object_type, l.dst_object_name";

		// attributes
		if (attributeIdentifiers != null) {
			for (AttributeIdentifier attributeId : attributeIdentifiers) {
				// Each subquery binds its parameter in column order, matching the value columns
				// from column 8 in getRowDefinition.
				sql += ", (SELECT a.val FROM mir_meta_attribute a WHERE a.model_id=l.dst_model_id AND a.class_id=l.dst_object_id AND a.attribute_definition_id=?)";
				setInt(attributeId.getType());
			}
		}

		sql += " FROM l";
		setSql(sql);
	}

}
