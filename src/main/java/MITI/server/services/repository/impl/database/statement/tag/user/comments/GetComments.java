package MITI.server.services.repository.impl.database.statement.tag.user.comments;

import MITI.server.services.common.mir.ObjectIdentifier;

import java.sql.SQLException;

/**
 * Returns the comments associated with an object.
 */
public class GetComments extends ListComments
{
	/**
	 * The object ID.
	 */
	private ObjectIdentifier objId;

	/**
	 * Creates an object.
	 * 
	 * @param objId
	 *            The object ID.
	 */
	public GetComments(ObjectIdentifier objId)
	{
		this.objId = objId;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void buildSql() throws SQLException
	{
		// The constant columns pad the result to the ten columns ListComments expects; tag type -4
		// restricts the result to comments.
		String sql = "SELECT t.tag_id, t.user_id, t.creation_time, t.modification_time, t.text, " + "0, 0, 0, 0, NULL\t"
				+ "FROM tag_model_object o\t\tINNER JOIN user_tag t ON (t.tag_id=o.tag_id AND t.tag_type=o.tag_type)"
				+ "\tWHERE o.model_id=? AND o.object_id=? AND o.tag_type=-4";

		// Model id and object id are bound in the order of the WHERE placeholders.
		setInt(objId.getModelId());
		setInt(objId.getObjectId());
		setSql(sql);
	}
}
