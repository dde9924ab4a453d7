/* Replacement for the maker's library class TextLiteralCollection: a named set of texts whose {n} markers are filled from arguments. */
package MITI.util.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextLiteralCollection
{
	private static final Pattern MARKER = Pattern.compile("\\{(\\d+)\\}");

	private final String name;

	protected TextLiteralCollection(String name)
	{
		this.name = name;
	}

	/**
	 * One text of the collection: a key and its default text.
	 */
	public class TextLiteral
	{
		private final String key;
		private final String defaultText;

		public TextLiteral(String key, String defaultText)
		{
			this.key = key;
			this.defaultText = defaultText;
		}

		/**
		 * Returns the text with each {n} marker replaced by String.valueOf(args[n]); a marker
		 * without its argument stays as it is.
		 */
		public String getText(Object... args)
		{
			Matcher m = MARKER.matcher(defaultText);
			StringBuilder sb = new StringBuilder();
			while (m.find())
			{
				int index = Integer.parseInt(m.group(1));
				String value = (index < args.length) ? String.valueOf(args[index]) : m.group();
				m.appendReplacement(sb, Matcher.quoteReplacement(value));
			}
			m.appendTail(sb);
			return sb.toString();
		}
	}
}
