/*
 * Walks a recursive WITH clause from one start object along associations of definitions 890 and
 * 893. It returns each reached pair that exists in mir_meta_class, the start object included, as
 * an ObjectIdentifier.
 */
package MITI.server.services.repository.impl.database.statement.repository;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.Collection;

/**
 * List the folder contents recursively i.e. all objects under the specified folders including those under sub-folders.
 * 
 */
public class ListFolderContents extends Query<ObjectIdentifier> {

	// input
	private ObjectIdentifier objId;
	
	public ListFolderContents(ObjectIdentifier objId) {
		this.objId = objId;
	}

	// output
	public Collection<ObjectIdentifier> getResults() {return results;}

	// Row definition
	private static final RowDef ROW = new RowDef(new ColumnDef[]{
			ColumnDef.INT,
			ColumnDef.INT});
			
	protected RowDef getRowDefinition() {return ROW;}

	@Override
	protected ObjectIdentifier processRow(Row row) throws SQLException {return new ObjectIdentifier(row.getInt(0), row.getInt(1));}

	protected void buildSql() throws SQLException {		
		// UNION ALL keeps duplicates, so an object reached by two paths appears twice.
		String sql = "WITH " + getRecursiveKeyword() + "o(model_id, object_id) AS (" +
			"	SELECT ?, ?" + getFromDual() +
			"	UNION ALL" +
			"	SELECT l.to_model_id, l.to_class_id FROM o " + 
					"INNER JOIN mir_meta_association l ON (l.from_model_id=o.model_id AND l.from_class_id=o.object_id AND l.association_definition_id IN (" +
						890 + "," +
						893 + 
						")" + 
					")) SELECT o.model_id, o.object_id " +
			"	FROM o" +
			"		INNER JOIN mir_meta_class c ON (c.model_id=o.model_id AND c.class_id=o.object_id)";

		// The two binds fill the seed row's placeholders in order, model id first, then object id.
		setInt(objId.getModelId());
		setInt(objId.getObjectId());

		setSql(sql);
	}
}
