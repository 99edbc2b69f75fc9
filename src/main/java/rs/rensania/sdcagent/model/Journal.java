/*
 * Wraps one agent invoice request and its SDC response, giving the journal read-only accessors.
 * Issuer, counter, amount and tax data come from the response; buyer, cashier, items, payments and
 * options come from the request. Empty request strings become null, enum codes become names, and
 * date strings are parsed. Derived totals combine the response amount with the request payments
 * and the optional advance. Nested wrappers expose items, payments and tax items in the same
 * style.
 */
package rs.rensania.sdcagent.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.util.Assert;

import rs.rensania.opensdc.model.invoice.InvoicePaymentType;
import rs.rensania.opensdc.model.invoice.InvoiceRequestDTO;
import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.opensdc.model.invoice.InvoiceTaxItem;
import rs.rensania.opensdc.model.invoice.InvoiceTransactionType;
import rs.rensania.opensdc.model.invoice.InvoiceType;
import rs.rensania.opensdc.serialization.LocalDateTimeParser;

// facade for InvoiceRequest + InvoiceResponse used by the journal
public class Journal {

  private InvoiceRequestAgent request;
  private InvoiceResponse response;

  /**
   * Only Normal and Advance invoice types count as fiscal; isFiscalInvoice returns false for every
   * other type.
   */
  private static final List<InvoiceType> FISCAL_INVOICE_TYPES =
      Arrays.asList(InvoiceType.Normal, InvoiceType.Advance);

  public Journal(final InvoiceRequestAgent request, final InvoiceResponse response) {
    // Both sides are required because nearly every accessor dereferences one of them with no null
    // check.
    Assert.isTrue(request != null && response != null, "Both request and response must not be null");
    this.request = request;
    this.response = response;
  }

  public boolean isFiscalInvoice() {
    return FISCAL_INVOICE_TYPES.contains(InvoiceType.of(request.getInvoiceType()));
  }

  public String tin() {
    return response.getTin();
  }

  public String company() {
    return response.getBusinessName();
  }

  public String store() {
    return response.getLocationName();
  }

  public String address() {
    return response.getAddress();
  }

  public String district() {
    return response.getDistrict();
  }

  public String buyerId() {
    return optional(request.getBuyerId());
  }

  public String buyerCostCenterId() {
    return optional(request.getBuyerCostCenterId());
  }

  public String cashier() {
    return request.getCashier();
  }

  // Internal invoice identifier generated for the POS
  public String posNumber() {
    return optional(request.getInvoiceNumber());
  }

  public LocalDateTime posDateTime() {
    // A non-null issue time must be parseable, because the parser's Optional is unwrapped
    // directly; a null time stays null.
    return request.getDateAndTimeOfIssue() != null ? LocalDateTimeParser.toLocalDateTime(request.getDateAndTimeOfIssue()).get() : null;
  }

  public String referentDocumentNumber() {
    return optional(request.getReferentDocumentNumber());
  }

  public LocalDateTime referentDocumentDT() {
    return request.getReferentDocumentDT() != null ? LocalDateTimeParser.toLocalDateTime(request.getReferentDocumentDT()).get() : null;
  }

  public String invoiceType() {
    return InvoiceType.of(request.getInvoiceType()).name();
  }

  public String transactionType() {
    return InvoiceTransactionType.of(request.getTransactionType()).name();
  }

  // invoice counter extension
  public String transactionTypeExt() {
    return response.getInvoiceCounterExtension();
  }

  // gross invoice amount
  public BigDecimal amount() {
    return response.getTotalAmount();
  }

  public LocalDateTime sdcDateTime() {
    return response.getSdcDateTime().toLocalDateTime();
  }

  public String sdcNumber() {
    return response.getInvoiceNumber();
  }

  public String sdcCounter() {
    return response.getInvoiceCounter();
  }

  public List<Payment> payments() {
    // Each call builds a fresh wrapper list, so totalPayments rebuilds it on every call as well.
    return request.getPayment().stream().map(Payment::new).collect(Collectors.toList());
  }

  public List<Item> items() {
    return request.getItems().stream().map(Item::new).collect(Collectors.toList());
  }

  public List<TaxItem> taxItems() {
    return response.getTaxItems().stream().map(TaxItem::new).collect(Collectors.toList());
  }

