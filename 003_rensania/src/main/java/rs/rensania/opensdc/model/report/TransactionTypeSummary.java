/*
 * Builds a Summary labelled with one invoice type and one transaction type, either from totals it
 * is given or by folding in a list of invoices. build creates the summary from the builder fields
 * first. It then adds a zero entry for every rate of the tax group when no tax items were given,
 * and one for every payment type when no payments were given. Last, it adds each invoice's
 * payments and tax items and takes any cash change out of the Cash entry. The summary keeps the
 * builder's lists, so entries added in build also appear in any list passed to withPayments or
 * withTaxItems. Jackson deserializes it through the builder.
 */
package rs.rensania.opensdc.model.report;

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

@ApiModel(value = "ReportTransactionTypeSummary")
@JsonPropertyOrder({"invoiceType", "transactionType"})
@JsonDeserialize(builder = TransactionTypeSummary.Builder.class)
public class TransactionTypeSummary extends Summary {

    @JsonProperty(value = "transactionType")
    private InvoiceTransactionType transactionType;

    @JsonProperty(value = "invoiceType")
    private InvoiceType invoiceType;

    // A non-empty invoice list overrides withInvoiceCount: 3 invoices with a count of 10 give 3,
    // while a null or empty list keeps 10.
    private TransactionTypeSummary(Builder builder) {
        this.transactionType = builder.transactionType;
        this.invoiceType = builder.invoiceType;
        if (builder.invoices != null && builder.invoices.size() > 0) {
            this.invoiceCount = builder.invoices.size();
        } else {
            this.invoiceCount = builder.invoiceCount;
        }
        this.payments = builder.payments;
        this.taxItems = builder.taxItems;
    }

    public InvoiceTransactionType transactionType() {
        return transactionType;
    }

    public InvoiceType invoiceType() {
        return invoiceType;
    }

    // Joins the first letter of each enum name: an invoice type whose name starts with N and the
    // Sale type give "NS". Both types must be set, or name() throws NullPointerException.
    public String transactionTypeExt() {
        return this.invoiceType.name().charAt(0) + "" + this.transactionType.name().charAt(0);
    }

    // Returns "-" only for Refund and an empty string for any other transaction type.
    public String sign() {
        return this.transactionType == InvoiceTransactionType.Refund ? "-" : "";
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private InvoiceTransactionType transactionType;
        private InvoiceType invoiceType;
        private int invoiceCount;
        private List<InvoiceComplete> invoices;
        /**
         * Used only in build, to add zero tax entries when no tax items were supplied.
         */
        private TaxGroup taxGroup;

        /**
         * Both lists start empty, so build adds the default zero entries unless the caller
         * supplies entries.
         */
        private List<Summary.Payment> payments = new ArrayList<>();
        private List<Summary.TaxItem> taxItems = new ArrayList<>();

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

        public Builder withPayments(List<Summary.Payment> payments) {
            this.payments = payments;
            return this;
        }

        public Builder withTaxItems(List<Summary.TaxItem> taxItems) {
            this.taxItems = taxItems;
            return this;
        }

        public TransactionTypeSummary build() {
            TransactionTypeSummary summary = new TransactionTypeSummary(this);

            // Each rate of each category becomes a zero entry. Rates that share a label fall into
            // one entry through addTax, so the first category seen supplies its descriptive
            // fields.
            if (taxItems.size() == 0 && this.taxGroup != null) {
                this.taxGroup.getTaxCategories().stream().forEach(cat -> cat.getTaxRates().forEach(rate -> {
                    InvoiceTaxItem item = InvoiceTaxItem.builder()
                        .withAmount(BigDecimal.ZERO)
                        .withCategoryName(cat.getName())
                        .withCategoryOrderId(cat.getOrderId())
                        .withCategoryType(cat.getCategoryType())
                        .withLabel(rate.getLabel())
                        .withRate(rate.getRate())
                        .build();
                    summary.addTax(item);
                }));
            }

            // A zero entry for every payment type makes each type appear in the output even if no
            // invoice used it.
            if (payments.size() == 0) {
                Arrays.asList(InvoicePaymentType.values()).forEach(type -> {
                    summary.addPayment(new Summary.Payment(type, BigDecimal.ZERO));
                });
            }

            if (invoices != null) {
                invoices.forEach(invoice -> {
                    // Adds each request payment to the entry of its type.
                    invoice.getRequest().getPayment().forEach(summary::addPayment);

                    // Overpayment is returned to the customer as cash change
                    BigDecimal totalPayments =
                        invoice.getRequest().getPayment().stream()
                            .map(payment -> payment.getAmount())
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    // Example: a card payment of 1200 on an invoice totalling 1100 adds 1200 to
                    // the card entry and subtracts the excess of 100 from Cash. The subtraction
                    // always goes to Cash, whatever type was overpaid, and is ignored if no Cash
                    // entry exists.
                    BigDecimal totalAmount = invoice.getResponse().getTotalAmount();
                    if (totalPayments.compareTo(totalAmount) > 0) {
                        BigDecimal returnAmount = totalPayments.subtract(totalAmount);
                        summary.subtractPayment(new Summary.Payment(InvoicePaymentType.Cash, returnAmount));
                    }

                    // Tax amounts come from the response, not the request, and are merged by
                    // label.
                    invoice.getResponse().getTaxItems().forEach(summary::addTax);
                });
            }

            return summary;
        }
    }
}
