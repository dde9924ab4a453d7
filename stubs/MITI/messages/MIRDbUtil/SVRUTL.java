/* Replacement for the maker's library message catalogue SVRUTL: the server utility messages that the service uses. */
package MITI.messages.MIRDbUtil;

import MITI.literals.DbUtilLiterals;
import MITI.util.text.MessageLiteral;

public class SVRUTL
{
	public static final MessageLiteral ERR_SQL_EXCEPTION = new MessageLiteral("SVRUTL_E0001", DbUtilLiterals.ERR_SQL_EXCEPTION, MessageLiteral.MessageLevel.ERROR);
	public static final MessageLiteral ERR_NAME_ALREADY_EXISTS = new MessageLiteral("SVRUTL_E0002", DbUtilLiterals.ERR_NAME_ALREADY_EXISTS, MessageLiteral.MessageLevel.ERROR);
	public static final MessageLiteral ERR_NAME_IS_EMPTY = new MessageLiteral("SVRUTL_E0003", DbUtilLiterals.ERR_NAME_IS_EMPTY, MessageLiteral.MessageLevel.ERROR);
	public static final MessageLiteral ERR_NAME_CONTAINS_SLASH = new MessageLiteral("SVRUTL_E0004", DbUtilLiterals.ERR_NAME_CONTAINS_SLASH, MessageLiteral.MessageLevel.ERROR);
}
