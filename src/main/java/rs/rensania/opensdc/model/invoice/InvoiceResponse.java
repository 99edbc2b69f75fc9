/*
 * Holds the result of a signed invoice: who requested and signed it, counters, the total, the
 * signature and encrypted data, the business location and tax items. The constructor copies every
 * field from a Builder, and only the journal can change afterward. The Builder starts with
 * messages "Success" and an empty tax-item list. withInvoice copies most fields from an Invoice,
 * and separate public methods set the verification URL, QR code, journal, messages, tax group
 * revision and MRC. A new field must be added to the class, to the Builder, and to the
 * constructor's copy.
 */
package rs.rensania.opensdc.model.invoice;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.springframework.context.annotation.PropertySource;

import rs.rensania.opensdc.model.configuration.ValueObject;
import rs.rensania.opensdc.serialization.ZonedDateTimeDeserializer;

/**
 * With the annotation below, Jackson creates instances through Builder. It matches the
 * with-prefixed methods to property names and then calls build().
 */
@PropertySource("classpath:swagger.properties")
@JsonDeserialize(builder = InvoiceResponse.Builder.class)
public class InvoiceResponse {

    @ApiModelProperty(position = 1, value = "${model.invoice-response.requested-by}")
    private String requestedBy;

    @ApiModelProperty(position = 2, value = "${model.invoice-response.signed-by}")
    private String signedBy;

    @ApiModelProperty(position = 3, value = "${model.invoice-response.date-time}", example = "2021-10-07T13:19:45.704")
    private ZonedDateTime sdcDateTime;

    @ApiModelProperty(position = 4, value = "${model.invoice-response.invoice-counter}", example = "14/17NS")
    private String invoiceCounter;

    @ApiModelProperty(position = 5, value = "${model.invoice-response.invoice-counter-ext}")
    private String invoiceCounterExtension;

    @ApiModelProperty(position = 6, value = "${model.invoice-response.invoice-number}")
    private String invoiceNumber;

    @ApiModelProperty(position = 7, value = "${model.invoice-response.verification-url}")
    private String verificationUrl;

    /**
     * The field holds a ValueObject, but the API docs show it as a String; the Builder wraps the
     * incoming text.
     */
    @ApiModelProperty(position = 8, value = "${model.invoice-response.verification-qr-code}", dataType = "java.lang.String")
    private ValueObject verificationQRCode;

    @ApiModelProperty(position = 9, value = "${model.invoice-response.journal}")
    private String journal;

    @ApiModelProperty(position = 10, value = "${model.invoice-response.total-counter}")
    private Integer totalCounter;

    @ApiModelProperty(position = 11, value = "${model.invoice-response.trans-type-counter}")
    private Integer transactionTypeCounter;

    @ApiModelProperty(position = 12, value = "${model.invoice-response.total-amount}")
    private BigDecimal totalAmount;

    @ApiModelProperty(position = 13, value = "${model.invoice-response.encrypted-internal-data}")
    private String encryptedInternalData;

    @ApiModelProperty(position = 14, value = "${model.invoice-response.signature}")
    private String signature;

    @ApiModelProperty(position = 15, value = "${model.invoice-response.tax-group-revision}")
    private Integer taxGroupRevision;

    @ApiModelProperty(position = 16, value = "${model.invoice-response.business-name}")
    private String businessName;
    
    @ApiModelProperty(position = 17, value = "${model.invoice-response.tin}")
    private String tin;
    
    @ApiModelProperty(position = 18, value = "${model.invoice-response.location-name}")
    private String locationName;

    @ApiModelProperty(position = 19, value = "${model.invoice-response.address}")
    private String address;

    @ApiModelProperty(position = 20, value = "${model.invoice-response.district}")
    private String district;
    
    @ApiModelProperty(position = 21, value = "${model.invoice-response.mrc}")
    private String mrc;

    @ApiModelProperty(position = 22, value = "${model.invoice-response.messages}")
    private String messages;

    @ApiModelProperty(position = 23, value = "${model.invoice-response.tax-items}")
    @JacksonXmlElementWrapper(localName = "taxItems")
    @JacksonXmlProperty(localName = "taxItem")
    private List<InvoiceTaxItem> taxItems;
    
