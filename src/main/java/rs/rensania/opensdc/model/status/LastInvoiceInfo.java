/*
 * Holds five values about an invoice: pos, number, counter, amount and timestamp. Instances come
 * from Builder, both in code and when Jackson deserializes JSON. Jackson's default builder
 * conventions, a build method plus with-prefixed setters, match this Builder. As a result the JSON
 * keys pos, number, counter, amount and timestamp map onto the with methods, and build() creates
 * the object.
 */
package rs.rensania.opensdc.model.status;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.math.BigDecimal;
import java.time.ZonedDateTime;

@JsonDeserialize(builder = LastInvoiceInfo.Builder.class)
public class LastInvoiceInfo {
    private String pos;
    private String number;
    private String counter;
    /**
     * BigDecimal keeps the decimal amount exactly as given, without binary rounding.
     */
    private BigDecimal amount;
    private ZonedDateTime timestamp;

    private LastInvoiceInfo(Builder builder) {
        pos = builder.pos;
        number = builder.number;
        counter = builder.counter;
        amount = builder.amount;
        timestamp = builder.timestamp;
    }

    public String getNumber() {
        return number;
    }

    public String getCounter() {
        return counter;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public ZonedDateTime getTimestamp() {
        return timestamp;
    }

    public String getPos() {
        return pos;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Any field left unset stays null in the built object; build() does no checks.
     */
    public static final class Builder {
        private String pos;
        private String number;
        private String counter;
        private BigDecimal amount;
        private ZonedDateTime timestamp;

        private Builder() {
        }

        public Builder withPos(String pos) {
            this.pos = pos;
            return this;
        }

        public Builder withNumber(String number) {
            this.number = number;
            return this;
        }

        public Builder withCounter(String counter) {
            this.counter = counter;
            return this;
        }

        public Builder withAmount(BigDecimal amount) {
            this.amount = amount;
            return this;
        }

        public Builder withTimestamp(ZonedDateTime timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public LastInvoiceInfo build() {
            return new LastInvoiceInfo(this);
        }
    }
}
