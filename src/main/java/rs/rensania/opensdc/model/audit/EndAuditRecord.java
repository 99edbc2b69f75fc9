/*
 * Immutable record of a timestamp and a decimal sum, created through a builder that Jackson also
 * uses to deserialize it.
 */
package rs.rensania.opensdc.model.audit;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.math.BigDecimal;
import java.time.LocalDateTime;

@JsonDeserialize(builder = EndAuditRecord.Builder.class)
public class EndAuditRecord {
	private LocalDateTime timestamp;
	private BigDecimal sum;

	private EndAuditRecord(Builder builder) {
		this.timestamp = builder.timestamp;
		this.sum = builder.sum;
	}
	
	public LocalDateTime getTimestamp() {
		return timestamp;
	}
	
	public BigDecimal getSum() {
		return sum;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private LocalDateTime timestamp;
		private BigDecimal sum;

		private Builder() {
		}

		public Builder withTimestamp(LocalDateTime timestamp) {
			this.timestamp = timestamp;
			return this;
		}

		public Builder withSum(BigDecimal sum) {
			this.sum = sum;
			return this;
		}

		/**
		 * No checks are made here, so either field may be null, unlike in the builders of
		 * AuditData and AuditPackage.
		 */
		public EndAuditRecord build() {
			return new EndAuditRecord(this);
		}
	}
}