    /**
     * Copies all 23 builder fields. A field left out here would stay null, or empty for taxItems,
     * even if the Builder set it.
     */
    private InvoiceResponse(Builder builder) {
        this.requestedBy = builder.requestedBy;
        this.sdcDateTime = builder.sdcDateTime;
        this.invoiceCounter = builder.invoiceCounter;
        this.invoiceCounterExtension = builder.invoiceCounterExtension;
        this.invoiceNumber = builder.invoiceNumber;
        this.verificationUrl = builder.verificationUrl;
        this.verificationQRCode = builder.verificationQRCode;
        this.journal = builder.journal;
        this.messages = builder.messages;
        this.signedBy = builder.signedBy;
        this.encryptedInternalData = builder.encryptedInternalData;
        this.signature = builder.signature;
        this.totalCounter = builder.totalCounter;
        this.transactionTypeCounter = builder.transactionTypeCounter;
        this.totalAmount = builder.totalAmount;
        this.taxGroupRevision = builder.taxGroupRevision;
        this.businessName = builder.businessName;
        this.tin = builder.tin;
        this.locationName = builder.locationName;
        this.address = builder.address;
        this.district = builder.district;
        this.mrc = builder.mrc;
        this.taxItems = builder.taxItems;
    }

    /**
     * This is the only setter, so the journal can be filled in or replaced after build() while
     * every other field stays fixed.
     */
    public void setJournal(String journal) {
        this.journal = journal;
    }

    public String getRequestedBy() {
        return requestedBy;
    }

    public ZonedDateTime getSdcDateTime() {
        return sdcDateTime;
    }

    public String getInvoiceCounter() {
        return invoiceCounter;
    }

