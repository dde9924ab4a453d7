/* Replacement for the maker's library texts of the MIRSDK message catalogue. */
package MITI.literals;

import MITI.util.text.TextLiteralCollection;

public class MIRLiterals extends TextLiteralCollection
{
	private MIRLiterals()
	{
		super("MIR");
	}

	private static TextLiteralCollection COLLECTION = new MIRLiterals();

	/**
	 * The argument is the message of the exception.
	 */
	public static final TextLiteralCollection.TextLiteral EXCEPTION = COLLECTION.new TextLiteral("exception", "Exception: {0}");
}
