package MITI.server.services.repository.impl.database.statement.tag.user;

import MITI.util.database.Update;

import java.sql.SQLException;

/**
 * Updates information about a user tag.
 */
public class UpdateUserTag extends Update
{
	/**
	 * The ID of the tag.
	 */
	private int tagId;

	/**
	 * The type of the tag.
	 */
	private int tagType;

	/**
	 * The modification timestamp.
	 */
	private long ts;

	/**
	 * The text of the message, or null.
	 */
	private String text;

	/**
	 * Creates an object.
	 * 
	 * @param tagId
	 *            The ID of the tag.
	 * @param tagType
	 *            The type of the tag.
	 * @param ts
	 *            The timestamp at which the tag was modified.
	 * @param text
	 *            The new tag text. If null, the text is not updated.
	 */
	public UpdateUserTag(int tagId, int tagType, long ts, String text)
	{
		this.tagId = tagId;
		this.tagType = tagType;
		this.ts = ts;
		this.text = text;
	}

	/**
	 * {@inheritDoc}
	 */
	public void buildSql() throws SQLException
	{
		// Placeholders are appended in the same order as their values are bound: timestamp, then
		// optional text, then tag id and type.
		String sql = "UPDATE user_tag SET modification_time=?";
		setTimestamp(ts);
		// A null text leaves the column out of the SET list, so the stored text keeps its value
		// instead of being cleared.
		if (text != null)
		{
			sql += ", text=?";
			setString(text);
		}
		// Matching on both id and type means a tag id given with the wrong type updates no rows.
		sql += " WHERE tag_id=? AND tag_type=?";
		setInt(tagId);
		setInt(tagType);

		setSql(sql);
	}
}
