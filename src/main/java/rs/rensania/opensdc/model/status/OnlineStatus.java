/*
 * Assembles a status snapshot of the device: online, configured and PIN flags, certificate
 * subject, application and version, uptime, expiry dates, audit counters, last invoice, and a list
 * of info or error messages. Each OnlineStatus and AuditInfo is made through its nested builder,
 * whose setters can be called in any order before build. OnlineStatus's build then fills in the
 * platform information itself. Message pairs a type with a code and provides predefined constants.
 */
package rs.rensania.opensdc.model.status;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rs.rensania.opensdc.model.audit.EndAuditRecord;
import rs.rensania.opensdc.model.security.Subject;
import rs.rensania.opensdc.util.PlatformInfo;

/**
 * Has no setters, so values are fixed at build time, although getMessages returns the builder's
 * own list, so changes to that list show in the status.
 */
public class OnlineStatus {

	private boolean online;
	private String env;
	private boolean production;
	private Subject subject;
	private String api;
	private String deviceSerialNumber;
	private String application;
	private String version;
	private String cardInfo;
	private boolean configured;
	private boolean pinVerified;
	private boolean agentEnabled;
	private AuditInfo audit;
	private LastInvoiceInfo lastInvoice;
	private PlatformInfo platform;
	private String timeStamp;
	private Duration upTime;
	private LocalDate expDate;
	private LocalDate certExpDate;
	private List<Message> messages;
	private String lastUid;
	private String mac;
	private String activationKey;
	
	/**
	 * Copies every builder field by reference; because messages is the builder's own list, later
	 * withMessage calls on the same builder also change a status that was already built.
	 */
	private OnlineStatus(Builder builder) {
		this.online = builder.online;
		this.production = builder.production;
		this.subject = builder.subject;
		this.api = builder.api;
		this.deviceSerialNumber = builder.deviceSerialNumber;
		this.application = builder.application;
		this.version = builder.version;
		this.env = builder.env;
		this.cardInfo = builder.cardInfo;
		this.configured = builder.configured;
		this.pinVerified = builder.pinVerified;
		this.agentEnabled = builder.agentEnabled;
		this.timeStamp = builder.timeStamp;
		this.upTime = builder.upTime;
		this.audit = builder.audit;
		this.lastInvoice = builder.lastInvoice;
		this.platform = builder.platform;
		this.expDate = builder.expDate;
		this.certExpDate = builder.certExpDate;
		this.messages = builder.messages;
		this.lastUid = builder.lastUid;
		this.mac = builder.mac;
		this.activationKey = builder.activationKey;
	}
	
	public boolean isOnline() {
		return online;
	}

	public boolean isProduction() {
		return production;
	}

	public Subject getSubject() {
		return subject;
	}

	public String getApi() {
		return api;
	}

	public String getDeviceSerialNumber() {
		return deviceSerialNumber;
	}

	public String getApplication() {
		return application;
	}

	public String getVersion() {
		return version;
	}

	public String getEnv() {
		return env;
	}

	public String getCardInfo() {
		return cardInfo;
	}

	public boolean isConfigured() {
		return configured;
	}

	public boolean isPinVerified() {
		return pinVerified;
	}

	public boolean isAgentEnabled() {
		return agentEnabled;
	}

	public String getTimeStamp() {
		return timeStamp;
	}
	
	public Duration getUpTime() {
		return upTime;
	}

	public AuditInfo getAudit() {
		return audit;
	}

	public LastInvoiceInfo getLastInvoice() {
		return lastInvoice;
	}
	
	public PlatformInfo getPlatform() {
		return platform;
	}

	public LocalDate getExpDate() {
		return expDate;
	}

	public LocalDate getCertExpDate() {
		return certExpDate;
	}
	
	public String getLastUid() {
		return lastUid;
	}
	
	public String getMac() {
		return mac;
	}
	
	public String getActivationKey() {
		return activationKey;
	}

	public List<Message> getMessages() {
		return messages;
	}

	public static Builder builder() {
		return new Builder();
	}
	
	/**
	 * Reports only the online flag, so two statuses that print alike can differ in every other
	 * field.
	 */
	@Override
	public String toString() {
		return String.format("Online(%s)", online);
	}
	
	/**
	 * Fields left unset stay null for objects and false for booleans; messages is the only field
	 * that starts non-null.
	 */
	public static final class Builder {

