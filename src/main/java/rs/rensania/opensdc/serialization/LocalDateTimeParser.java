/*
 * Lenient conversion of ISO date-time text to LocalDateTime, giving an empty Optional rather than
 * an exception for null or unparsable text.
 */
package rs.rensania.opensdc.serialization;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.Optional;

import rs.rensania.opensdc.service.ClockService;

public final class LocalDateTimeParser {

	private LocalDateTimeParser() {
	}

	/**
	 * Parses an ISO date-time with or without offset; offset values are converted to local (Belgrade) time.
	 */
	public static Optional<LocalDateTime> toLocalDateTime(String value) {
		if (value == null) {
			return Optional.empty();
		}
		try {
			// ZonedDateTime is tried first, so text with an offset is moved to
			// ClockService.ZONE_ID, while text without one is kept as it is.
			TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(value.trim(), ZonedDateTime::from, LocalDateTime::from);
			if (parsed instanceof ZonedDateTime) {
				return Optional.of(((ZonedDateTime) parsed).withZoneSameInstant(ClockService.ZONE_ID).toLocalDateTime());
			}
			return Optional.of((LocalDateTime) parsed);
		} catch (DateTimeParseException e) {
			return Optional.empty();
		}
	}
}
