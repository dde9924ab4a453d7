/*
 * Builds and maps one SQL query that finds links leading from or to a set of objects, optionally
 * widened by recursion over associations. buildSql puts the start objects in a WITH clause named
 * o, adding everything reachable from them when recursive, then unions one row shape per link
 * kind. processRow turns each six-integer row into a Dependency with source, type, direction and
 * destination. The flags are fixed at construction and read only when buildSql runs.
 */
package MITI.server.services.repository.impl.database.statement.repository;

import MITI.server.services.common.external.Entity;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.Dependency;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;
import java.util.Collection;

/**
 * List all dependencies from the specified contents. If "recursive" is true, sub-dependencies are also retrieved.
 * 
 */
public class ListDependencies extends Query<Dependency> {

	// input
	private Collection<ObjectIdentifier> objIds;
	/**
	 * With forward and backward both false, only the dummy row is built and then filtered out, so
	 * the result is empty; exclusive both drops one backward part and adds a NOT EXISTS filter.
	 */
	private boolean recursive, forward, backward, exclusive;

	public ListDependencies(Collection<ObjectIdentifier> objIds, 
							boolean recursive, boolean forward, boolean backward, boolean exclusive) {
		this.objIds = objIds;
		this.recursive = recursive;
		this.forward = forward;
		this.backward = backward;
		this.exclusive = exclusive;
	}
	
	// output
	public Collection<Dependency> getResults() {return results;}
	
	// RowDefinition
	
		private static final RowDef ROW = new RowDef(new ColumnDef[]{
												ColumnDef.INT,
												ColumnDef.INT,
												ColumnDef.INT,
												ColumnDef.INT,
												ColumnDef.INT,
												ColumnDef.INT
												});
		
		protected RowDef getRowDefinition() {return ROW;}

		@Override
		protected Dependency processRow(Row row) throws SQLException {
			// Columns follow the SELECT list in buildSql: source model and object, link code,
			// reverse flag, destination model and object.
			Dependency dep = new Dependency();
			dep.setSrcContent(new Entity());
			dep.getSrcContent().setId(new ObjectIdentifier(row.getInt(0), row.getInt(1)));
			
			// link type
			switch(row.getInt(2)) { 
			// Only three link codes map to a type; any other code leaves setType uncalled on this
			// Dependency.
			case 811:
				dep.setType(Dependency.DependencyType.CONFIGURATION_MODEL);
				break;
			case 1120:
				dep.setType(Dependency.DependencyType.MAPPING_MODEL);
				break;
			case 1036: 
				dep.setType(Dependency.DependencyType.PDM_GLOSSARY); 
				break;
			}//switch
			
			// Reverse is true only for 1, which the backward parts emit; forward parts emit 0.
			dep.setReverse(1 == row.getInt(3));
			dep.setDstContent(new Entity());
			dep.getDstContent().setId(new ObjectIdentifier(row.getInt(4), row.getInt(5)));
			return dep;
		}
		
