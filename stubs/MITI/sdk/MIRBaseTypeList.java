/* Replacement for the maker's library class MIRBaseTypeList: which base data type names are numbers and which are dates. */
package MITI.sdk;

import java.util.Set;

public final class MIRBaseTypeList
{
	private static final Set<String> NUMERIC = Set.of("SQL_TINYINT", "SQL_SMALLINT", "SQL_INTEGER", "SQL_BIGINT", "SQL_DECIMAL", "SQL_NUMERIC", "SQL_REAL",
		"SQL_FLOAT", "SQL_DOUBLE");
	private static final Set<String> DATE = Set.of("SQL_DATE", "SQL_TIME", "SQL_TIMESTAMP");

	private MIRBaseTypeList()
	{
	}

	public static boolean isMIRNumeric(String baseType)
	{
		return NUMERIC.contains(baseType);
	}

	public static boolean isMIRDate(String baseType)
	{
		return DATE.contains(baseType);
	}
}
