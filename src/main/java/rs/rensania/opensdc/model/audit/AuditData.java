/*
 * Immutable pairing of an invoice request with its response, built through a builder. Jackson also
 * uses that builder when reading the object from JSON, matching its with-prefixed methods and
 * build.
 */
package rs.rensania.opensdc.model.audit;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import org.springframework.util.Assert;

import rs.rensania.opensdc.model.invoice.InvoiceRequest;
import rs.rensania.opensdc.model.invoice.InvoiceResponse;

@JsonDeserialize(builder = AuditData.Builder.class)
public class AuditData { // skladistena faktura + odgovor fiskalnog core-a

	private InvoiceRequest request;
	private InvoiceResponse result;

	private AuditData(Builder builder) {
		this.request = builder.request;
		this.result = builder.result;
	}
	
	public InvoiceRequest getRequest() {
		return request;
	}
	
	public InvoiceResponse getResult() {
		return result;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private InvoiceRequest request;
		private InvoiceResponse result;

		private Builder() {
		}

		public Builder withRequest(InvoiceRequest request) {
			this.request = request;
			return this;
		}

		public Builder withResult(InvoiceResponse result) {
			this.result = result;
			return this;
		}

		public AuditData build() {
			// Both parts are required: a missing one makes build throw IllegalArgumentException,
			// which also fails deserialization of JSON that lacks either field.
			Assert.notNull(request, "request can't be null");
			Assert.notNull(result, "result can't be null");
			return new AuditData(this);
		}
	}
}
