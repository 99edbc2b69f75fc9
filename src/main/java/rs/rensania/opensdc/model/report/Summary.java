/*
 * Accumulates report totals for a set of invoices: an invoice count, one Payment per payment type
 * and one TaxItem per tax label. Each add method looks up an existing entry by payment type or
 * label and adds to it. New entries are created only for payments and tax amounts; item totals and
 * all subtractions touch only entries already present. merge folds another summary in through the
 * same methods, and totalTax and totalPayments sum the current entries.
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

@ApiModel("ReportSummary")
@PropertySource("classpath:swagger.properties")
@JsonPropertyOrder(value = { "invoiceCount", "payments", "taxItems" })
public class Summary {

    // Protected so TransactionTypeSummary can set it from its builder; merge adds counts together.
    @ApiModelProperty(position = 0, value = "${model.report-response.invoice-count}")
    @JsonProperty("invoiceCount")
    protected int invoiceCount;

    // The add methods add to an existing entry of the same type rather than appending another. In
    // XML the list is wrapped in a payments element with one payment element per entry.
    @ApiModelProperty(position = 1, value = "${model.invoice-request.payments}", required = true)
    @JsonProperty("payments")
    @JacksonXmlElementWrapper(localName = "payments")
    @JacksonXmlProperty(localName = "payment")
    protected List<Payment> payments = new ArrayList<>();

    // Every lookup below matches on label alone, so two rates sharing one label would share one
    // entry.
    @ApiModelProperty(position = 2, value = "${model.invoice-response.tax-items}")
    @JsonProperty("taxItems")
    @JacksonXmlElementWrapper(localName = "taxItems")
    @JacksonXmlProperty(localName = "taxItem")
    protected List<TaxItem> taxItems = new ArrayList<>();

    public int invoiceCount() {
        return this.invoiceCount;
    }

    public List<Payment> payments() {
        return this.payments;
    }

    public List<TaxItem> taxItems() {
        return this.taxItems;
    }

    // Sums the tax amount of every entry; an empty list gives BigDecimal.ZERO. Item totals are not
    // included.
    public BigDecimal totalTax() {
        return this.taxItems.stream().map(t -> t.amount()).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    // Net of any subtracted cash change, since subtractPayment lowers the stored amounts; an empty
    // list gives zero.
    public BigDecimal totalPayments() {
        return this.payments.stream().map(payment -> payment.amount()).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    // Adds an invoice tax amount to the entry with the same label, or appends a new entry whose
    // total starts at zero. Labels A then A with amounts 10 and 5 leave one entry with amount 15.
    void addTax(InvoiceTaxItem item) {
        Optional<TaxItem> taxItem = this.taxItems.stream()
                .filter(i -> i.label().equals(item.getLabel())).findAny();
        if (taxItem.isPresent()) {
            taxItem.get().addAmount(item.getAmount());
        } else {
            this.taxItems.add(new TaxItem(item));
        }
    }

    // Adds the item's total amount to the entry for its first label only, so a multi-label item
    // counts once. If no entry has that label the total is dropped, which is why tax entries must
    // exist before items are added. The labels list must not be empty.
    void addItem(InvoiceRequestDTO.ItemDTO item) {
        Optional<TaxItem> taxItem = this.taxItems.stream()
                .filter(i -> i.label().equals(item.getLabels().get(0))).findAny();
        if (taxItem.isPresent()) {
            taxItem.get().addTotal(new BigDecimal(item.getTotalAmount()));
        }
    }

    // Merges a report tax item: amount and total both add into the same-label entry. A missing
    // label gets a fresh TaxItem built from the fields, so this summary never holds the caller's
    // object.
    void addTax(TaxItem item) {
        Optional<TaxItem> taxItem = this.taxItems.stream()
                .filter(i -> i.label().equals(item.label())).findAny();
        if (taxItem.isPresent()) {
            taxItem.get().addAmount(item.amount());
            taxItem.get().addTotal(item.total());
        } else {
            TaxItem newItem = new TaxItem(InvoiceTaxItem.builder()
                    .withAmount(item.amount)
                    .withCategoryName(item.categoryName)
                    .withCategoryOrderId(item.categoryOrderId)
                    .withCategoryType(item.categoryType)
                    .withLabel(item.label)
                    .withRate(item.rate).build());
            // Set after construction because the TaxItem constructor zeroes total.
            newItem.total = item.total;
            this.taxItems.add(newItem);
        }
    }

    // Reverses addTax for a label already present; an unknown label is ignored, so no entry is
    // created with a negative value.
    void subtractTax(TaxItem item) {
        Optional<TaxItem> taxItem = this.taxItems.stream()
                .filter(i -> i.label().equals(item.label())).findAny();
        if (taxItem.isPresent()) {
            taxItem.get().subtractAmount(item.amount());
            taxItem.get().subtractTotal(item.total());
        }
    }

    void addPayment(InvoiceRequestDTO.PaymentDTO pay) {
        Optional<Payment> payment = this.payments.stream()
                .filter(p -> p.paymentType() == InvoicePaymentType.of(pay.getPaymentType())).findAny();
        if (payment.isPresent()) {
            payment.get().addAmount(pay.getAmount());
        } else {
            this.payments.add(new Payment(pay));
        }
    }

    void addPayment(Payment pay) {
        Optional<Payment> payment = this.payments.stream()
                .filter(p -> p.paymentType() == pay.paymentType()).findAny();
        if (payment.isPresent()) {
            payment.get().addAmount(pay.amount());
        } else {
            // A new Payment is created rather than storing pay, so later additions here leave the
            // caller's object unchanged.
            this.payments.add(new Payment(pay.paymentType(), pay.amount()));
        }
    }

    // Only lowers an existing entry, and the result can go below zero: Cash 30 minus 50 gives -20.
    void subtractPayment(Payment pay) {
        Optional<Payment> payment = this.payments.stream()
                .filter(p -> p.paymentType() == pay.paymentType()).findAny();
        if (payment.isPresent()) {
            payment.get().subtractAmount(pay.amount());
        }
    }

    // The other summary is only read. If this has Cash 100 and count 2, and the other has Cash 50,
    // Card 20 and count 1, this ends with Cash 150, Card 20 and count 3.
    public void merge(Summary summary) {
        summary.payments().forEach(this::addPayment);
        summary.taxItems().forEach(this::addTax);
        this.invoiceCount += summary.invoiceCount;
    }

    // One payment-type total; amount must be non-null before addAmount or subtractAmount runs on
    // it.
    @ApiModel("ReportPayment")
    public static class Payment {

        @ApiModelProperty(value = "${model.invoice-request.payment.type}", required = true)
        @JsonProperty("paymentType")
        private InvoicePaymentType paymentType;

        @ApiModelProperty(value = "${model.invoice-request.payment.amount}")
        @JsonProperty("amount")
        private BigDecimal amount;

        public Payment() {}

        public Payment(InvoiceRequestDTO.PaymentDTO dto) {
            this.paymentType = InvoicePaymentType.of(dto.getPaymentType());
            this.amount = dto.getAmount();
        }

        public Payment(InvoicePaymentType paymentType, BigDecimal amount) {
            this.paymentType = paymentType;
            this.amount = amount;
        }

        public InvoicePaymentType paymentType() {
            return this.paymentType;
        }

        public BigDecimal amount() {
            return this.amount;
        }

        private void addAmount(BigDecimal amount) {
            this.amount = this.amount.add(amount);
        }

        private void subtractAmount(BigDecimal amount) {
            this.amount = this.amount.subtract(amount);
        }
    }

    // amount holds the tax for a label; total holds the summed totals of invoice items carrying
    // that label, fed by addItem.
    @ApiModel("ReportTaxItem")
    public static class TaxItem {

        @ApiModelProperty("${model.invoice-response.tax-item.amount}")
        @JsonProperty("amount")
        private BigDecimal amount;

        @ApiModelProperty("${model.invoice-response.tax-item.amount}")
        @JsonProperty("total")
        private BigDecimal total;

        @ApiModelProperty("${model.invoice-response.tax-item.category-name}")
        @JsonProperty("categoryName")
        private String categoryName;

        @JsonProperty("categoryOrderId")
        private int categoryOrderId;

        @ApiModelProperty("${model.invoice-response.tax-item.category-type}")
        @JsonProperty("categoryType")
        private TaxGroup.TaxCategory.Type categoryType;

        @ApiModelProperty("${model.invoice-response.tax-item.label}")
        @JsonProperty("label")
        private String label;

        @ApiModelProperty("${model.invoice-response.tax-item.rate}")
        @JsonProperty("rate")
        private BigDecimal rate;

        /**
         * total starts at zero so addTotal and subtractTotal can work on it; amount stays null
         * here.
         */
        public TaxItem() {
            this.total = BigDecimal.ZERO;
        }

        public TaxItem(InvoiceTaxItem item) {
            this.amount = item.getAmount();
            this.categoryName = item.getCategoryName();
            this.categoryOrderId = item.getCategoryOrderId();
            this.categoryType = item.getCategoryType();
            this.label = item.getLabel();
            this.rate = item.getRate();
            this.total = BigDecimal.ZERO;
        }

        public BigDecimal amount() {
            return this.amount;
        }

        public BigDecimal total() {
            return this.total;
        }

        public String categoryName() {
            return this.categoryName;
        }

        public int categoryOrderId() {
            return this.categoryOrderId;
        }

        public TaxGroup.TaxCategory.Type categoryType() {
            return this.categoryType;
        }

        public String label() {
            return this.label;
        }

        public BigDecimal rate() {
            return this.rate;
        }

        private void addAmount(BigDecimal amount) {
            this.amount = this.amount.add(amount);
        }

        private void subtractAmount(BigDecimal amount) {
            this.amount = this.amount.subtract(amount);
        }

        private void addTotal(BigDecimal itemTotal) {
            this.total = this.total.add(itemTotal);
        }

        private void subtractTotal(BigDecimal itemTotal) {
            this.total = this.total.subtract(itemTotal);
        }
    }
}
