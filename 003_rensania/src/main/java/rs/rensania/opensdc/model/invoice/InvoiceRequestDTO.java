/*
 * Carries one invoice request read from JSON or XML, and uses Bean Validation annotations to state
 * the limits each field must meet. Because the item and payment lists carry @Valid, the nested
 * ItemDTO and PaymentDTO entries are checked too. Each failed check reports a numeric message code
 * rather than text. Top-level constraints belong to the Priority group, while those in the nested
 * classes have no group, so which ones run depends on the groups the caller validates with.
 * Several getters trim or normalise values, so callers see cleaned data while most checks see the
 * raw fields.
 */
package rs.rensania.opensdc.model.invoice;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.validation.constraints.Digits;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.PropertySource;

import rs.rensania.opensdc.validation.BuyerId;
import rs.rensania.opensdc.validation.DateTime;
import rs.rensania.opensdc.validation.DecimalPositive;
import rs.rensania.opensdc.validation.DecimalPositiveOrZero;
import rs.rensania.opensdc.validation.Priority;
import rs.rensania.opensdc.validation.ReferentDocumentDTNull;
import rs.rensania.opensdc.validation.ReferentDocumentNumberNull;
import rs.rensania.opensdc.validation.ReferentDocumentNumberPattern;
import rs.rensania.opensdc.validation.TaxLabel;

/**
 * Documentation texts are given as ${...} keys, with swagger.properties named as the property
 * source they are read from.
 */
@ApiModel(value = "InvoiceRequest")
@PropertySource("classpath:swagger.properties")
public class InvoiceRequestDTO {
    /**
     * Kept as a string and returned unparsed by its getter; its accepted form is left to the
     * DateTime check, as in the example value.
     */
    @ApiModelProperty(position = 1, value = "${model.invoice-request.pos-time}", example = "2021-10-07T13:19:45.704")
    @DateTime(message = "2805", groups = {Priority.class})
    private String dateAndTimeOfIssue;

    @ApiModelProperty(position = 2, value = "${model.invoice-request.cashier}", required = true)
    @Size(max = 50, message = "2803", groups = {Priority.class})
    private String cashier;

    /**
     * Null passes the Size and Pattern checks because both accept null, but a present value must
     * be ASCII and 1 to 20 characters: "" fails with 2805 and a 21-character id fails with 2803.
     * BuyerId has no group, so it runs only when the default group is validated.
     */
    @ApiModelProperty(position = 3, value = "${model.invoice-request.buyer-id}")
    @Pattern(regexp = "^\\p{ASCII}*$", message = "2805", groups = {Priority.class})
    @Size.List({
            @Size(min = 1, message = "2805", groups = {Priority.class}),
            @Size(max = 20, message = "2803", groups = {Priority.class})
    })
    @BuyerId(message = "2805")
    private String buyerId;

    /**
     * Same split of Size limits as buyerId, so an empty string is reported as 2805 and anything
     * over 50 characters as 2801; null is allowed.
     */
    @ApiModelProperty(position = 4, value = "${model.invoice-request.buyer-cost-center}")
    @Size.List({
            @Size(min = 1, message = "2805", groups = {Priority.class}),
            @Size(max = 50, message = "2801", groups = {Priority.class})
    })
    private String buyerCostCenterId;

    /**
     * NotNull makes the field mandatory, and the InvoiceType check decides which strings are
     * accepted.
     */
    @ApiModelProperty(position = 5, value = "${model.invoice-request.type}", required = true)
    @NotNull(message = "2800", groups = {Priority.class})
    @rs.rensania.opensdc.validation.InvoiceType(message = "2805", groups = {Priority.class})
    private String invoiceType;

    @ApiModelProperty(position = 6, value = "${model.invoice-request.transaction-type}", required = true)
    @NotNull(message = "2800", groups = {Priority.class})
    @rs.rensania.opensdc.validation.InvoiceTransactionType(message = "2805", groups = {Priority.class})
    private String transactionType;

    /**
     * A single Size gives one code, 2805, both for an empty string and for one longer than 60
     * characters; null is allowed.
     */
    @Size(min = 1, max = 60, message = "2805", groups = {Priority.class})
    @ApiModelProperty(position = 7, value = "${model.invoice-request.pos-number}")
    private String invoiceNumber;

    /**
     * Length is checked on the untrimmed field, so " 12 " counts as four characters even though
     * getReferentDocumentNumber returns "12".
     */
    @ApiModelProperty(position = 8, value = "${model.invoice-request.ref-document-no}")
    @Size.List({
            @Size(min = 1, message = "2805", groups = {Priority.class}),
            @Size(max = 50, message = "2803", groups = {Priority.class})
    })
    @ReferentDocumentNumberPattern(message = "2806", groups = {Priority.class})
    @ReferentDocumentNumberNull(message = "2800", groups = {Priority.class})
    private String referentDocumentNumber;

    @ApiModelProperty(position = 9, value = "${model.invoice-request.ref-document-dt}", example = "2021-10-07T13:19:45.704")
    @DateTime(message = "2805", groups = {Priority.class})
    @Size(min = 1, message = "2805", groups = {Priority.class})
    @ReferentDocumentDTNull(message = "2800", groups = {Priority.class})
    private String referentDocumentDT;

    @ApiModelProperty(position = 10, value = "${model.invoice-request.items}", required = true)
    @Valid
    @NotNull(message = "2800", groups = {Priority.class})
    @Size.List({
            @Size(min = 1, message = "2807", groups = {Priority.class}),
            @Size(max = 500, message = "2808", groups = {Priority.class})
    })
    private List<ItemDTO> items;

