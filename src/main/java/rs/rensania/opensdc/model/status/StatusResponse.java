/*
 * Carries the device status reply: hardware and software versions, identifiers, supported
 * languages, the device clock value and tax rates. The class exposes only getters, and instances
 * are made through the nested Builder, either by chained with-calls ended by build() or by
 * Jackson. The class-level JsonDeserialize annotation points Jackson at the builder, so JSON
 * properties are fed to its with-methods and then build() is called. The private constructor
 * copies each builder field as is, so a field never set keeps the builder default: empty strings
 * and lists, but null for the two flags, the timestamp and the current tax group.
 */
package rs.rensania.opensdc.model.status;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.context.annotation.PropertySource;

import rs.rensania.opensdc.model.configuration.TaxGroup;
import rs.rensania.opensdc.serialization.LocalDateTimeDeserializer;

/**
 * Holds information about the high-level device characteristics, including hardware and software information.
 */
@ApiModel
@PropertySource(value = { "classpath:swagger.properties" })
@JsonDeserialize(builder = StatusResponse.Builder.class)
public class StatusResponse {

    // Each position fixes the field's order in the generated model documentation, and each value
    // is a ${...} key rather than literal text.
    @ApiModelProperty(position = 1, value = "${model.status-response.pin-required}")
    private Boolean isPinRequired;
    @ApiModelProperty(position = 2, value = "${model.status-response.audit-required}")
    private Boolean auditRequired;
    @ApiModelProperty(position = 3, value = "${model.status-response.sdc-date-time}", example = "2021-10-07T13:19:45.704")
    private LocalDateTime sdcDateTime;
    @ApiModelProperty(position = 4, value = "${model.status-response.last-invoice-no}")
    private String lastInvoiceNumber;
    @ApiModelProperty(position = 5, value = "${model.status-response.protocol-version}")
    private String protocolVersion;
    @ApiModelProperty(position = 6, value = "${model.status-response.se-version}")
    private String secureElementVersion;
    @ApiModelProperty(position = 7, value = "${model.status-response.hardware-version}")
    private String hardwareVersion;
    @ApiModelProperty(position = 8, value = "${model.status-response.software-version}")
    private String softwareVersion;
    @ApiModelProperty(position = 9, value = "${model.status-response.device-serial}")
    private String deviceSerialNumber;
    @ApiModelProperty(position = 10, value = "${model.status-response.make}")
    private String make;
    @ApiModelProperty(position = 11, value = "${model.status-response.model}")
    private String model;
    @ApiModelProperty(position = 12, value = "${model.status-response.mssc}")
    private List<String> mssc;
    @ApiModelProperty(position = 13, value = "${model.status-response.gsc}")
    private List<String> gsc;
    @ApiModelProperty(position = 14, value = "${model.status-response.languages}")
    private List<String> supportedLanguages;
    @ApiModelProperty(position = 15, value = "${model.status-response.uid}")
    private String uid;
    @ApiModelProperty(position = 16, value = "${model.status-response.tax-core-api}")
    private String taxCoreApi;
    @ApiModelProperty(position = 17, value = "${model.status-response.current-tax-rates}")
    private TaxGroup currentTaxRates;
    // In XML the list is written as one allTaxRates wrapper element holding each entry as a
    // taxGroup element; JSON output is not shaped by these two annotations.
    @ApiModelProperty(position = 18, value = "${model.status-response.all-tax-rates}")
    @JacksonXmlElementWrapper(localName = "allTaxRates")
    @JacksonXmlProperty(localName = "taxGroup")
    private List<TaxGroup> allTaxRates;

    // References are copied, not cloned, so the lists given to the builder are the same objects
    // the getters return; in particular the builder's gsc ArrayList becomes this response's list.
    private StatusResponse(Builder builder) {
        this.isPinRequired = builder.isPinRequired;
        this.auditRequired = builder.auditRequired;
        this.sdcDateTime = builder.sdcDateTime;
        this.lastInvoiceNumber = builder.lastInvoiceNumber;
        this.protocolVersion = builder.protocolVersion;
        this.secureElementVersion = builder.secureElementVersion;
        this.hardwareVersion = builder.hardwareVersion;
        this.softwareVersion = builder.softwareVersion;
        this.deviceSerialNumber = builder.deviceSerialNumber;
        this.make = builder.make;
        this.model = builder.model;
        this.mssc = builder.mssc;
        this.gsc = builder.gsc;
        this.supportedLanguages = builder.supportedLanguages;
        this.uid = builder.uid;
        this.taxCoreApi = builder.taxCoreApi;
        this.currentTaxRates = builder.currentTaxRates;
        this.allTaxRates = builder.allTaxRates;
    }

    // Jackson derives the property name isPinRequired from this getter, which matches the builder
    // method withIsPinRequired, so a serialized response reads back into the same field.
    public Boolean getIsPinRequired() {
        return isPinRequired;
    }

    public Boolean getAuditRequired() {
        return auditRequired;
    }

    public LocalDateTime getSdcDateTime() {
        return sdcDateTime;
    }