		private boolean online;
		private String env;
		private boolean production;
		private Subject subject;
		private String api;
		private String timeStamp;
		private Duration upTime;
		private String application;
		private String version;
		private String deviceSerialNumber;
		private String cardInfo;
		private boolean configured;
		private boolean pinVerified;
		private boolean agentEnabled;
		private AuditInfo audit;
		private LastInvoiceInfo lastInvoice;
		private PlatformInfo platform;
		private List<Message> messages;
		private LocalDate expDate;
		private LocalDate certExpDate;
		private String lastUid;
		private String mac;
		private String activationKey;

		/**
		 * Starts messages as an empty mutable list so that withMessage can append without a null
		 * check, and a status with no messages returns an empty list rather than null.
		 */
		private Builder() {
			this.messages = new ArrayList<>();
		}
		
		public Builder withOnline(boolean online) {
			this.online = online;
			return this;
		}
		
		public Builder withEnv(String env) {
			this.env = env;
			return this;
		}
		
		public Builder withProduction(boolean production) {
			this.production = production;
			return this;
		}
		
		public Builder withSubject(Subject subject) {
			this.subject = subject;
			return this;
		}

		public Builder withApi(String api) {
			this.api = api;
			return this;
		}

		public Builder withDeviceSerialNumber(String deviceSerialNumber) {
			this.deviceSerialNumber = deviceSerialNumber;
			return this;
		}
		
		public Builder withApplication(String application) {
			this.application = application;
			return this;
		}

		public Builder withVersion(String version) {
			this.version = version;
			return this;
		}

		public Builder withCardInfo(String cardInfo) {
			this.cardInfo = cardInfo;
			return this;
		}
		
		public Builder withConfigured(boolean configured) {
			this.configured = configured;
			return this;
		}

		public Builder withPinVerified(boolean pinVerified) {
			this.pinVerified = pinVerified;
			return this;
		}

		public Builder withAgentEnabled(boolean agentEnabled) {
			this.agentEnabled = agentEnabled;
			return this;
		}

		public Builder withTimeStamp(String timeStamp) {
			this.timeStamp = timeStamp;
			return this;
		}
		
		public Builder withUpTime(Duration upTime) {
			this.upTime = upTime;
			return this;
		}
		public Builder withAudit(AuditInfo audit) {
			this.audit = audit;
			return this;
		}
		
		public Builder withLastInvoice(LastInvoiceInfo invoice) {
			this.lastInvoice = invoice;
			return this;
		}

		/**
		 * Appends rather than replaces, so repeated calls collect messages in call order;
		 * duplicates are kept.
		 */
		public Builder withMessage(Message message) {
			this.messages.add(message);
			return this;
		}

		public Builder withExpDate(LocalDate expDate) {
			this.expDate = expDate;
			return this;
		}

		public Builder withCertExpDate(LocalDate certExpDate) {
			this.certExpDate = certExpDate;
			return this;
		}

		public Builder withLastUid(String lastUid) {
			this.lastUid = lastUid;
			return this;
		}

		public Builder withMac(String mac) {
			this.mac = mac;
			return this;
		}
		
		public Builder withActivationKey(String key) {
			this.activationKey = key;
			return this;
		}

		/**
		 * platform has no setter: it is taken from PlatformInfo.get() on every call to build,
		 * which overwrites any value from an earlier build on the same builder.
		 */
		public OnlineStatus build() {
			this.platform = PlatformInfo.get();
			return new OnlineStatus(this);
		}
	}
	
	/**
	 * Audit summary: amount sum and limit, counts of pending, unapproved and rejected packages,
	 * the oldest pending time, missing package numbers and the last end-audit record. The counts
	 * are Integer, so null means the count was never set, not zero.
	 */
	public static class AuditInfo {

		private BigDecimal sum;
		private BigDecimal limit;
		private Integer pendingPackages;
		private Integer unapprovedPackages;
		private Integer rejectedPackages;
		private LocalDateTime oldestPendingTime;
		private List<Integer> missingPackages;
		private EndAuditRecord lastReset;

		private AuditInfo(Builder builder) {
			this.sum = builder.sum;
			this.limit = builder.limit;
			this.pendingPackages = builder.pendingPackages;
			this.unapprovedPackages = builder.unapprovedPackages;
			this.missingPackages = builder.missingPackages;
			this.rejectedPackages = builder.rejectedPackages;
			this.lastReset = builder.lastReset;
			this.oldestPendingTime = builder.oldestPendingTime;
		}

