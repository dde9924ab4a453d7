/* Replacement for the maker's library message catalogue DBUTL: the database utility messages that the service uses. */
package MITI.messages.MIRDbUtil;

import MITI.literals.DbUtilLiterals;
import MITI.util.text.MessageLiteral;

public class DBUTL
{
	public static final MessageLiteral ERR_DB_EXCEPTION_RETRY_FAILED = new MessageLiteral("DBUTL_E0001", DbUtilLiterals.ERR_DB_EXCEPTION_RETRY_FAILED, MessageLiteral.MessageLevel.ERROR);
}
