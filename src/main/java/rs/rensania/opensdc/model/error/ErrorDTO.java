/*
 * Describes an error report: who hit the error (subject, device serial number, card info), which
 * application and version ran, when it happened, the message and stack trace, and details of the
 * running platform. Instances are immutable and are made only through the builder, which Jackson
 * also uses when it reads a report from JSON. No field is validated, so every value except the
 * platform may be null.
 */
package rs.rensania.opensdc.model.error;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import rs.rensania.opensdc.model.security.Subject;
import rs.rensania.opensdc.util.PlatformInfo;

/**
 * Jackson calls the builder's with-prefixed methods and then build instead of setting fields,
 * which keeps the class immutable.
 */
@JsonDeserialize(builder = ErrorDTO.Builder.class)
public class ErrorDTO {

    private Subject subject;
    private String deviceSerialNumber;
    private String application;
    private String version;
    private String cardInfo;
    /**
     * Kept as plain text in whatever format the caller passes in.
     */
    private String timeStamp;
    private PlatformInfo platform;
    private String message;
    private String stackTrace;

    private ErrorDTO(Builder builder) {
        this.subject = builder.subject;
        this.deviceSerialNumber = builder.deviceSerialNumber;
        this.application = builder.application;
        this.version = builder.version;
        this.cardInfo = builder.cardInfo;
        this.timeStamp = builder.timeStamp;
        this.platform = builder.platform;
        this.message = builder.message;
        this.stackTrace = builder.stackTrace;
    }

    public Subject getSubject() {
        return subject;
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

    public PlatformInfo getPlatform() {
        return platform;
    }

    public String getCardInfo() {
        return cardInfo;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getMessage() {
        return message;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The builder has no setter for the platform because build always fills it.
     */
    public final static class Builder {

        private Subject subject;
        private String timeStamp;
        private String application;
        private String version;
        private String message;
        private String stackTrace;
        private String deviceSerialNumber;
        private String cardInfo;
        private PlatformInfo platform;

        private Builder() { }

        public Builder withSubject(Subject subject) {
            this.subject = subject;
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

        public Builder withTimeStamp(String timeStamp) {
            this.timeStamp = timeStamp;
            return this;
        }

        public Builder withMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder withStackTrace(String stackTrace) {
            this.stackTrace = stackTrace;
            return this;
        }

        public ErrorDTO build() {
            // The platform is captured at build time, so an instance made by deserialization
            // carries the platform of the process that built it.
            this.platform = PlatformInfo.get();
            return new ErrorDTO(this);
        }
    }
}
