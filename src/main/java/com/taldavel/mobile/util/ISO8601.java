package com.taldavel.mobile.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.Locale;

/**
 * Converts ISO 8601 date-time text, as used in the JSON that Extras reads and writes, to and from
 * Date.
 */
public class ISO8601 {

	/**
	 * Parses text such as "2024-05-01T13:45:00Z", "2024-05-01T13:45:00.1234567+02:00" or
	 * "2024-05-01T13:45:00". Text without an offset is read in the device's time zone.
	 *
	 * @throws ParseException when the text is null or is not an ISO 8601 date-time
	 */
	public static Date from8601(String text) throws ParseException {
		if (text == null) {
			throw new ParseException("null", 0);
		}
		try {
			TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parse(text.trim());
			if (parsed.isSupported(ChronoField.OFFSET_SECONDS)) {
				long seconds = parsed.getLong(ChronoField.INSTANT_SECONDS);
				int nanos = parsed.get(ChronoField.NANO_OF_SECOND);
				return new Date(seconds * 1000L + nanos / 1000000);
			}
			LocalDateTime local = LocalDateTime.from(parsed);
			return Date.from(local.atZone(ZoneId.systemDefault()).toInstant());
		} catch (DateTimeParseException ex) {
			throw new ParseException(text, ex.getErrorIndex());
		} catch (RuntimeException ex) {
			throw new ParseException(text, 0);
		}
	}

	/**
	 * Formats the date with milliseconds and the device's offset, e.g.
	 * "2024-05-01T13:45:00.000+02:00" ("Z" for UTC).
	 */
	public static String fromDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
		return format.format(date);
	}
}
