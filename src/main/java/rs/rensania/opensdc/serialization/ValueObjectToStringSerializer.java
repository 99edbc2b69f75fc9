/*
 * Jackson serializer that writes a ValueObject as its bare string value rather than as an object;
 * a null inner value is written as JSON null.
 */
package rs.rensania.opensdc.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import rs.rensania.opensdc.model.configuration.ValueObject;

public class ValueObjectToStringSerializer extends JsonSerializer<ValueObject> {

	@Override
	public void serialize(ValueObject value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		gen.writeString(value.getValue());
	}
}
