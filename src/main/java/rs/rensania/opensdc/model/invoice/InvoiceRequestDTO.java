/*
 * Carries an invoice request as received or sent. It holds mostly raw strings plus nested payment
 * and item DTOs, with Bean Validation constraints and Swagger metadata on the fields. Constraints
 * on the top-level fields use the Priority group. @Valid cascades into the nested objects, whose
 * constraints declare no group and so belong to the default group. Every constraint reports a
 * numeric message code instead of text. Getters return stored values, except that buyer,
 * cost-center, invoice-number and referent-document-number strings are trimmed and item labels are
 * normalized on read. InvoiceRequest wraps this class to expose typed values.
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
import rs.rensania.opensdc.validation.ReferentDocumentDTValue;
import rs.rensania.opensdc.validation.ReferentDocumentNumberNull;
import rs.rensania.opensdc.validation.ReferentDocumentNumberPattern;
import rs.rensania.opensdc.validation.TaxLabel;

/******************************************************************************************************
 * 
 * Represents an invoice request dto
 *    - contains raw (mostly String) values
 * 
 *    - is used for sending and receiving data
 * 
 *******************************************************************************************************/

@ApiModel("InvoiceRequest")
@PropertySource(value = "classpath:swagger.properties")
public class InvoiceRequestDTO {
  
  /**
   * Stored as text. The DateTime constraint checks its format, and InvoiceRequest parses it on
   * read.
   */
  @ApiModelProperty(value = "${model.invoice-request.pos-time}",
      example = "2021-10-07T13:19:45.704",
      position = 1)
  @DateTime(message = "2805", groups = Priority.class)
  private String dateAndTimeOfIssue;

  @ApiModelProperty(value = "${model.invoice-request.cashier}", required = true,
      position = 2)
  @Size(max = 50, message = "2803", groups = Priority.class)
  private String cashier;

  /**
   * Size constraints skip null, so the buyer ID may be absent. When present it must have 1 to 20
   * characters, with each bound reporting its own code. BuyerId adds a further check in the
   * default group, not Priority.
   */
  @ApiModelProperty(value = "${model.invoice-request.buyer-id}",
      position = 3)
  @Size(min = 1, message = "2805", groups = Priority.class)
  @Size(max = 20, message = "2803", groups = Priority.class)
  @BuyerId(message = "2805")
  private String buyerId;

  @ApiModelProperty(value = "${model.invoice-request.buyer-cost-center}",
      position = 4)
  @Size(min = 1, message = "2805", groups = Priority.class)
  @Size(max = 50, message = "2801", groups = Priority.class)
  private String buyerCostCenterId;

  /**
   * Null fails NotNull. Any other value must pass the custom InvoiceType constraint before
   * InvoiceType.of converts it in InvoiceRequest.
   */
  @ApiModelProperty(value = "${model.invoice-request.type}", required = true,
      position = 5)
  @NotNull(message = "2800", groups = Priority.class)
  @rs.rensania.opensdc.validation.InvoiceType(message = "2805", groups = Priority.class)
  private String invoiceType;

  @ApiModelProperty(value = "${model.invoice-request.transaction-type}", required = true,
      position = 6)
  @NotNull(message = "2800", groups = Priority.class)
  @rs.rensania.opensdc.validation.InvoiceTransactionType(message = "2805", groups = Priority.class)
  private String transactionType;

  @ApiModelProperty(value = "${model.invoice-request.pos-number}",
      position = 7)
  @Size(min = 1, max = 60, message = "2805", groups = Priority.class)
  private String invoiceNumber;

  /**
   * Optional, because Size skips null. A present value must have 1 to 50 characters and also
   * satisfy the referent-document pattern and null-rule constraints, each with its own code.
   */
  @ApiModelProperty(value = "${model.invoice-request.ref-document-no}",
      position = 8)
  @Size(min = 1, message = "2805", groups = Priority.class)
  @Size(max = 50, message = "2803", groups = Priority.class)
  @ReferentDocumentNumberPattern(message = "2806", groups = Priority.class)
  @ReferentDocumentNumberNull(message = "2800", groups = Priority.class)
  private String referentDocumentNumber;
  
  /**
   * Follows the same optional-string pattern as the issue date. Further constraints report
   * separate codes for a missing value and a bad value.
   */
  @ApiModelProperty(value = "${model.invoice-request.ref-document-dt}",
      example = "2021-10-07T13:19:45.704",
      position = 9)
  @DateTime(message = "2805", groups = Priority.class)
  @Size(min = 1, message = "2805", groups = Priority.class)
  @ReferentDocumentDTNull(message = "2800", groups = Priority.class)
  @ReferentDocumentDTValue(message = "2804", groups = Priority.class)
  private String referentDocumentDT;

