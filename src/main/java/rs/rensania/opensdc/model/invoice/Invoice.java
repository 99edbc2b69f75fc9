/*
 * Assembles a signed invoice from sources fixed at build time. The parsed client request supplies
 * cashier, buyer, issue time, payments and items. The signing response supplies type, counters,
 * amount, signature, encrypted data and SDC time. The subject supplies business details and the
 * serial number, and the tax items arrive precomputed. Getters delegate to whichever source owns a
 * value. A few combine sources, such as the counter label, which also consults the message service
 * for a translated suffix. Totals are summed on demand, and the builder requires all five inputs,
 * so getters assume none is null.
 */
package rs.rensania.opensdc.model.invoice;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.List;

import org.springframework.util.Assert;

import rs.rensania.opensdc.model.invoice.se.SignInvoiceResponse;
import rs.rensania.opensdc.model.security.Subject;
import rs.rensania.opensdc.service.MessageService;

/******************************************************************************************************
 * 
 * Domain object: (valid) Invoice
 * 
 *******************************************************************************************************/

public class Invoice {

  /**
   * Only assigned in the constructor, so an Invoice reflects exactly what the builder was given.
   */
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
  
  // -------------- Basic properties --------------

  public String getBusinessName() {
    return this.subject.getBusinessName();
  }

  public String getLocationName() {
    return this.subject.getLocationName();
  }

  public String getAddress() {
    return this.subject.getAddress();
  }

  public String getDistrict() {
    return this.subject.getCity();
  }

  public String getSerialNumber() {
    return this.subject.getSerialNumber();
  }

  public String getBuyerId() {
    return this.request.getBuyerId();
  }

  public String getBuyerCostCenterId() {
    return this.request.getBuyerCostCenterId();
  }

  public String getCashier() {
    return this.request.getCashier();
  }

  /**
   * The POS number is the client's own invoice number taken from the request, separate from the
   * counters supplied by the signing response.
   */
  public String getPosNumber() {
    return this.request.getInvoiceNumber();
  }

  public LocalDateTime getPosDateTime() {
    return this.request.getDateAndTimeOfIssue();
  }

  public String getReferentDocumentNumber() {
    return this.request.getReferentDocumentNumber();
  }

  public LocalDateTime getReferentDocumentDT() {
    return this.request.getReferentDocumentDT();
  }

  public List<InvoicePayment> getPayments() {
    return this.request.getPayment();
  }

  public List<InvoiceItem> getItems() {
    return this.request.getItems();
  }
  
  /**
   * Type and transaction type come from the signing response, not the request, so they reflect
   * what was actually signed.
   */
  public InvoiceType getInvoiceType() {
    return this.response.getInvoiceType();
  }

  public InvoiceTransactionType getInvoiceTransactionType() {
    return this.response.getInvoiceTransactionType();
  }

  public String getTransactionTypeExtension() {
    // first letter of invoice type + first letter of transaction type, translated if a 2-character translation exists
    String ext = this.getInvoiceType().name().charAt(0) + ""
        + this.getInvoiceTransactionType().name().charAt(0);
    
    // The lookup key is the two letters plus X. For type and transaction names starting with A and
    // B, the key is ABX. A message that is missing or not exactly two characters long falls back
    // to AB.
    String translated = messages.get(ext + "X");
    return translated != null && translated.length() == 2
      ? translated
      : ext;
  }

  // -------------- Basic properties (SE) --------------

  public String getTin() {
    return this.response.getTin().trim();
  }

  public BigDecimal getAmount() {
    return this.response.getInvoiceAmount();
  }

  public ZonedDateTime getSdcDateTime() {
    return this.response.getDateTime();
  }

  public byte[] getDigitalSignature() {
    return this.response.getDigitalSignature();
  }

  public byte[] getEncryptedInternalData() {
    return this.response.getEncryptedInternalData();
  }
  
  public String getSdcNumber() {
    return this.subject.getSerialNumber()
    + "-" + this.subject.getSerialNumber()
    + "-" + this.response.getTotalCounter();
  }

  /**
   * Joins the per-type counter and the total counter with a slash, then appends the two-letter
   * extension with no separator. For example, counters 5 and 12 with extension AB give 5/12AB.
   */
  public String getSdcTransactionTypeCounter() {
    return this.response.getInvoiceTransactionTypeCounter() + "/"
    + this.response.getTotalCounter() + this.getTransactionTypeExtension();
  }
  
  // -------------- Collection of properties --------------
  
  public List<InvoiceTaxItem> getTaxItems() {
    return taxItems;
  }
  
  /**
   * Sums the tax item amounts starting from BigDecimal.ZERO, so BigDecimal precision is kept.
   * Build guarantees there is at least one tax item.
   */
  public BigDecimal getTotalTax() {
  	return this.taxItems.stream()
  		.map(t -> t.getAmount())
  		.reduce(BigDecimal.ZERO, BigDecimal::add);
  }
  
  /**
   * Rebuilds the payment wrappers from the request on each call and sums their amounts starting
   * from zero, so an empty payment list totals 0.
   */
  public BigDecimal getTotalPayments() {
  	return this.getPayments().stream()
  		.map(payment -> payment.getAmount())
  		.reduce(BigDecimal.ZERO, BigDecimal::add);
  }

  public InvoiceOptions getOptions() {
    return request.getOptions();
  }
  
  public int getInvoiceTransactionTypeCounter() {
    return this.response.getInvoiceTransactionTypeCounter();
  }
  
  public int getTotalCounter() {
    return this.response.getTotalCounter();
  }



  public static Builder builder() {
    return new Builder();
  }
  
  public static final class Builder {
    private InvoiceRequest request;
    private SignInvoiceResponse response;
    private Subject subject;
    private List<InvoiceTaxItem> taxItems;
    private MessageService messages;

    private Builder() {
    }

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

    public Builder withMessages(MessageService messages) {
      this.messages = messages;
      return this;
    }

    /**
     * Each Assert throws IllegalArgumentException with its message at the first missing input. The
     * tax list must also be non-empty, and a null list fails that check too.
     */
    public Invoice build() {
      Assert.notNull(this.request, "InvoiceRequest can't be null");
      Assert.notNull(this.response, "SignInvoiceResponse can't be null");
      Assert.notNull(this.subject, "Subject can't be null");
      Assert.notEmpty(this.taxItems, "Tax items can't be null nor empty");
      Assert.notNull(this.messages, "Messages can't be null");
      
      return new Invoice(this);
    }
  }
}
