/*
 * Builds two independent Jackson mappers that handle dates and ValueObjects differently. Each call
 * returns a new mapper, so callers never share configuration changes.
 */
package rs.rensania.opensdc.serialization;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.model.configuration.ValueObject;

@Component
public class ObjectMapperFactory {

	/**
	 * Mapper for the data files (ISO date-times, ValueObjects as plain strings, unknown properties ignored).
	 */
	public ObjectMapper createObjectMapper() {
		// Jackson2ObjectMapperBuilder already registers the Java time module when present and
		// turns off failing on unknown properties, so only ISO date output and the ValueObject
		// serializer are set here.
		return Jackson2ObjectMapperBuilder.json()
				.featuresToDisable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
				.serializerByType(ValueObject.class, new ValueObjectToStringSerializer())
				.build();
	}

	/**
	 * Mapper for TaxCore audit data: date-times as UTC with offset, ValueObjects as null, nulls omitted.
	 */
	public ObjectMapper createAuditSpecificObjectMapper() {
		// The module is registered after JavaTimeModule, so its LocalDateTime and ZonedDateTime
		// serializers take precedence over the standard ones.
		SimpleModule module = new SimpleModule("CustomSerializer", Version.unknownVersion());
		module.addSerializer(LocalDateTime.class, new LocalDateTimeSerializer());
		module.addSerializer(ZonedDateTime.class, new JsonSerializer<ZonedDateTime>() {
			@Override
			public void serialize(ZonedDateTime value, JsonGenerator gen, SerializerProvider provider) throws IOException {
				gen.writeString(value.withZoneSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
			}
		});
		module.addSerializer(ValueObject.class, new JsonSerializer<ValueObject>() {
			@Override
			public void serialize(ValueObject value, JsonGenerator gen, SerializerProvider provider) throws IOException {
				// The property is still written, as null, because NON_NULL inclusion only drops
				// properties whose Java value is null.
				gen.writeNull();
			}
		});
		// A plain ObjectMapper, unlike the one from the Spring builder, fails on unknown
		// properties by default.
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.registerModules(new JavaTimeModule(), module);
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		return objectMapper;
	}
}
