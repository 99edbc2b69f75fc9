/*
 * Immutable request carrying a payload string plus a sum and a limit as longs, assembled through a
 * builder. Unlike the neighbouring audit models, it has no Jackson builder annotation.
 */
package rs.rensania.opensdc.model.audit;

public class ProofOfAuditRequest {
	private String auditRequestPayload;
	/**
	 * These are primitive longs, so a builder that never calls withSum or withLimit yields 0, not
	 * null.
	 */
	private long sum;
	private long limit;

	private ProofOfAuditRequest(Builder builder) {
		this.auditRequestPayload = builder.auditRequestPayload;
		this.sum = builder.sum;
		this.limit = builder.limit;
	}

	public String getAuditRequestPayload() {
		return auditRequestPayload;
	}

	public long getSum() {
		return sum;
	}

	public long getLimit() {
		return limit;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public String toString() {
		return String.format("ProofOfAuditRequest [auditRequestPayload=%s, sum=%s, limit=%s]", auditRequestPayload, sum, limit);
	}

	public static final class Builder {
		private String auditRequestPayload;
		private long sum;
		private long limit;

		private Builder() {
		}

		public Builder withAuditRequestPayload(String auditRequestPayload) {
			this.auditRequestPayload = auditRequestPayload;
			return this;
		}

		public Builder withSum(long sum) {
			this.sum = sum;
			return this;
		}

		public Builder withLimit(long limit) {
			this.limit = limit;
			return this;
		}

		public ProofOfAuditRequest build() {
			// build performs no validation, so a null payload is accepted.
			return new ProofOfAuditRequest(this);
		}
	}
}