  /**
   * Cascades validation into each ItemDTO. The list itself must be present and hold 1 to 500
   * items.
   */
  @ApiModelProperty(value = "${model.invoice-request.items}", required = true,
      position = 10)
  @Valid 
  @NotNull(message = "2800", groups = Priority.class)
  @Size(min = 1, message = "2807", groups = Priority.class)
  @Size(max = 500, message = "2808", groups = Priority.class)
  private List<ItemDTO> items;

  /**
   * Must hold at least one payment, with no upper bound. In XML the entries sit under a payments
   * wrapper element.
   */
  @ApiModelProperty(value = "${model.invoice-request.payments}", required = true,
      position = 11)
  @Valid 
  @NotNull(message = "2800", groups = Priority.class)
  @Size(min = 1, message = "2807", groups = Priority.class)
  @JacksonXmlElementWrapper(localName = "payments")
  private List<PaymentDTO> payment;

  @Valid
  @ApiModelProperty(value = "${model.invoice-request.options}",
      position = 12)
  private InvoiceOptions options;

  public String getDateAndTimeOfIssue() {
    return this.dateAndTimeOfIssue;
  }

  public String getCashier() {
    return this.cashier;
  }

  /**
   * StringUtils.trim returns null for null, so absent values stay absent while padded values such
   * as ' 123 ' become '123'.
   */
  public String getBuyerId() {
    return StringUtils.trim(buyerId);
  }

  public String getBuyerCostCenterId() {
    return StringUtils.trim(buyerCostCenterId);
  }

  public String getInvoiceType() {
    return this.invoiceType;
  }

  public String getInvoiceNumber() {
    return StringUtils.trim(invoiceNumber);
  }

  public String getReferentDocumentNumber() {
    return StringUtils.trim(referentDocumentNumber);
  }

  public String getReferentDocumentDT() {
    return this.referentDocumentDT;
  }

  public String getTransactionType() {
    return this.transactionType;
  }

  public List<PaymentDTO> getPayment() {
    return payment;
  }

  public List<ItemDTO> getItems() {
    return this.items;
  }

  public InvoiceOptions getOptions() {
    return this.options;
  }

  @ApiModel("InvoicePayment")
  public static class PaymentDTO {
    
    /**
     * Digits allows up to 20 integer digits and 2 fraction digits, so 12.34 passes and 12.345
     * fails.
     */
    @ApiModelProperty(value = "${model.invoice-request.payment.amount}", required = true)
    @NotNull(message = "2800")
    @Digits(integer = 20, fraction = 2, message = "2804")
    private BigDecimal amount;
    
    @ApiModelProperty(value = "${model.invoice-request.payment.type}", required = true)
    @NotNull(message = "2800")
    @rs.rensania.opensdc.validation.InvoicePaymentType(message = "2805")
    private String paymentType;
    
    public BigDecimal getAmount() {
      return amount;
    }
    
    public String getPaymentType() {
      return paymentType;
    }
  }
  
  @ApiModel("InvoiceItem")
  public static class ItemDTO {
    
    /**
     * The two patterns together allow null or a string of 8 to 14 characters. The first rejects
     * the empty string, the second rejects other lengths, and both skip null.
     */
    @ApiModelProperty(value = "${model.invoice-request.item.gtin}")
    @Pattern(regexp = ".+", message = "2805")
    @Pattern(regexp = "^$|^.{8,14}$", message = "2803")
    private String gtin;
    
    @ApiModelProperty(value = "${model.invoice-request.item.name}", required = true)
    @NotNull(message = "2800")
    @Size(min = 1, message = "2805")
    @Size(max = 2048, message = "2804")
    private String name;
    
    /**
     * Kept as a string, which Digits accepts, limiting it to 14 integer and 3 fraction digits.
     * DecimalPositive requires a value above zero, whereas price and total may be zero.
     */
    @ApiModelProperty(value = "${model.invoice-request.item.quantity}", required = true)
    @NotNull(message = "2800")
    @Digits(integer = 14, fraction = 3, message = "2805")
    @DecimalPositive(message = "2805")
    private String quantity;
    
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
     * Mapped through JAXB annotations as a labels element wrapping one label element per entry. At
     * least one entry is required.
     */
    @ApiModelProperty(value = "${model.invoice-request.item.labels}", required = true)
    @NotNull(message = "2800")
    @Size(min = 1, message = "2807")
    @XmlElementWrapper(name = "labels")
    @XmlElement(name = "label")
    private List<String> labels;
    
    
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
     * Returns a new list in which null entries become empty strings and every label is
     * upper-cased, so 'a' and null give ['A', '']. The TaxLabel constraint is declared on these
     * returned elements. A null field returns null.
     */
    public List<@TaxLabel(message = "2310") String> getLabels() {
      if (labels != null) {
        return labels.stream()
          .map(l -> l != null ? l : "")
          .map(String::toUpperCase)
          .collect(Collectors.toList());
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
