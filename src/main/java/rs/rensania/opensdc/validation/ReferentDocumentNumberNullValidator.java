/*
 * Requires a non-null value when the request in InvoiceService.VALIDATION_OBJECT is a Copy invoice
 * or a Refund transaction, while the empty string passes regardless.
 */
package rs.rensania.opensdc.validation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import rs.rensania.opensdc.model.invoice.InvoiceRequestDTO;
import rs.rensania.opensdc.service.InvoiceService;

public class ReferentDocumentNumberNullValidator implements ConstraintValidator<ReferentDocumentNumberNull, String> {
  
  @Override
  public boolean isValid(String value, ConstraintValidatorContext context) {
    if ("".equals(value)) {
      return true;
    }
    InvoiceRequestDTO request = InvoiceService.VALIDATION_OBJECT.get();
    try {
      // When of(...) throws IllegalArgumentException for either type, the check passes whatever
      // the value.
      rs.rensania.opensdc.model.invoice.InvoiceType invoiceType = rs.rensania.opensdc.model.invoice.InvoiceType.of(request.getInvoiceType());
      rs.rensania.opensdc.model.invoice.InvoiceTransactionType transactionType = rs.rensania.opensdc.model.invoice.InvoiceTransactionType.of(request.getTransactionType());
      boolean isCopy = invoiceType == rs.rensania.opensdc.model.invoice.InvoiceType.Copy;
      boolean isRefund = transactionType == rs.rensania.opensdc.model.invoice.InvoiceTransactionType.Refund;
      // For example, a non-Copy invoice with a Refund transaction and a null value gives false ||
      // (true && false), which is false.
      return value != null || (!isCopy && !isRefund);
    } catch (IllegalArgumentException ex) {
      return true;
    }
    
  }

}
