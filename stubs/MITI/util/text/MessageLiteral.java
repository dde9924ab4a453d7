/* Replacement for the maker's library class MessageLiteral: a coded message of a catalogue, with its level, formatted and logged. */
package MITI.util.text;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageLiteral
{
	private static final Logger LOGGER = Logger.getLogger("MITI.messages");

	public enum MessageLevel
	{
		ERROR(Level.SEVERE),
		WARNING(Level.WARNING),
		INFO(Level.INFO),
		DEBUG(Level.FINE);

		private final Level level;

		MessageLevel(Level level)
		{
			this.level = level;
		}
	}

	private final String code;
	private final TextLiteralCollection.TextLiteral text;
	private final MessageLevel level;

	public MessageLiteral(String code, TextLiteralCollection.TextLiteral text, MessageLevel level)
	{
		this.code = code;
		this.text = text;
		this.level = level;
	}

	/**
	 * Returns the text with its {n} markers filled from the arguments in index order.
	 */
	public String getMessage(Object... args)
	{
		return text.getText(args);
	}

	/**
	 * Returns the text as it stands, markers unfilled.
	 */
	public String getText()
	{
		return text.getText();
	}

	public void log(Object... args)
	{
		LOGGER.log(level.level, code + ": " + getMessage(args));
	}

	public void log(Throwable thrown, Object... args)
	{
		LOGGER.log(level.level, code + ": " + getMessage(args), thrown);
	}
}