		protected void buildSql() throws SQLException {
			// The recursive keyword is added only when recursive, because only then does o refer
			// to itself.
			String sql = "WITH " + (recursive ? getRecursiveKeyword() : ""); 
			sql += "o(model_id, object_id) AS (" + objIdTable("", objIds.toArray(new ObjectIdentifier[objIds.size()])); 
			// Each pass adds the targets of associations with definition 893 or 395 leaving an
			// object already in o; UNION ALL keeps duplicates reached by several paths.
			if(recursive)
				sql += "	UNION ALL" +
					   "	SELECT l.to_model_id, l.to_class_id FROM o " + 
							"INNER JOIN mir_meta_association l ON (l.from_model_id=o.model_id AND l.from_class_id=o.object_id AND l.association_definition_id IN (893,395))"; 
			sql += ") SELECT t.src_model_id, t.src_object_id, t.link_type, t.reverse, t.dst_model_id, t.dst_object_id FROM (";

			// dummy row so that the UNION ALL parts can always be appended
			sql += "(SELECT 0 AS src_model_id, 0 AS src_object_id, 0 AS link_type, 0 AS reverse, 0 AS dst_model_id, 0 AS dst_object_id" + getFromDual() + ")";

			// Forward rows come from relationships of system type 2 out of a model of type 302,
			// where COALESCE prefers a matching system type 4 row's destination, and from
			// association pairs via definition 395 then 1120 or 1036, whose definition id becomes
			// the link code.
			if(forward)
				sql += "	UNION ALL (" 
						+"		SELECT o.model_id, o.object_id, 811, 0, -1, COALESCE(r2.dst_model_id, r1.dst_model_id)"
						+"		FROM o" 
						+"			INNER JOIN relationship r1 ON (r1.src_model_id=o.object_id AND r1.system_type=2)"
						+"			INNER JOIN model_info m ON (m.model_id=r1.src_model_id AND m.model_type=302)"
						+"			LEFT OUTER JOIN relationship r2 ON (r2.src_model_id=r1.src_model_id AND r2.src_object_id=r1.src_object_id AND r2.system_type=4)"
						+"	) UNION ALL (" 
						+"		SELECT o.model_id, o.object_id, l2.association_definition_id, 0, -1, l2.to_class_id"
						+"		FROM o" 
						+"			INNER JOIN mir_meta_association l1 ON (l1.to_model_id=o.model_id AND l1.to_class_id=o.object_id AND l1.association_definition_id=395)"
						+"			INNER JOIN mir_meta_association l2 ON (l2.from_model_id=l1.from_model_id AND l2.from_class_id=l1.from_class_id AND l2.association_definition_id IN (1120,1036))" 
						+"	)"; 

			// Backward rows take the source side of system type 2 or 4 relationships whose
			// destination model equals an o object id and whose destination object is 1.
			if(backward) {
				sql += "	UNION ALL ("
					+	"		SELECT o.model_id, o.object_id, 811, 1, -1, r.src_model_id" 
					+	"		FROM o" 
					+	"			INNER JOIN relationship r ON (r.dst_model_id=o.object_id AND r.dst_object_id=1 AND r.system_type=2)"
					+	"			INNER JOIN model_info m ON (m.model_id=r.src_model_id AND m.model_type=302)"
					+	"	) UNION ALL (" 
					+	"		SELECT o.model_id, o.object_id, 811, 1, -1, COALESCE(r2.src_model_id, r1.src_model_id)" 
					+	"		FROM o" 
					+	"			INNER JOIN relationship r1 ON (r1.dst_model_id=o.object_id AND r1.dst_object_id=1 AND r1.system_type=4)"
					+	"			INNER JOIN model_info m ON (m.model_id=r1.src_model_id AND m.model_type=302)"
					+   "			LEFT OUTER JOIN relationship r2 ON (r2.src_model_id=r1.src_model_id AND r2.src_object_id=r1.src_object_id AND r2.system_type=2)"; 

				// With exclusive the association-based backward part is left out; the parenthesis
				// appended next closes whichever part was opened last, so both paths stay
				// balanced.
				if(!exclusive)
					sql += "	) UNION ALL (" 
						+	"		SELECT o.model_id, o.object_id, l2.association_definition_id,  1, -1, l2.from_class_id" 
						+	"		FROM o" 
						+	"			INNER JOIN mir_meta_association l1 ON (l1.to_model_id=o.model_id AND l1.to_class_id=o.object_id AND l1.association_definition_id=395)"
						+	"			INNER JOIN mir_meta_association l2 ON (l2.to_model_id=l1.from_model_id AND l2.to_class_id=l1.from_class_id AND l2.association_definition_id IN (1120,1036))";
				sql +=	"	)"; 
			}//if(backward)
				
			// This filter removes the zero dummy row, and with it any real row whose source model
			// id is 0.
			sql += ") t WHERE t.src_model_id != 0";
			
			// Exclusive mode also drops any row whose destination pair is itself in o.
			if(exclusive)
				sql += " AND NOT EXISTS (SELECT * FROM o WHERE o.model_id=t.dst_model_id AND o.object_id=t.dst_object_id)";
			setSql(sql);
		}
}
