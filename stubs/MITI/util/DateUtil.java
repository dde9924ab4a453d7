/* Replacement for the maker's library class DateUtil: formats a time as a simple date text. */
package MITI.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class DateUtil
{
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC);

	/**
	 * Formats milliseconds since the epoch in UTC as "yyyy-MM-dd HH:mm:ss", or as "yyyy-MM-dd"
	 * without the time.
	 */
	public static String formatSimpleDate(long millis, boolean withTime)
	{
		return (withTime ? DATE_TIME : DATE).format(Instant.ofEpochMilli(millis));
	}
}
