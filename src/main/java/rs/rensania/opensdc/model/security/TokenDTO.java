/*
 * Holds a token string and its expiry time as read from JSON. A custom deserializer normalizes the
 * expiry text before parsing it as a ZonedDateTime.
 */
package rs.rensania.opensdc.model.security;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.time.ZonedDateTime;

public class TokenDTO {
    private String token;
    
    @JsonDeserialize(using = ExpiresAtDeserializer.class)
    private ZonedDateTime expiresAt;
    
    public String getToken() {
        return token;
    }
    
    public ZonedDateTime getExpiresAt() {
        return expiresAt;
    }
    
    @Override    
    public String toString() {
        return String.format("[token=%s, expiresAt=%s]", token, expiresAt);
    }
    
    /**
     * Deserializer for expiresAt value.<br>
     * Appends Z when the value has neither Z nor a + offset, and replaces
     * whitespace with T before parsing.
     */
    public static class ExpiresAtDeserializer extends StdDeserializer<ZonedDateTime> {
        private static final long serialVersionUID = -9123391994618441751L;

        public ExpiresAtDeserializer() {
            this(null);
        }
        
        protected ExpiresAtDeserializer(Class<?> vc) {
            super(vc);
        }

        @Override
        public ZonedDateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            String dateTime = p.readValueAs(String.class);
            // ZonedDateTime.parse needs an offset or zone, so the appended Z makes a value that
            // has neither parse as UTC.
            if (!dateTime.endsWith("Z") && !dateTime.contains("+")) {
                dateTime = dateTime + "Z";
            }
            // A space between date and time becomes the ISO T separator, and any run of whitespace
            // inside the value collapses to a single T.
            dateTime = dateTime.trim().replaceAll("\\s+", "T");
            return ZonedDateTime.parse(dateTime);
        }

    }
}