  public BigDecimal totalTax() {
    // Sums the response tax item amounts, starting from zero, so an empty tax list gives 0.
    return response.getTaxItems().stream()
        .map(InvoiceTaxItem::getAmount)
        .reduce(BigDecimal.ZERO, BigDecimal::add);
  }

  public BigDecimal totalPayments() {
    // Starting the reduction from zero means an empty payment list totals 0.
    return payments().stream().map(Payment::amount).reduce(BigDecimal.ZERO, BigDecimal::add);
  }

  // payment refund (change returned to the client)
  public BigDecimal paymentRefund() {
    // A missing advance counts as zero. With amount 1000, payments 800 and advance 300, the refund
    // is 100; with payments of 500 it would be -200, which is clamped to 0.
    BigDecimal advance = advance() != null ? advance() : BigDecimal.ZERO;
    final BigDecimal refund = totalPayments().add(advance).subtract(amount());
    return refund.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : refund;
  }

  // remaining amount to be paid by the client
  public BigDecimal remaining() {
    BigDecimal advance = advance() != null ? advance() : BigDecimal.ZERO;
    // This is the negation of the refund formula. With amount 1000, payments 500 and advance 300,
    // 200 remains; because overpayment clamps to 0, at most one of refund and remaining is
    // positive.
    final BigDecimal remaining = amount().subtract(totalPayments()).subtract(advance);
    return remaining.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : remaining;
  }

  public boolean isCoveredByAdvance() {
    // compareTo ignores scale, so 100.0 and 100.00 match. The advance must equal the amount
    // exactly; an advance larger than the amount is not treated as covering it.
    return advance() != null && amount().subtract(advance()).compareTo(BigDecimal.ZERO) == 0;
  }

  public String sign() {
    // Only refund transactions get the minus prefix; every other transaction type gets an empty
    // string.
    return InvoiceTransactionType.Refund == InvoiceTransactionType.of(request.getTransactionType()) ? "-" : "";
  }

  /**
   * Journal options are optional on the request, so this accessor and the option accessors after
   * it return null when they are absent.
   */
  public String message() {
    return request.getJournalOptions() == null ? null : request.getJournalOptions().getMessage();
  }

  public String preamble() {
    return request.getJournalOptions() == null ? null : request.getJournalOptions().getPreamble();
  }

  public BigDecimal advance() {
    return request.getJournalOptions() == null ? null : request.getJournalOptions().getAdvance();
  }

  public BigDecimal advanceTax() {
    return request.getJournalOptions() == null ? null : request.getJournalOptions().getAdvanceTax();
  }

  private String optional(final String value) {
    // Only the empty string maps to null; null passes through, and whitespace-only strings are
    // kept as they are.
    return "".equals(value) ? null : value;
  }

  public static class Item {

    private InvoiceRequestDTO.ItemDTO item;

    public Item(InvoiceRequestDTO.ItemDTO item) {
      this.item = item;
    }

    public String gtin() {
      return item.getGtin();
    }

    public String name() {
      return item.getName();
    }

    public BigDecimal quantity() {
      // A new BigDecimal is built from the stored item value on each call, and likewise for price
      // and amount.
      return new BigDecimal(item.getQuantity());
    }

    public BigDecimal price() {
      return new BigDecimal(item.getUnitPrice());
    }

    public BigDecimal amount() {
      return new BigDecimal(item.getTotalAmount());
    }

    public List<String> labels() {
      return item.getLabels();
    }
  }

  public static class Payment {

    private InvoiceRequestDTO.PaymentDTO payment;

    public Payment(InvoiceRequestDTO.PaymentDTO payment) {
      this.payment = payment;
    }

    public String type() {
      return InvoicePaymentType.of(payment.getPaymentType()).name();
    }

    public BigDecimal amount() {
      return payment.getAmount();
    }
  }

  public static class TaxItem {

    private InvoiceTaxItem taxItem;

    public TaxItem(final InvoiceTaxItem taxItem) {
      this.taxItem = taxItem;
    }

    public String categoryName() {
      return taxItem.getCategoryName();
    }

    public String label() {
      return taxItem.getLabel();
    }

    public String name() {
      return taxItem.getCategoryName();
    }

    public BigDecimal rate() {
      return taxItem.getRate();
    }

    public BigDecimal amount() {
      return taxItem.getAmount();
    }
  }
}
