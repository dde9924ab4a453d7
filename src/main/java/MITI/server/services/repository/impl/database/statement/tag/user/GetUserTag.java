/*
 * Reads the user tag of a given type attached to one model object, optionally narrowed to one tag
 * id and one user, and rebuilds it as the matching UserTag subclass. buildSql adds each optional
 * filter together with its bound value. processRow picks the subclass from the stored type, and
 * getResult returns the single tag found.
 */
package MITI.server.services.repository.impl.database.statement.tag.user;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.common.tag.user.Certification;
import MITI.server.services.common.tag.user.Comment;
import MITI.server.services.common.tag.user.Endorsement;
import MITI.server.services.common.tag.user.UserTag;
import MITI.server.services.common.tag.user.Warning;
import MITI.server.services.repository.Repository;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;

public class GetUserTag extends Query<UserTag> {
	private ObjectIdentifier objId;
	private int tagId;
	private int tagType;
	private ObjectIdentifier userId;

	public GetUserTag(ObjectIdentifier objId, int tagId, int tagType, ObjectIdentifier userId) {
		this.objId = objId;
		this.tagId = tagId;
		this.tagType = tagType;
		this.userId = userId;
	}
		
	/**
	 * Null unless exactly one row matched. For example, tagId 0 with two tags of that type on the
	 * object yields null.
	 */
	public UserTag getResult() { return results.size() == 1 ? results.get(0) : null; }
	
	private static final RowDef ROW = new RowDef(ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.DATE, ColumnDef.DATE, ColumnDef.STRING);

	@Override
	protected RowDef getRowDefinition() {
		return ROW;
	}

	@Override
	protected UserTag processRow(Row row) throws SQLException {
		int id = row.getInt(0);
		int type = row.getInt(1);
		UserTag tag = null;
		// Only types -4, -8, -9 and -7 map to a subclass. Any other type leaves tag null, and that
		// null is stored as the row's result.
		switch (type) {
			case -4: tag = new Comment(id); break;
			case -8: tag = new Warning(id); break;
			case -9: tag = new Certification(id); break;
			case -7: tag = new Endorsement(id); break;
		}
		if (tag != null) {
			// The user identifier takes its model id from Repository.ROOT and its object id from
			// the stored user_id.
			tag.setUserId(new ObjectIdentifier(Repository.ROOT.getModelId(), row.getInt(2)));
			tag.setCreationTime(row.getDate(3));
			tag.setModificationTime(row.getDate(4));
			tag.setText(row.getString(5));
		}
		return tag;
	}

	@Override
	public void buildSql() throws SQLException {
		String sql = "SELECT t.tag_id, t.tag_type, t.user_id, t.creation_time, t.modification_time, t.text"
			+ "\tFROM tag_model_object o"
			+ "\t\tINNER JOIN user_tag t ON (t.tag_id=o.tag_id AND t.tag_type=o.tag_type)"
			+ "\tWHERE o.model_id=? AND o.object_id=? AND o.tag_type=?";
		setInt(objId.getModelId());
		setInt(objId.getObjectId());
		setInt(tagType);
		if (tagId != 0) {
			sql += " AND o.tag_id=?";
			setInt(tagId);
		}
		if (userId != null) {
			sql += " AND t.user_id=?";
			setInt(userId.getObjectId());
		}
		setSql(sql);
	}
}
