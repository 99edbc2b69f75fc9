/*
 * Accumulates report totals: an invoice count, payment amounts keyed by payment type and tax
 * amounts keyed by tax label. Each add method looks for an entry with the same key (payment type
 * compared with ==, label with equals) and adds to its amount, or else appends a new entry. Each
 * subtract method changes only an entry that already exists and ignores unknown keys. The nested
 * Payment and TaxItem amounts change only through their private add and subtract methods, so only
 * code inside Summary can change them. merge folds another summary in through the same add
 * methods, and the two total methods sum the lists when called.
 */
package rs.rensania.opensdc.model.report;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.PropertySource;

import rs.rensania.opensdc.model.configuration.TaxGroup;
import rs.rensania.opensdc.model.invoice.InvoicePaymentType;
import rs.rensania.opensdc.model.invoice.InvoiceRequestDTO;
import rs.rensania.opensdc.model.invoice.InvoiceTaxItem;

@ApiModel(value = "ReportSummary")
@PropertySource("classpath:swagger.properties")
@JsonPropertyOrder({"invoiceCount", "payments", "taxItems"})
public class Summary {

    // Protected so that TransactionTypeSummary and Report.Builder, in the same package, can set it
    // directly; merge adds the other summary's count to it.
    @ApiModelProperty(position = 0, value = "${model.report-response.invoice-count}")
    @JsonProperty(value = "invoiceCount")
    protected int invoiceCount;

    // Starts as an empty list, so a summary made with the no-arg constructor can take add calls at
    // once; TransactionTypeSummary replaces this list with its builder's list.
    @ApiModelProperty(position = 1, required = true, value = "${model.invoice-request.payments}")
    @JsonProperty(value = "payments")
    @JacksonXmlElementWrapper(localName = "payments")
    @JacksonXmlProperty(localName = "payment")
    protected List<Payment> payments = new ArrayList<>();

    @ApiModelProperty(position = 2, value = "${model.invoice-response.tax-items}")
    @JsonProperty(value = "taxItems")
    @JacksonXmlElementWrapper(localName = "taxItems")
    @JacksonXmlProperty(localName = "taxItem")
    protected List<TaxItem> taxItems = new ArrayList<>();

    public int invoiceCount() {
        return invoiceCount;
    }

    public List<Payment> payments() {
        return payments;
    }

    public List<TaxItem> taxItems() {
        return taxItems;
    }

