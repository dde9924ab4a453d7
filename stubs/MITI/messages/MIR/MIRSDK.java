/* Replacement for the maker's library message catalogue MIRSDK: the messages of the model library that the service uses. */
package MITI.messages.MIR;

import MITI.literals.MIRLiterals;
import MITI.util.text.MessageLiteral;

public class MIRSDK
{
	public static final MessageLiteral EXCEPTION = new MessageLiteral("MIRSDK_E0001", MIRLiterals.EXCEPTION, MessageLiteral.MessageLevel.ERROR);
}