    /**
     * At least one payment is required, and in XML the entries sit inside a payments wrapper
     * element.
     */
    @ApiModelProperty(position = 11, value = "${model.invoice-request.payments}", required = true)
    @Valid
    @NotNull(message = "2800", groups = {Priority.class})
    @Size(min = 1, message = "2807", groups = {Priority.class})
    @JacksonXmlElementWrapper(localName = "payments")
    private List<PaymentDTO> payment;

    @Valid
    @ApiModelProperty(position = 12, value = "${model.invoice-request.options}")
    private InvoiceOptions options;

    public String getDateAndTimeOfIssue() {
        return dateAndTimeOfIssue;
    }

    public String getCashier() {
        return cashier;
    }

    /**
     * StringUtils.trim returns null for null and strips surrounding whitespace and control
     * characters, so "  ABC " becomes "ABC".
     */
    public String getBuyerId() {
        return StringUtils.trim(buyerId);
    }

    public String getBuyerCostCenterId() {
        return StringUtils.trim(buyerCostCenterId);
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public String getInvoiceNumber() {
        return StringUtils.trim(invoiceNumber);
    }

    public String getReferentDocumentNumber() {
        return StringUtils.trim(referentDocumentNumber);
    }

    public String getReferentDocumentDT() {
        return referentDocumentDT;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public List<PaymentDTO> getPayment() {
        return payment;
    }

    public List<ItemDTO> getItems() {
        return items;
    }

    public InvoiceOptions getOptions() {
        return options;
    }

    /**
     * One payment line; its constraints carry no group, so they run only under the default group
     * when cascaded from the request.
     */
    @ApiModel(value = "InvoicePayment")
    public static class PaymentDTO {
        /**
         * Digits allows at most 20 integer and 2 fraction digits: 10.50 passes, 10.505 fails with
         * 2804.
         */
        @ApiModelProperty(value = "${model.invoice-request.payment.amount}", required = true)
        @NotNull(message = "2800")
        @Digits(integer = 20, fraction = 2, message = "2804")
        private BigDecimal amount;

        @ApiModelProperty(value = "${model.invoice-request.payment.type}", required = true)
        @NotNull(message = "2800")
        @rs.rensania.opensdc.validation.InvoicePaymentType(message = "2805")
        private String paymentType;

        public PaymentDTO() { }

        public BigDecimal getAmount() {
            return amount;
        }

        public String getPaymentType() {
            return paymentType;
        }
    }

    @ApiModel(value = "InvoiceItem")
    public static class ItemDTO {
        /**
         * Both patterns skip null. "" fails ".+" with 2805; "1234567" passes it but fails the
         * length pattern with 2803; a value of 8 to 14 characters passes both.
         */
        @ApiModelProperty(value = "${model.invoice-request.item.gtin}")
        @Pattern.List({
                @Pattern(regexp = ".+", message = "2805"),
                @Pattern(regexp = "^$|^.{8,14}$", message = "2803")
        })
        private String gtin;

        /**
         * Null is reported as 2800, an empty name as 2805 and a name over 2048 characters as 2804.
         */
        @ApiModelProperty(value = "${model.invoice-request.item.name}", required = true)
        @NotNull(message = "2800")
        @Size.List({
                @Size(min = 1, message = "2805"),
                @Size(max = 2048, message = "2804")
        })
        private String name;

        /**
         * Quantity stays a string, and Digits reads it as a number with up to 14 integer and 3
         * fraction digits, so "2.500" passes and "2.5001" fails with 2805. DecimalPositive adds
         * its own check under the same code.
         */
        @ApiModelProperty(value = "${model.invoice-request.item.quantity}", required = true)
        @NotNull(message = "2800")
        @Digits(integer = 14, fraction = 3, message = "2805")
        @DecimalPositive(message = "2805")
        private String quantity;

        /**
         * Same integer limit as quantity but only 2 fraction digits: "199.99" passes, "199.999"
         * fails with 2805.
         */
        @ApiModelProperty(value = "${model.invoice-request.item.price}", required = true)
        @NotNull(message = "2800")
        @Digits(integer = 14, fraction = 2, message = "2805")
        @DecimalPositiveOrZero(message = "2805")
        private String unitPrice;

        @ApiModelProperty(value = "${model.invoice-request.item.total}", required = true)
        @NotNull(message = "2800")
        @Digits(integer = 14, fraction = 2, message = "2805")
        @DecimalPositiveOrZero(message = "2805")
        private String totalAmount;

        /**
         * Labels must be present and non-empty (2800 and 2807); the XML element and wrapper names
         * are given through JAXB annotations.
         */
        @ApiModelProperty(value = "${model.invoice-request.item.labels}", required = true)
        @NotNull(message = "2800")
        @Size(min = 1, message = "2807")
        @XmlElementWrapper(name = "labels")
        @XmlElement(name = "label")
        private List<String> labels;

        public ItemDTO() {

        }

        public String getGtin() {
            return gtin;
        }

        public String getName() {
            return name;
        }

        public String getQuantity() {
            return quantity;
        }

        /**
         * Returns a new list with null entries dropped and each label upper-cased, so ["a", null]
         * yields ["A"]. Because TaxLabel sits on this getter's element type, each label is checked
         * in this cleaned form. A null field is returned as null.
         */
        public List<@TaxLabel(message = "2310") String> getLabels() {
            if (labels != null) {
                return labels.stream().filter(l -> l != null).map(String::toUpperCase).collect(Collectors.toList());
            }
            return labels;
        }

        public String getUnitPrice() {
            return unitPrice;
        }

        public String getTotalAmount() {
            return totalAmount;
        }
    }
}
