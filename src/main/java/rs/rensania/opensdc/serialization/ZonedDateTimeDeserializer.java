/*
 * Jackson deserializer that turns date-time text into a ZonedDateTime and accepts whitespace in
 * place of the T separator.
 */
package rs.rensania.opensdc.serialization;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

import rs.rensania.opensdc.service.ClockService;

/**
 * Reads an ISO date-time; a value without offset is taken as local (Belgrade) time.
 */
public class ZonedDateTimeDeserializer extends JsonDeserializer<ZonedDateTime> {

	@Override
	public ZonedDateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		// Every whitespace run becomes T, so a date and a time separated by spaces parse as ISO.
		String dateTime = p.getValueAsString().trim().replaceAll("\\s+", "T");
		TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(dateTime, ZonedDateTime::from, LocalDateTime::from);
		// Unparsable text raises DateTimeParseException from parseBest, and that exception is not
		// caught here.
		return parsed instanceof ZonedDateTime ? (ZonedDateTime) parsed : ((LocalDateTime) parsed).atZone(ClockService.ZONE_ID);
	}
}
