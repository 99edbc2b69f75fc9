/*
 * Summarizes invoices of one invoice type and one transaction type. Builder.build constructs the
 * summary, seeds a zero tax entry for every rate in the tax group and a zero payment for every
 * payment type when none were given, then feeds each InvoiceComplete through the inherited add
 * methods. The summary shares the builder's payment and tax lists, so build fills those same
 * lists. Jackson deserializes through the same Builder, and the message service supplies a
 * translated short code for display.
 */
package rs.rensania.opensdc.model.report;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.swagger.annotations.ApiModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.rensania.opensdc.model.configuration.TaxGroup;
import rs.rensania.opensdc.model.invoice.InvoicePaymentType;
import rs.rensania.opensdc.model.invoice.InvoiceTaxItem;
import rs.rensania.opensdc.model.invoice.InvoiceTransactionType;
import rs.rensania.opensdc.model.invoice.InvoiceType;
import rs.rensania.opensdc.service.MessageService;

@ApiModel("ReportTransactionTypeSummary")
@JsonPropertyOrder(value = { "invoiceType", "transactionType" })
@JsonDeserialize(builder = TransactionTypeSummary.Builder.class)
public class TransactionTypeSummary extends Summary {

    @JsonProperty("transactionType")
    private InvoiceTransactionType transactionType;

    @JsonProperty("invoiceType")
    private InvoiceType invoiceType;

    @JsonIgnore
    private MessageService messages;

    private TransactionTypeSummary(Builder builder) {
        this.transactionType = builder.transactionType;
        this.invoiceType = builder.invoiceType;
        // A non-empty invoice list wins over an explicit count: withInvoiceCount(5) with three
        // invoices gives 3. A null or empty list keeps the explicit count.
        if (builder.invoices != null && builder.invoices.size() > 0) {
            this.invoiceCount = builder.invoices.size();
        } else {
            this.invoiceCount = builder.invoiceCount;
        }
        // The builder's lists are stored directly, not copied.
        this.payments = builder.payments;
        this.taxItems = builder.taxItems;
        this.messages = builder.messageService;
    }

    public InvoiceTransactionType transactionType() {
        return this.transactionType;
    }

    public InvoiceType invoiceType() {
        return this.invoiceType;
    }

    // Builds a two-letter code from the first letters of the invoice and transaction type names
    // and looks up that code plus "X". A Refund of a type starting with A gives "AR", looked up as
    // "ARX"; "AR" is returned if the lookup yields null.
    public String transactionTypeExt() {
        String ext = invoiceType.name().charAt(0) + "" + transactionType.name().charAt(0);
        String translated = messages.get(ext + "X");
        return translated != null ? translated : ext;
    }

    // Prefix for displayed amounts: "-" for refunds, empty otherwise.
    public String sign() {
        return this.transactionType == InvoiceTransactionType.Refund ? "-" : "";
    }

    public static Builder builder() {
        return new Builder();
    }

    // Follows Jackson's default builder naming, with-prefixed setters and build(), which the
    // @JsonDeserialize annotation relies on.
    public static final class Builder {

        private InvoiceTransactionType transactionType;
        private InvoiceType invoiceType;
        private int invoiceCount;
        private List<InvoiceComplete> invoices;
        /**
         * Used only in build to seed zero tax entries; it is not stored on the summary.
         */
        private TaxGroup taxGroup;
        private List<Payment> payments = new ArrayList<>();
        private List<TaxItem> taxItems = new ArrayList<>();
        private MessageService messageService;

        private Builder() {
        }

        public Builder withInvoiceType(InvoiceType invoiceType) {
            this.invoiceType = invoiceType;
            return this;
        }

        public Builder withTransactionType(InvoiceTransactionType transactionType) {
            this.transactionType = transactionType;
            return this;
        }

        public Builder withInvoiceCount(int invoiceCount) {
            this.invoiceCount = invoiceCount;
            return this;
        }

        public Builder withInvoices(List<InvoiceComplete> invoices) {
            this.invoices = invoices;
            return this;
        }

        public Builder withTaxGroup(TaxGroup taxGroup) {
            this.taxGroup = taxGroup;
            return this;
        }

        public Builder withPayments(List<Payment> payments) {
            this.payments = payments;
            return this;
        }

        public Builder withTaxItems(List<TaxItem> taxItems) {
            this.taxItems = taxItems;
            return this;
        }

        public Builder withMessageService(MessageService messageService) {
            this.messageService = messageService;
            return this;
        }

        public TransactionTypeSummary build() {
            final TransactionTypeSummary summary = new TransactionTypeSummary(this);

            // Seeding runs only when no tax items were supplied, so a deserialized summary keeps
            // its own entries. Each rate yields one zero-amount entry under its label, giving
            // later invoice taxes and item totals an entry to land in.
            if (this.taxItems.size() == 0 && taxGroup != null) {
                taxGroup.getTaxCategories().stream().forEach(cat -> {
                    cat.getTaxRates().forEach(rate -> {
                        InvoiceTaxItem item = InvoiceTaxItem.builder()
                                .withAmount(BigDecimal.ZERO)
                                .withCategoryName(cat.getName())
                                .withCategoryOrderId(cat.getOrderId())
                                .withCategoryType(cat.getCategoryType())
                                .withLabel(rate.getLabel())
                                .withRate(rate.getRate())
                                .build();
                        summary.addTax(item);
                    });
                });
            }
            // Likewise adds a zero payment for every payment type, so each type appears in the
            // report even when unused.
            if (this.payments.size() == 0) {
                Arrays.asList(InvoicePaymentType.values()).forEach(type -> {
                    summary.addPayment(new Payment(type, BigDecimal.ZERO));
                });
            }
            if (this.invoices != null) {
                // Payments go in first, then change is taken out of cash. Tax items are added
                // before item totals because addItem only updates labels that already exist.
                this.invoices.forEach(invoice -> {
                    invoice.getRequest().getPayment().forEach(summary::addPayment);
                    BigDecimal totalPayments = invoice.getRequest().getPayment().stream()
                            .map(payment -> payment.getAmount()).reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal totalAmount = invoice.getResponse().getTotalAmount();
                    // Overpayment is given back as cash change
                    if (totalPayments.compareTo(totalAmount) > 0) {
                        // A total of 950 paid with 1000 in cash adds 1000 to Cash, then subtracts
                        // 50, leaving 950. The change is always taken from Cash, whatever types
                        // paid.
                        BigDecimal returnAmount = totalPayments.subtract(totalAmount);
                        summary.subtractPayment(new Payment(InvoicePaymentType.Cash, returnAmount));
                    }
                    invoice.getResponse().getTaxItems().forEach(summary::addTax);
                    invoice.getRequest().getItems().forEach(summary::addItem);
                });
            }
            return summary;
        }
    }
}
