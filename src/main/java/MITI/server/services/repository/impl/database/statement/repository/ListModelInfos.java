/*
 * Loads one ContextModelInfo per model_info row that is the root model or has an association of
 * definition 395 pointing at it, optionally restricted to given model ids. processRow reads the
 * twelve columns in order, parses two separated id lists out of strings and derives repository
 * content ids from the joined association rows.
 */
package MITI.server.services.repository.impl.database.statement.repository;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.Repository;
import MITI.server.services.repository.impl.ContextModelInfo;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;

/**
 * This SQL retrieves all model class information including the archived information.
 *
 */
public class ListModelInfos extends Query<ContextModelInfo> {
	
	private int[] modelIds;
	
	public ListModelInfos(int[] modelIds) {
		this.modelIds = modelIds;
	}

	// output
	public ContextModelInfo[] getResults() {return results.toArray(new ContextModelInfo[results.size()]);}

	// Row definition
	
		private static RowDef ROW = new RowDef(new ColumnDef[]{
			ColumnDef.INT,
			ColumnDef.INT,
			ColumnDef.INT,
			ColumnDef.INT,
			ColumnDef.INT,
			ColumnDef.STRING,
			ColumnDef.STRING,
			ColumnDef.INT,
			ColumnDef.INT,
			ColumnDef.STRING,
			ColumnDef.INT,
			ColumnDef.INT});
			
		protected RowDef getRowDefinition() {return ROW;}

	@Override
	protected ContextModelInfo processRow(Row row) throws SQLException {
		// model_id (0)
		int modelId = row.getInt(0);
		
		// The root model reuses the Repository.ROOT instance; every other model gets a new
		// identifier with object id 1.
		ContextModelInfo mi = new ContextModelInfo(
				modelId == Repository.ROOT.getModelId() ? Repository.ROOT : new ObjectIdentifier(modelId, 1), 
				row.getInt(1)//object_id
		);
		
		// model_type (2)
		mi.setType(row.getInt(2));
		
		// technical_id (3)
		mi.setTechnicalProfileId(row.getInt(3));
		
		// business_id (4)
		mi.setBusinessProfileId(row.getInt(4));
		
		// model_ids (5)
		int modelIdentifier = 0;
		String strModelId = row.isNullValue(5) ? "" : row.getString(5);
		
		// Digits accumulate into a number; a non-digit or the last character ends it, and only
		// non-zero numbers are added. For "12,305" this adds 12 then 305; null or empty text adds
		// nothing, and so does a run like ",,".
		for(int k = 0; k < strModelId.length(); k++) {
			int val = strModelId.charAt(k) - '0';
			boolean digit = (val >= 0 && val <= 9);
			
			if(digit)
				modelIdentifier = modelIdentifier * 10 + val;
			
			if(k == strModelId.length() - 1 || !digit) {
				if(modelIdentifier != 0)
					mi.addModelId(modelIdentifier);
				modelIdentifier = 0;
			}
		}//for
		
		// stitching_ids (6)
		int stId = 0;
		String strStId = row.isNullValue(6) ? "" : row.getString(6);
		
		// Stitching ids are parsed the same way, so a 0 in the list is skipped.
		for(int k = 0; k < strStId.length(); k++) {
			int val = strStId.charAt(k) - '0';
			boolean digit = (val >= 0 && val <= 9);
			
			if(digit)
				stId = stId * 10 + val;
			
			if(k == strStId.length() - 1 || !digit){
				if(stId != 0)
					mi.addStitchingId(stId);
				stId = 0;
			}
		}//for
		
		// saved(7)
		
		mi.setSaved(1 == row.getInt(7));
		
		// cached (8)		
		mi.setCached(1 == row.getInt(8));
		
		// archived (9)
		mi.setArchived("true".equals(row.getString(9)));
		
		// repoObjId (10)
		int repoObjId = row.getInt(10);
		// A repository object id of 0 leaves both content ids unset.
		if(repoObjId != 0) {
			mi.setRepoContentId(new ObjectIdentifier(Repository.ROOT.getModelId(), repoObjId));
			
			// rootObjId (11)
			int rootObjId = row.getInt(11);
			// The root content falls back to the repository content when its id is 0, e.g.
			// repoObjId 40 with rootObjId 0 gives root id 40 in the root model.
			mi.setRootContentId(new ObjectIdentifier(Repository.ROOT.getModelId(), rootObjId != 0 ? rootObjId : repoObjId));
		}
		
		return mi;
	}
	
	protected void buildSql() throws SQLException {
		// Column order must match ROW and the indexes read in processRow; the WHERE keeps the root
		// model even when it has no association row.
		String sql = "SELECT " +
			"m.model_id, m.object_id, m.model_type, m.technical_id, m.business_id, m.model_ids, m.stitching_ids, m.saved, m.cached, a.val, p.from_class_id, l.from_class_id" +
			"	FROM model_info m" +
			"		LEFT OUTER JOIN mir_meta_attribute a ON (a.model_id=" + Repository.ROOT.getModelId() + " AND a.class_id=m.model_id AND a.attribute_definition_id=" + 448 + ")" +
			"		LEFT OUTER JOIN mir_meta_association p ON (p.to_model_id=" + Repository.ROOT.getModelId() + " AND p.to_class_id=m.model_id AND p.association_definition_id=" + 395 + ")" + 
			"		LEFT OUTER JOIN mir_meta_association l ON (l.to_model_id=p.from_model_id AND l.to_class_id=p.from_class_id AND l.association_definition_id=" + 905 + ")" +
			"	WHERE (m.model_id=" + Repository.ROOT.getModelId() + " OR p.from_class_id IS NOT NULL)"; 
		// A null array means all models.
		if(modelIds != null)
			sql += " AND " + inList("m.model_id", modelIds);
		setSql(sql);
	}		
}
