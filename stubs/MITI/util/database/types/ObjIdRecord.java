/* Replacement for the maker's library class ObjIdRecord: the database record type of an object id, repo.objid (model_id integer, object_id integer). */
package MITI.util.database.types;

import MITI.server.services.common.mir.ObjectIdentifier;

public class ObjIdRecord
{
	/** The name of the record type in the database. */
	public static final String TYPE_NAME = "repo.objid";

	/** @return the record's text form, (model_id,object_id). */
	public static String toSql(ObjectIdentifier id)
	{
		return "(" + id.getModelId() + "," + id.getObjectId() + ")";
	}

	/** @return the object id of a record value in its text form, null for NULL. */
	public static ObjectIdentifier fromSql(Object value)
	{
		if (value == null)
			return null;
		String text = value.toString().trim();
		int comma = text.indexOf(',');
		return new ObjectIdentifier(Integer.parseInt(text.substring(1, comma).trim()), Integer.parseInt(text.substring(comma + 1, text.length() - 1).trim()));
	}
}
