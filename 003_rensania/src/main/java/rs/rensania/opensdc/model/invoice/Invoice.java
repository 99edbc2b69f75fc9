/*
 * Gathers everything a fiscal invoice needs from three sources: the client's request, the signing
 * response and the taxpayer subject, plus precomputed tax items and a message service for
 * translations. Most getters forward to one of these sources. A few derive values: the two-letter
 * transaction suffix, the combined counter text, and the tax and payment totals. Instances come
 * only from the builder, which rejects any missing part and an empty tax item list, so the getters
 * dereference every field without null checks.
 */
package rs.rensania.opensdc.model.invoice;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.List;

import org.springframework.util.Assert;

import rs.rensania.opensdc.model.invoice.se.SignInvoiceResponse;
import rs.rensania.opensdc.model.security.Subject;
import rs.rensania.opensdc.rest.LanguageInterceptor;
import rs.rensania.opensdc.service.MessageService;

public class Invoice {

    private InvoiceRequest request;
    private SignInvoiceResponse response;
    private Subject subject;
    private List<InvoiceTaxItem> taxItems;
    private MessageService messages;

    private Invoice(Builder builder) {
        this.request = builder.request;
        this.response = builder.response;
        this.subject = builder.subject;
        this.taxItems = builder.taxItems;
        this.messages = builder.messages;
    }

    public String getBusinessName() {
        return subject.getBusinessName();
    }

    public String getLocationName() {
        return subject.getLocationName();
    }

    public String getAddress() {
        return subject.getAddress();
    }

    public String getDistrict() {
        return subject.getDistrict();
    }

    public String getSerialNumber() {
        return subject.getSerialNumber();
    }

    public String getBuyerId() {
        return request.getBuyerId();
    }

    public String getBuyerCostCenterId() {
        return request.getBuyerCostCenterId();
    }

    public String getCashier() {
        return request.getCashier();
    }

    /**
     * The POS number is the invoice number the client supplied in the request.
     */
    public String getPosNumber() {
        return request.getInvoiceNumber();
    }

    public LocalDateTime getPosDateTime() {
        return request.getDateAndTimeOfIssue();
    }

    public String getReferentDocumentNumber() {
        return request.getReferentDocumentNumber();
    }

    public LocalDateTime getReferentDocumentDT() {
        return request.getReferentDocumentDT();
    }

    /**
     * Each call rebuilds the payment wrappers from the request, so changes made to the returned
     * list are not kept.
     */
    public List<InvoicePayment> getPayments() {
        return request.getPayment();
    }

    public List<InvoiceItem> getItems() {
        return request.getItems();
    }

    /**
     * The type and transaction type come from the signing response, not from the request.
     */
    public InvoiceType getInvoiceType() {
        return response.getInvoiceType();
    }

    public InvoiceTransactionType getInvoiceTransactionType() {
        return response.getInvoiceTransactionType();
    }

    public String getTransactionTypeExtension() {
        // Takes the first letter of each enum constant's name, giving a two-character code.
        String ext = getInvoiceType().name().charAt(0) + "" + getInvoiceTransactionType().name().charAt(0);
        // For English the raw code is used. For any other request language the code is looked up
        // as a message key.
        String translated = LanguageInterceptor.getLocale().getLanguage().equalsIgnoreCase("en") ? ext : messages.get(ext);
        // A translation is accepted only when it is non-null and exactly two characters long;
        // otherwise the untranslated code is returned, so the result always has two characters.
        return translated != null && translated.length() == 2 ? translated : ext;
    }

    public String getTin() {
        // Leading and trailing whitespace around the TIN from the response is removed.
        return response.getTin().trim();
    }

    public BigDecimal getAmount() {
        return response.getInvoiceAmount();
    }

    public ZonedDateTime getSdcDateTime() {
        return response.getDateTime();
    }

    public byte[] getDigitalSignature() {
        return response.getDigitalSignature();
    }

    public byte[] getEncryptedInternalData() {
        return response.getEncryptedInternalData();
    }

    public int getInvoiceTransactionTypeCounter() {
        return response.getInvoiceTransactionTypeCounter();
    }

    public int getTotalCounter() {
        return response.getTotalCounter();
    }

    public String getSdcNumber() {
        return subject.getSerialNumber() + "-" + subject.getSerialNumber() + "-" + response.getTotalCounter();
    }

    public String getSdcTransactionTypeCounter() {
        // Joins the transaction type counter, the total counter and the suffix, so counters 12 and
        // 45 with suffix "AB" give "12/45AB".
        return response.getInvoiceTransactionTypeCounter() + "/" + response.getTotalCounter() + getTransactionTypeExtension();
    }

    public List<InvoiceTaxItem> getTaxItems() {
        return taxItems;
    }

    public BigDecimal getTotalTax() {
        // Adds every tax item amount, starting from zero; build guarantees there is at least one
        // item.
        return taxItems
                .stream()
                .map(t -> t.getAmount())
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public BigDecimal getTotalPayments() {
        // Payment amounts are summed from zero, so an invoice with no payments totals 0.
        return getPayments().stream()
                .map(payment -> payment.getAmount())
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public InvoiceOptions getOptions() {
        return request.getOptions();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The parts may be set in any order; nothing is checked until build.
     */
    public final static class Builder {

        private InvoiceRequest request;
        private SignInvoiceResponse response;
        private Subject subject;
        private List<InvoiceTaxItem> taxItems;
        private MessageService messages;

        private Builder() { }

        public Builder withRequest(InvoiceRequest request) {
            this.request = request;
            return this;
        }

        public Builder withResponse(SignInvoiceResponse response) {
            this.response = response;
            return this;
        }

        public Builder withSubject(Subject subject) {
            this.subject = subject;
            return this;
        }

        public Builder withTaxItems(List<InvoiceTaxItem> taxItems) {
            this.taxItems = taxItems;
            return this;
        }

        public Builder withMessages(final MessageService messages) {
            this.messages = messages;
            return this;
        }

        /**
         * Every required part is checked before construction; a missing part makes Assert throw
         * IllegalArgumentException with the given text.
         */
        public Invoice build() {
            Assert.notNull(request, "InvoiceRequest can't be null");
            Assert.notNull(response, "SignInvoiceResponse can't be null");
            Assert.notNull(subject, "Subject can't be null");
            Assert.notEmpty(taxItems, "Tax items can't be null nor empty");
            Assert.notNull(messages, "Messages can't be null");
            return new Invoice(this);
        }
    }

}