    public String getInvoiceCounterExtension() {
        return invoiceCounterExtension;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getVerificationUrl() {
        return verificationUrl;
    }

    public ValueObject getVerificationQRCode() {
        return verificationQRCode;
    }

    public String getJournal() {
        return journal;
    }

    public String getMessages() {
        return messages;
    }

    public String getSignedBy() {
        return signedBy;
    }

    public String getEncryptedInternalData() {
        return encryptedInternalData;
    }

    public String getSignature() {
        return signature;
    }

    public Integer getTotalCounter() {
        return totalCounter;
    }

    public Integer getTransactionTypeCounter() {
        return transactionTypeCounter;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public Integer getTaxGroupRevision() {
        return taxGroupRevision;
    }

    public String getBusinessName() {
        return businessName;
    }

    public String getTin() {
		return tin;
	}

	public String getLocationName() {
        return locationName;
    }

    public String getAddress() {
        return address;
    }

    public String getDistrict() {
        return district;
    }

    public String getMrc() {
        return mrc;
    }

    public List<InvoiceTaxItem> getTaxItems() {
        return taxItems;
    }

    public static Builder builder() {
        return new Builder();
    }

    public final static class Builder {

        private String requestedBy;
        /**
         * When Jackson builds this type, this annotation on the builder field picks the project's
         * ZonedDateTimeDeserializer for sdcDateTime.
         */
        @JsonDeserialize(using = ZonedDateTimeDeserializer.class)
        private ZonedDateTime sdcDateTime;
        private String invoiceCounter;
        private String invoiceCounterExtension;
        private String invoiceNumber;
        private String verificationUrl;
        private ValueObject verificationQRCode;
        private String journal;
        private String messages;
        private String signedBy;
        private String encryptedInternalData;
        private String signature;
        private Integer totalCounter;
        private Integer transactionTypeCounter;
        private BigDecimal totalAmount;
        private Integer taxGroupRevision;
        private String businessName;
        private String tin;
        private String locationName;
        private String address;
        private String district;
        private String mrc;
        /**
         * Defaults to an empty list, so a response built without withInvoice has no null tax
         * items.
         */
        private List<InvoiceTaxItem> taxItems = Collections.emptyList();

        /**
         * Every builder starts with messages "Success"; only withMessages replaces it.
         */
        private Builder() {
            messages = "Success";
        }

        /**
         * In this class's code, the private setters are called only from withInvoice, so outside
         * callers can set these fields only through an Invoice.
         */
        private Builder withRequestedBy(String requestedBy) {
            this.requestedBy = requestedBy;
            return this;
        }

        private Builder withSdcDateTime(ZonedDateTime sdcDateTime) {
            this.sdcDateTime = sdcDateTime;
            return this;
        }

        private Builder withInvoiceCounter(String invoiceCounter) {
            this.invoiceCounter = invoiceCounter;
            return this;
        }

        private Builder withInvoiceCounterExtension(String invoiceCounterExtension) {
            this.invoiceCounterExtension = invoiceCounterExtension;
            return this;
        }

        private Builder withInvoiceNumber(String invoiceNumber) {
            this.invoiceNumber = invoiceNumber;
            return this;
        }

        public Builder withVerificationUrl(String verificationUrl) {
            this.verificationUrl = verificationUrl;
            return this;
        }

        /**
         * Wraps the text in a new ValueObject even when it is null, so the field holds a
         * ValueObject, never null, once this has been called.
         */
        public Builder withVerificationQRCode(String verificationQRCode) {
            this.verificationQRCode = new ValueObject(verificationQRCode);
            return this;
        }
        
        public Builder withJournal(String journal) {
            this.journal = journal;
            return this;
        }

        /**
         * Overrides the "Success" default set in the constructor.
         */
        public Builder withMessages(String messages) {
            this.messages = messages;
            return this;
        }

        private Builder withSignedBy(String signedBy) {
            this.signedBy = signedBy;
            return this;
        }

        private Builder withEncryptedInternalData(String encryptedInternalData) {
            this.encryptedInternalData = encryptedInternalData;
            return this;
        }

        private Builder withSignature(String signature) {
            this.signature = signature;
            return this;
        }

        private Builder withTotalCounter(Integer totalCounter) {
            this.totalCounter = totalCounter;
            return this;
        }

        private Builder withTransactionTypeCounter(Integer transactionTypeCounter) {
            this.transactionTypeCounter = transactionTypeCounter;
            return this;
        }

        private Builder withTotalAmount(BigDecimal totalAmount) {
            this.totalAmount = totalAmount;
            return this;
        }

        public Builder withTaxGroupRevision(Integer taxGroupRevision) {
            this.taxGroupRevision = taxGroupRevision;
            return this;
        }

        private Builder withBusinessName(String businessName) {
            this.businessName = businessName;
            return this;
        }
        
        private Builder withTin(String tin) {
        	this.tin = tin;
        	return this;
        }

        private Builder withLocationName(String locationName) {
            this.locationName = locationName;
            return this;
        }

        private Builder withAddress(String address) {
            this.address = address;
            return this;
        }

        private Builder withDistrict(String district) {
            this.district = district;
            return this;
        }
        
        public Builder withMrc(String mrc) {
            this.mrc = mrc;
            return this;
        }

        /**
         * Replaces the empty-list default with whatever the invoice returns, including null.
         */
        private Builder withTaxItems(List<InvoiceTaxItem> taxItems) {
            this.taxItems = taxItems;
            return this;
        }

        /**
         * Copies the invoice's location and business data and uses its serial number for both
         * requestedBy and signedBy. Counters and the amount come from the invoice, with the SDC
         * number as invoiceNumber and the SDC transaction type counter as invoiceCounter. The
         * encrypted data and the signature must be non-null byte arrays because they are
         * Base64-encoded; bytes {1, 2, 3} become "AQID". The URL, QR code, journal, messages,
         * revision and MRC are left alone, so calling it before or after those setters gives the
         * same result.
         */
        public Builder withInvoice(Invoice invoice) {
            return withAddress(invoice.getAddress()).withBusinessName(invoice.getBusinessName())
                    .withDistrict(invoice.getDistrict()).withLocationName(invoice.getLocationName())
                    .withTin(invoice.getTin()).withRequestedBy(invoice.getSerialNumber())
                    .withSignedBy(invoice.getSerialNumber()).withSdcDateTime(invoice.getSdcDateTime())
                    .withTotalAmount(invoice.getAmount()).withTotalCounter(invoice.getTotalCounter())
                    .withTransactionTypeCounter(invoice.getInvoiceTransactionTypeCounter())
                    .withEncryptedInternalData(Base64.getEncoder().encodeToString(invoice.getEncryptedInternalData()))
                    .withSignature(Base64.getEncoder().encodeToString(invoice.getDigitalSignature()))
                    .withInvoiceNumber(invoice.getSdcNumber())
                    .withInvoiceCounter(invoice.getSdcTransactionTypeCounter())
                    .withInvoiceCounterExtension(invoice.getTransactionTypeExtension())
                    .withTaxItems(invoice.getTaxItems());
        }

        /**
         * Every call makes a new response from the builder's current values, so one builder can
         * produce several responses.
         */
        public InvoiceResponse build() {
            return new InvoiceResponse(this);
        }

    }

}