    public String getLastInvoiceNumber() {
        return lastInvoiceNumber;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public String getSecureElementVersion() {
        return secureElementVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public List<String> getMssc() {
        return mssc;
    }

    public List<String> getGsc() {
        return gsc;
    }

    public List<String> getSupportedLanguages() {
        return supportedLanguages;
    }

    public String getUid() {
        return uid;
    }

    public String getTaxCoreApi() {
        return taxCoreApi;
    }

    public TaxGroup getCurrentTaxRates() {
        return currentTaxRates;
    }

    public List<TaxGroup> getAllTaxRates() {
        return allTaxRates;
    }

    // Starts a builder holding the defaults listed in Builder; nothing is validated, so build()
    // succeeds even when no with-method was called.
    public static Builder builder() {
        return new Builder();
    }

    // With Jackson's default with prefix, a JSON property such as make is applied through
    // withMake, and build() finishes the object.
    public static final class Builder {
        private Boolean isPinRequired;
        private Boolean auditRequired;
        /**
         * Placed on the builder field because the builder, not the response, is what Jackson
         * populates; the sdcDateTime text is parsed by LocalDateTimeDeserializer.
         */
        @JsonDeserialize(using = LocalDateTimeDeserializer.class)
        private LocalDateTime sdcDateTime;
        /**
         * Strings default to empty rather than null, so a response built without them still
         * reports each text field, just with an empty value.
         */
        private String lastInvoiceNumber = "";
        private String protocolVersion = "";
        private String secureElementVersion = "";
        private String hardwareVersion = "";
        private String softwareVersion = "";
        private String deviceSerialNumber = "";
        private String make = "";
        private String model = "";
        /**
         * Collections.emptyList() cannot be modified, so callers of getMssc, getSupportedLanguages
         * or getAllTaxRates on an unset list can read it but not add to it.
         */
        private List<String> mssc = Collections.emptyList();
        /**
         * Only gsc starts as a mutable ArrayList, because addGsc and withGsc append to it instead
         * of replacing it.
         */
        private List<String> gsc = new ArrayList<>();
        private List<String> supportedLanguages = Collections.emptyList();
        private String uid = "";
        private String taxCoreApi = "";
        private TaxGroup currentTaxRates;
        private List<TaxGroup> allTaxRates = Collections.emptyList();

        private Builder() {}

        /**
         * Takes a primitive, so once called the flag can no longer be null, unlike
         * withAuditRequired, which accepts null.
         */
        public Builder withIsPinRequired(boolean isPinRequired) {
            this.isPinRequired = isPinRequired;
            return this;
        }

        public Builder withAuditRequired(Boolean auditRequired) {
            this.auditRequired = auditRequired;
            return this;
        }

        public Builder withSdcDateTime(LocalDateTime sdcDateTime) {
            this.sdcDateTime = sdcDateTime;
            return this;
        }

        public Builder withLastInvoiceNumber(String lastInvoiceNumber) {
            this.lastInvoiceNumber = lastInvoiceNumber;
            return this;
        }

        public Builder withProtocolVersion(String protocolVersion) {
            this.protocolVersion = protocolVersion;
            return this;
        }

        public Builder withSecureElementVersion(String secureElementVersion) {
            this.secureElementVersion = secureElementVersion;
            return this;
        }

        public Builder withHardwareVersion(String hardwareVersion) {
            this.hardwareVersion = hardwareVersion;
            return this;
        }

        public Builder withSoftwareVersion(String softwareVersion) {
            this.softwareVersion = softwareVersion;
            return this;
        }

        public Builder withDeviceSerialNumber(String deviceSerialNumber) {
            this.deviceSerialNumber = deviceSerialNumber;
            return this;
        }

        public Builder withMake(String make) {
            this.make = make;
            return this;
        }

        public Builder withModel(String model) {
            this.model = model;
            return this;
        }

        /**
         * Replaces the list outright; a null argument is stored as null, overriding the empty
         * default.
         */
        public Builder withMssc(List<String> mssc) {
            this.mssc = mssc;
            return this;
        }

        /**
         * Appends one entry; calling it twice with the same value keeps both, as duplicates are
         * not removed.
         */
        public Builder addGsc(String gsc) {
            this.gsc.add(gsc);
            return this;
        }

        /**
         * Adds to whatever addGsc already put in, so withGsc(a) then withGsc(b) yields a followed
         * by b; a null list makes ArrayList.addAll throw NullPointerException.
         */
        public Builder withGsc(List<String> gsc) {
            this.gsc.addAll(gsc);
            return this;
        }

        public Builder withSupportedLanguages(List<String> supportedLanguages) {
            this.supportedLanguages = supportedLanguages;
            return this;
        }

        public Builder withUid(String uid) {
            this.uid = uid;
            return this;
        }

        public Builder withTaxCoreApi(String taxCoreApi) {
            this.taxCoreApi = taxCoreApi;
            return this;
        }

        public Builder withCurrentTaxRates(TaxGroup currentTaxRates) {
            this.currentTaxRates = currentTaxRates;
            return this;
        }

        public Builder withAllTaxRates(List<TaxGroup> allTaxRates) {
            this.allTaxRates = allTaxRates;
            return this;
        }

        /**
         * Each call returns a new response but passes along the same gsc list, so addGsc on this
         * builder after build() also changes responses built earlier.
         */
        public StatusResponse build() {
            return new StatusResponse(this);
        }
    }
}
