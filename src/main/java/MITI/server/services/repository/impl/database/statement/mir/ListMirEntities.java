package MITI.server.services.repository.impl.database.statement.mir;

import MITI.server.services.common.external.AttributeType;
import MITI.server.services.common.filters.Page;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListEntities;

import java.sql.SQLException;

/**
 * <pre>
 * Query to get a list of all objects with a given type.
 * 
 * Supports fetching additional attributes.
 * </pre>
 */
public class ListMirEntities extends ListEntities {

	/** Identifies model to query. */
	private ObjectIdentifier modelId;
	/** Types to fetch. */
	private int[] entityTypes;
	/** Fetch results for the given page. */
	private Page page;

	/**
	 * Create query.
	 * 
	 * @param modelId Identifies model to query.
	 * @param entityTypes Types to fetch.
	 * @param attributeTypes Attribute types to fetch.
	 * @param page Fetch results for the given page.
	 */
	public ListMirEntities(ObjectIdentifier modelId, int[] entityTypes, AttributeType[] attributeTypes, Page page) {
		super(attributeTypes);
		this.modelId = modelId;
		this.entityTypes = entityTypes;
		this.page = page;
	}

	/**
	 * Numbers rows by name in the page's sort order within one model, then keeps ranks startOffset
	 * to endOffset inclusive and returns them in that order.
	 */
	@Override
	protected void buildSql() throws SQLException {

		String sql = "SELECT c.model_id, c.class_id, c.class_definition_id, 0, c.object_name" + addMirAttributes("c") + "  " //
				+ "FROM (" //
				+ "    SELECT model_id, class_id, rn" //
				+ "      FROM (" //
				+ "        SELECT c.model_id, c.class_id, ROW_NUMBER() OVER (ORDER BY " + clobToString("c.object_name", 255) + " " + page.sort() + ") AS rn" //
				+ "          FROM mir_meta_class c" // 
				+ "	       WHERE " + inList("c.class_definition_id", entityTypes) + " AND c.model_id=?" //
				+ "        ) t" //
				+ "      WHERE t.rn BETWEEN ? AND ?" //
				+ "  ) o INNER JOIN mir_meta_class c ON (c.model_id=o.model_id AND c.class_id=o.class_id)" //
				+ "	ORDER BY o.rn ASC";
		// Binding order follows placeholder order: model, then page bounds.
		setInt(modelId.getModelId());
		setInt(page.startOffset());
		setInt(page.endOffset());

		setSql(sql);
	}

}
