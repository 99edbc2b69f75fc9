/*
 * Jackson serializer that moves a ZonedDateTime to the same instant in ClockService.ZONE_ID and
 * writes the wall time in ISO local form, dropping offset and zone, so readers see only local
 * time.
 */
package rs.rensania.opensdc.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import rs.rensania.opensdc.service.ClockService;

/**
 * Writes a date-time as local (Belgrade) time without offset.
 */
public class ZonedDateTimeToLocalDateTimeSerializer extends JsonSerializer<ZonedDateTime> {

	@Override
	public void serialize(ZonedDateTime value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		gen.writeString(value.withZoneSameInstant(ClockService.ZONE_ID).toLocalDateTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
	}
}
