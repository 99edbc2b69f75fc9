/*
 * Immutable holder of three strings named key, iv and payload, created only through its builder,
 * which Jackson also uses for deserialization.
 */
package rs.rensania.opensdc.model.audit;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import org.springframework.util.Assert;

@JsonDeserialize(builder = AuditPackage.Builder.class)
public class AuditPackage {

	private String key;
	private String iv;
	private String payload;

	private AuditPackage(Builder builder) {
		this.key = builder.key;
		this.iv = builder.iv;
		this.payload = builder.payload;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getIv() {
		return iv;
	}
	
	public String getPayload() {
		return payload;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private String key;
		private String iv;
		private String payload;

		private Builder() {
		}

		public Builder withKey(String key) {
			this.key = key;
			return this;
		}

		public Builder withIv(String iv) {
			this.iv = iv;
			return this;
		}

		public Builder withPayload(String payload) {
			this.payload = payload;
			return this;
		}

		public AuditPackage build() {
			// hasLength rejects both null and the empty string with IllegalArgumentException, so
			// each of the three fields must hold at least one character. A string of spaces still
			// passes.
			Assert.hasLength(key, "key can't be null or empty");
			Assert.hasLength(iv, "iv can't be null or empty");
			Assert.hasLength(payload, "payload can't be null or empty");

			return new AuditPackage(this);
		}
	}
}
