/*
 * Report model holding header data (number, uid, date and time, business, location and journal)
 * plus per-transaction-type summaries and an overall total. Jackson omits null fields when writing
 * and reads through Builder; the start and end dates, the start and end numbers and the title are
 * marked to stay out of the JSON. When no total is supplied, build works it out. It starts from an
 * empty Summary, adds a zero entry for each tax rate of the tax group and each payment type, then
 * adds Sale summaries and subtracts every other transaction type. The invoice counts of all
 * summaries are summed whatever their type.
 */
package rs.rensania.opensdc.model.report;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.PropertySource;

import rs.rensania.opensdc.model.configuration.TaxGroup;
import rs.rensania.opensdc.model.invoice.InvoicePaymentType;
import rs.rensania.opensdc.model.invoice.InvoiceTaxItem;
import rs.rensania.opensdc.model.invoice.InvoiceTransactionType;

@ApiModel(value = "ReportResponse")
@PropertySource("classpath:swagger.properties")
@JsonPropertyOrder({"number", "dateTime", "startDate", "endDate", "total", "perTransactionType",
    "uid", "tin", "businessName", "locationName", "address", "district"})
@JsonDeserialize(builder = Report.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Report {

    @ApiModelProperty(position = 20, value = "${model.report-response.date-time}")
    @JsonProperty(value = "dateTime")
    private LocalDateTime dateTime;

    // These four fields are marked JsonIgnore and reach callers only through their accessors.
    @JsonIgnore
    private LocalDate startDate;

    @JsonIgnore
    private Integer startNumber;

    @JsonIgnore
    private Integer endNumber;

    @JsonIgnore
    private LocalDate endDate;

    @ApiModelProperty(position = 20, value = "${model.report-response.number}")
    @JsonProperty(value = "number")
    private Integer number;

    @ApiModelProperty(position = 20, value = "${model.report-response.uid}")
    @JsonProperty(value = "uid")
    private String uid;

    @ApiModelProperty(position = 20, value = "${model.report-response.journal}")
    @JsonProperty(value = "journal")
    private String journal;


    @ApiModelProperty(position = 16, value = "${model.invoice-response.business-name}")
    @JsonProperty(value = "businessName")
    private String businessName;

    @ApiModelProperty(position = 17, value = "${model.invoice-response.tin}")
    @JsonProperty(value = "tin")
    private String tin;

    @ApiModelProperty(position = 18, value = "${model.invoice-response.location-name}")
    @JsonProperty(value = "locationName")
    private String locationName;

    @ApiModelProperty(position = 19, value = "${model.invoice-response.address}")
    @JsonProperty(value = "address")
    private String address;

    @ApiModelProperty(position = 20, value = "${model.invoice-response.district}")
    @JsonProperty(value = "district")
    private String district;

    // Documented for Swagger but marked JsonIgnore, so the title is read only through title().
    @ApiModelProperty(position = 20, value = "${model.invoice-response.title}")
    @JsonIgnore
    private String title;

    @ApiModelProperty(position = 20, value = "${model.report-response.per-transaction-type}")
    @JsonProperty(value = "perTransactionType")
    @JacksonXmlElementWrapper(localName = "perTransactionType")
    @JacksonXmlProperty(localName = "summary")
    private List<TransactionTypeSummary> perTransactionType;

    @ApiModelProperty(position = 20, value = "${model.report-response.total}")
    @JsonProperty(value = "total")
    private Summary total;

    // Copies every builder field except taxGroup, which only build uses.
    private Report(Builder builder) {
        this.number = builder.number;
        this.uid = builder.uid;
        this.dateTime = builder.dateTime;
        this.startDate = builder.startDate;
        this.endDate = builder.endDate;
        this.startNumber = builder.startNumber;
        this.endNumber = builder.endNumber;
        this.perTransactionType = builder.perTransactionType;
        this.total = builder.total;
        this.journal = builder.journal;
        this.tin = builder.tin;
        this.businessName = builder.businessName;
        this.locationName = builder.locationName;
        this.address = builder.address;
        this.district = builder.district;
        this.title = builder.title;
    }

    public Summary total() {
        return total;
    }

    public String title() {
        return title;
    }

    public String tin() {
        return tin;
    }

    public String address() {
        return address;
    }

    public String businessName() {
        return businessName;
    }

    public String locationName() {
        return locationName;
    }

    public String district() {
        return district;
    }

    public LocalDateTime dateTime() {
        return dateTime;
    }

    public LocalDate startDate() {
        return startDate;
    }

    public LocalDate endDate() {
        return endDate;
    }

    public Integer startNumber() {
        return startNumber;
    }

    public Integer endNumber() {
        return endNumber;
    }

    public String uid() {
        return uid;
    }

    public Integer number() {
        return number;
    }

    // number and journal are the only fields with setters, so only they can change after build.
    public void setNumber(Integer number) {
        this.number = number;
    }

    public List<TransactionTypeSummary> perTransactionType() {
        return perTransactionType;
    }

    public String journal() {
        return journal;
    }

    public void setJournal(String journal) {
        this.journal = journal;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private LocalDateTime dateTime;
        private LocalDate startDate;
        private LocalDate endDate;
        private Integer startNumber;
        private Integer endNumber;
        /**
         * Defaults to an empty list, so build's loop and count sum still run when it is never set
         * and yield a count of 0.
         */
        private List<TransactionTypeSummary> perTransactionType = Collections.emptyList();
        private Summary total;
        private Integer number;
        private String uid;
        private TaxGroup taxGroup;
        private String journal;
        private String businessName;
        private String tin;
        private String locationName;
        private String address;
        private String district;
        private String title;

        public Builder withNumber(Integer number) {
            this.number = number;
            return this;
        }

        public Builder withUid(String uid) {
            this.uid = uid;
            return this;
        }

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withTin(String tin) {
            this.tin = tin;
            return this;
        }

        public Builder withBusinessName(String businessName) {
            this.businessName = businessName;
            return this;
        }

        public Builder withLocationName(String locationName) {
            this.locationName = locationName;
            return this;
        }

        public Builder withAddress(String address) {
            this.address = address;
            return this;
        }

        public Builder withDistrict(String district) {
            this.district = district;
            return this;
        }

        public Builder withDateTime(LocalDateTime dateTime) {
            this.dateTime = dateTime;
            return this;
        }

        public Builder withStartDate(LocalDate startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder withEndDate(LocalDate endDate) {
            this.endDate = endDate;
            return this;
        }

        public Builder withStartNumber(Integer startNumber) {
            this.startNumber = startNumber;
            return this;
        }

        public Builder withEndNumber(Integer endNumber) {
            this.endNumber = endNumber;
            return this;
        }

        public Builder withTaxGroup(TaxGroup taxGroup) {
            this.taxGroup = taxGroup;
            return this;
        }

        public Builder withJournal(String journal) {
            this.journal = journal;
            return this;
        }

        /**
         * Collects into a new list without null entries, so later changes to the caller's list do
         * not reach the report; a null list throws NullPointerException.
         */
        public Builder withPerTransactionType(List<TransactionTypeSummary> perTransactionType) {
            this.perTransactionType =
                perTransactionType.stream().filter(summary -> summary != null)
                    .collect(Collectors.toList());
            return this;
        }

        public Builder withTotal(Summary total) {
            this.total = total;
            return this;
        }

        public Report build() {
            // A total that was supplied is used as given; the tax group is then ignored and
            // nothing is worked out.
            if (this.total == null) {
                this.total = new Summary();
                // Zero entries for each rate's label make every tax label of the group appear in
                // the total.
                if (this.taxGroup != null) {
                    taxGroup.getTaxCategories().stream().forEach(cat -> cat.getTaxRates().forEach(rate -> {
                        InvoiceTaxItem item = InvoiceTaxItem.builder()
                            .withAmount(BigDecimal.ZERO)
                            .withCategoryName(cat.getName())
                            .withCategoryOrderId(cat.getOrderId())
                            .withCategoryType(cat.getCategoryType())
                            .withLabel(rate.getLabel())
                            .withRate(rate.getRate())
                            .build();
                        this.total.addTax(item);
                    }));
                }

                // Every payment type starts at zero, so refunds can be subtracted from it even
                // without a matching sale.
                Arrays.asList(InvoicePaymentType.values()).forEach(type -> {
                    this.total.addPayment(new Summary.Payment(type, BigDecimal.ZERO));
                });

                // Example: a Sale summary with cash 500 and a Refund summary with cash 120 leave
                // cash at 380. Subtraction ignores labels not yet present, and summaries are
                // processed in list order, so a refund tax label that neither the tax group nor an
                // earlier Sale summary added is dropped.
                this.perTransactionType.stream().forEach(summary -> {
                    if (summary.transactionType() == InvoiceTransactionType.Sale) {
                        summary.payments().forEach(this.total::addPayment);
                        summary.taxItems().forEach(this.total::addTax);
                    } else {
                        summary.payments().forEach(this.total::subtractPayment);
                        summary.taxItems().forEach(this.total::subtractTax);
                    }
                });

                // Counts are summed over every summary, refunds included: 4 sale invoices and 1
                // refund give 5.
                this.total.invoiceCount =
                    this.perTransactionType.stream().map(summary -> summary.invoiceCount)
                        .reduce(0, (a, b) -> a + b);
            }
            return new Report(this);
        }
    }
}
