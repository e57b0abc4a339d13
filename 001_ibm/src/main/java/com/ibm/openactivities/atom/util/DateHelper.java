package com.ibm.openactivities.atom.util;

import com.ibm.openactivities.atom.exception.FeedException;
import com.ibm.openactivities.atom.exception.ParsingException;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Atom dates (RFC 3339): written in UTC with milliseconds, read with any offset and with or
 * without fractions of a second.
 */
public class DateHelper {

	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
			.withZone(ZoneOffset.UTC);

	public static String format(Date date) {
		return FORMAT.format(date.toInstant());
	}

	/**
	 * Reads a date-time, or a plain date taken as midnight UTC.
	 * 
	 * @throws FeedException
	 *             when the text is no RFC 3339 date
	 */
	public static Date parse(String text) throws FeedException {
		try {
			if (text.indexOf('T') < 0 && text.indexOf('t') < 0)
				return Date.from(LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant());
			Instant instant = OffsetDateTime.parse(text.toUpperCase(), DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant();
			return Date.from(instant);
		} catch (DateTimeParseException e) {
			throw new ParsingException("Invalid date: " + text, e);
		}
	}
}
