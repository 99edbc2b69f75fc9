/*
 * Jackson deserializer that delegates to LocalDateTimeParser, so a JSON value that is not a
 * parsable ISO date-time becomes null instead of raising an error.
 */
package rs.rensania.opensdc.serialization;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.LocalDateTime;

public class LocalDateTimeDeserializer extends JsonDeserializer<LocalDateTime> {

	@Override
	public LocalDateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		return LocalDateTimeParser.toLocalDateTime(p.getValueAsString()).orElse(null);
	}
}