		public BigDecimal getSum() {
			return sum;
		}

		public BigDecimal getLimit() {
			return limit;
		}

		public Integer getPendingPackages() {
			return pendingPackages;
		}

		public Integer getUnapprovedPackages() {
			return unapprovedPackages;
		}

		public Integer getRejectedPackages() {
			return rejectedPackages;
		}
		
		public LocalDateTime getOldestPendingTime() {
			return oldestPendingTime;
		}

		public EndAuditRecord getLastReset() {
			return lastReset;
		}

		public List<Integer> getMissingPackages() {
			return missingPackages;
		}

		public static Builder builder() {
			return new Builder();
		}
		
		public static final class Builder {

			private BigDecimal sum;
			private BigDecimal limit;
			private Integer pendingPackages;
			private Integer unapprovedPackages;
			private Integer rejectedPackages;
			private List<Integer> missingPackages;
			private EndAuditRecord lastReset;
			private LocalDateTime oldestPendingTime;

			private Builder() {
				// Collections.emptyList() is immutable, so getMissingPackages returns an empty
				// list when nothing was set, and a caller that needs a list it can add to must
				// pass its own through withMissingPackages.
				this.missingPackages = Collections.emptyList();
			}

			/**
			 * Sets sum and limit together from one status object, which must not be null; the
			 * stored values are whatever its BigDecimal getters return.
			 */
			public Builder withAmountStatus(AmountStatus status) {
				this.sum = status.getSumAsBigDecimal();
				this.limit = status.getLimitAsBigDecimal();
				return this;
			}

			public Builder withPendingPackages(Integer pendingPackages) {
				this.pendingPackages = pendingPackages;
				return this;
			}

			public Builder withUnapprovedPackages(Integer unapprovedPackages) {
				this.unapprovedPackages = unapprovedPackages;
				return this;
			}

			public Builder withLastReset(EndAuditRecord lastReset) {
				this.lastReset = lastReset;
				return this;
			}

			/**
			 * The list is stored as given, not copied; passing null replaces the empty default
			 * with null.
			 */
			public Builder withMissingPackages(List<Integer> missingPackages) {
				this.missingPackages = missingPackages;
				return this;
			}

			public Builder withRejectedPackages(Integer rejectedPackages) {
				this.rejectedPackages = rejectedPackages;
				return this;
			}

			public Builder withOldestPendingTime(LocalDateTime oldestPendingTime) {
				this.oldestPendingTime = oldestPendingTime;
				return this;
			}

			public AuditInfo build() {
				return new AuditInfo(this);
			}
		}
	}
	
	/**
	 * Info or error notice attached to a status. In the constants, type is "info" or "error" and
	 * code is a lowercase hyphenated key. equals is not overridden, so two messages with the same
	 * type and code are equal only if they are the same object.
	 */
	public static class Message {
		
		/**
		 * Shared instances that can be reused across statuses, since Message has only final fields
		 * and no setters.
		 */
		public static final Message INFO_CARD_NOT_PRESENT = new Message("info", "card-not-present");
		public static final Message INFO_APPLICATION_EXITED = new Message("info", "application-exited");
		
		public static final Message ERROR_AMOUNT_STATUS_FAILED = new Message("error", "amount-status-failed");
		public static final Message ERROR_PACKAGES_COUNT_FAILED = new Message("error", "packages-count-failed");
		public static final Message ERROR_END_AUDIT_RECORD_FAILED = new Message("error", "end-audit-record-failed");
		public static final Message ERROR_MISSING_PACKAGES_RECORD_FAILED = new Message("error", "missing-packages-record-failed");
		public static final Message ERROR_LAST_INVOICE_RECORD_FAILED = new Message("error", "last-invoice-record-failed");
		public static final Message ERROR_APPLICATION_INFO_FAILED = new Message("error", "application-info-failed");
		public static final Message ERROR_SERIAL_NUMBER_FAILED = new Message("error", "serial-number-failed");
		public static final Message ERROR_ACTIVATION_KEY_FAILED = new Message("error", "activation-key-failed");
		
		private final String type;
		private final String code;

		/**
		 * Public, so messages other than the constants can be made; neither argument is checked
		 * for null.
		 */
		public Message(String type, String code) {
			this.type = type;
			this.code = code;
		}

		public String getType() {
			return type;
		}

		public String getCode() {
			return code;
		}
	}
}
