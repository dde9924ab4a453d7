/* Replacement for the maker's library texts of the DBUTL and SVRUTL message catalogues. */
package MITI.literals;

import MITI.util.text.TextLiteralCollection;

public class DbUtilLiterals extends TextLiteralCollection
{
	private DbUtilLiterals()
	{
		super("DbUtil");
	}

	private static TextLiteralCollection COLLECTION = new DbUtilLiterals();

	/**
	 * The first argument is the number of attempts, the second the message of the last database
	 * error.
	 */
	public static final TextLiteralCollection.TextLiteral ERR_DB_EXCEPTION_RETRY_FAILED = COLLECTION.new TextLiteral("err_db_exception_retry_failed", "The database operation still failed after {0} attempts: {1}");

	/**
	 * The argument is the message of the database error.
	 */
	public static final TextLiteralCollection.TextLiteral ERR_SQL_EXCEPTION = COLLECTION.new TextLiteral("err_sql_exception", "Database error: {0}");

	public static final TextLiteralCollection.TextLiteral ERR_NAME_ALREADY_EXISTS = COLLECTION.new TextLiteral("err_name_already_exists", "An object with this name already exists");

	public static final TextLiteralCollection.TextLiteral ERR_NAME_IS_EMPTY = COLLECTION.new TextLiteral("err_name_is_empty", "The name cannot be empty");

	public static final TextLiteralCollection.TextLiteral ERR_NAME_CONTAINS_SLASH = COLLECTION.new TextLiteral("err_name_contains_slash", "The name cannot contain a slash (/)");
}