    // Starts the reduction at BigDecimal.ZERO, so an empty list gives zero; for example, entries
    // of 18 and 10 give 28.
    public BigDecimal totalTax() {
        return taxItems.stream().map(t -> t.amount()).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public BigDecimal totalPayments() {
        return payments.stream().map(payment -> payment.amount()).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    // Merges by label: if the summary already holds label "A" with 10, an item "A" of 5 makes it
    // 15, while a new label "B" is appended as its own entry. For an existing label only the
    // amount changes, so its name, category and rate stay those of the first item seen with that
    // label.
    void addTax(InvoiceTaxItem item) {
        Optional<TaxItem> taxItem =
                this.taxItems.stream().filter(i -> i.label().equals(item.getLabel())).findAny();

        if (taxItem.isPresent()) {
            taxItem.get().addAmount(item.getAmount());
        } else {
            this.taxItems.add(new TaxItem(item));
        }
    }

    // Appends a newly built TaxItem rather than the passed one, so later additions change this
    // summary's own entry and leave the source summary's item untouched.
    void addTax(TaxItem item) {
        Optional<TaxItem> taxItem =
            this.taxItems.stream().filter(i -> i.label().equals(item.label())).findAny();

        if (taxItem.isPresent()) {
            taxItem.get().addAmount(item.amount());
        } else {
            this.taxItems.add(new TaxItem(InvoiceTaxItem.builder()
                .withAmount(item.amount())
                .withCategoryName(item.categoryName())
                .withCategoryOrderId(item.categoryOrderId())
                .withCategoryType(item.categoryType())
                .withLabel(item.label())
                .withRate(item.rate()).build()));
        }
    }

    // Does nothing when no entry has the label, and can take an amount below zero: 3 minus 5
    // leaves -2.
    void subtractTax(TaxItem item) {
        Optional<TaxItem> taxItem =
            this.taxItems.stream().filter(i -> i.label().equals(item.label())).findAny();

        if (taxItem.isPresent()) {
            taxItem.get().subtractAmount(item.amount());
        }
    }

    // The DTO's payment type code is turned into an InvoicePaymentType with InvoicePaymentType.of
    // and then compared by identity with the stored types.
    void addPayment(InvoiceRequestDTO.PaymentDTO pay) {
        Optional<Payment> payment =
            this.payments.stream().filter(p -> p.paymentType() == InvoicePaymentType.of(pay.getPaymentType())).findAny();

        if (payment.isPresent()) {
            payment.get().addAmount(pay.getAmount());
        } else {
            this.payments.add(new Payment(pay));
        }
    }

    // A new Payment is appended instead of the argument, so amounts gathered here never change the
    // caller's object.
    void addPayment(Payment pay) {
        Optional<Payment> payment =
            this.payments.stream().filter(p -> p.paymentType() == pay.paymentType()).findAny();

        if (payment.isPresent()) {
            payment.get().addAmount(pay.amount());
        } else {
            this.payments.add(new Payment(pay.paymentType(), pay.amount()));
        }
    }

    // Does nothing when no entry has this payment type; the amount may become negative.
    void subtractPayment(Payment pay) {
        Optional<Payment> payment =
            this.payments.stream().filter(p -> p.paymentType() == pay.paymentType()).findAny();

        if (payment.isPresent()) {
            payment.get().subtractAmount(pay.amount());
        }
    }

    // Leaves the argument unchanged, because both add methods copy new entries; payments and taxes
    // merge by key and the counts are summed.
    public void merge(Summary summary) {
        summary.payments().forEach(this::addPayment);
        summary.taxItems().forEach(this::addTax);
        invoiceCount += summary.invoiceCount;
    }

    @ApiModel(value = "ReportPayment")
    public static class Payment {

        @ApiModelProperty(required = true, value = "${model.invoice-request.payment.type}")
        @JsonProperty(value = "paymentType")
        private InvoicePaymentType paymentType;

        @ApiModelProperty(value = "${model.invoice-request.payment.amount}")
        @JsonProperty(value = "amount")
        private BigDecimal amount;

        /**
         * No-arg constructor, which lets Jackson create the object and fill the annotated fields.
         */
        public Payment() {
        }

        public Payment(InvoiceRequestDTO.PaymentDTO dto) {
            this.paymentType = InvoicePaymentType.of(dto.getPaymentType());
            this.amount = dto.getAmount();
        }

        public Payment(InvoicePaymentType paymentType, BigDecimal amount) {
            this.paymentType = paymentType;
            this.amount = amount;
        }

        public InvoicePaymentType paymentType() {
            return paymentType;
        }

        public BigDecimal amount() {
            return amount;
        }

        /**
         * Replaces the amount with a new BigDecimal, because BigDecimal is immutable.
         */
        private void addAmount(BigDecimal amount) {
            this.amount = this.amount.add(amount);
        }

        private void subtractAmount(BigDecimal amount) {
            this.amount = this.amount.subtract(amount);
        }
    }

    // Summary matches these entries by label alone; the category fields and rate only describe the
    // entry.
    @ApiModel(value = "ReportTaxItem")
    public static class TaxItem {

        @ApiModelProperty(value = "${model.invoice-response.tax-item.amount}")
        @JsonProperty(value = "amount")
        private BigDecimal amount;

        @ApiModelProperty(value = "${model.invoice-response.tax-item.category-name}")
        @JsonProperty(value = "categoryName")
        private String categoryName;

        @JsonProperty(value = "categoryOrderId")
        private int categoryOrderId;

        @ApiModelProperty(value = "${model.invoice-response.tax-item.category-type}")
        @JsonProperty(value = "categoryType")
        private TaxGroup.TaxCategory.Type categoryType;

        @ApiModelProperty(value = "${model.invoice-response.tax-item.label}")
        @JsonProperty(value = "label")
        private String label;

        @ApiModelProperty(value = "${model.invoice-response.tax-item.rate}")
        @JsonProperty(value = "rate")
        private BigDecimal rate;

        public TaxItem() {
        }

        public TaxItem(InvoiceTaxItem item) {
            this.amount = item.getAmount();
            this.categoryName = item.getCategoryName();
            this.categoryOrderId = item.getCategoryOrderId();
            this.categoryType = item.getCategoryType();
            this.label = item.getLabel();
            this.rate = item.getRate();
        }

        public BigDecimal amount() {
            return amount;
        }

        public String categoryName() {
            return categoryName;
        }

        public int categoryOrderId() {
            return categoryOrderId;
        }

        public TaxGroup.TaxCategory.Type categoryType() {
            return categoryType;
        }

        public String label() {
            return label;
        }

        public BigDecimal rate() {
            return rate;
        }

        private void addAmount(BigDecimal amount) {
            this.amount = this.amount.add(amount);
        }

        private void subtractAmount(BigDecimal amount) {
            this.amount = this.amount.subtract(amount);
        }
    }
}
