/*
 * Jackson serializer that treats a LocalDateTime as wall time in ClockService.ZONE_ID and writes
 * the same instant in UTC, which ISO_OFFSET_DATE_TIME prints with a Z suffix.
 */
package rs.rensania.opensdc.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import rs.rensania.opensdc.service.ClockService;

/**
 * Writes a local (Belgrade) date-time as UTC with offset.
 */
public class LocalDateTimeSerializer extends JsonSerializer<LocalDateTime> {

	@Override
	public void serialize(LocalDateTime value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		// atZone resolves a local time that falls in a daylight-saving gap or overlap by its own
		// rules before the conversion.
		gen.writeString(value.atZone(ClockService.ZONE_ID).withZoneSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
	}
}
