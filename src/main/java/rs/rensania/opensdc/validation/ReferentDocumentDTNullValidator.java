/*
 * Checks the value against the request in InvoiceService.VALIDATION_OBJECT, delegating to
 * ReferentDocumentNumberNullValidator for the request's referent document number.
 */
package rs.rensania.opensdc.validation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import rs.rensania.opensdc.model.invoice.InvoiceRequestDTO;
import rs.rensania.opensdc.service.InvoiceService;

public class ReferentDocumentDTNullValidator implements ConstraintValidator<ReferentDocumentDTNull, String> {
  
  @Override
  public boolean isValid(String value, ConstraintValidatorContext context) {
    if ("".equals(value)) {
      return true;
    }
    InvoiceRequestDTO request = InvoiceService.VALIDATION_OBJECT.get();

    // The only failing case is a null value while the request has a non-null referent document
    // number that ReferentDocumentNumberNullValidator accepts; every other input passes.
    if (value == null) {
      if (request.getReferentDocumentNumber() != null) {
        if (new ReferentDocumentNumberNullValidator().isValid(request.getReferentDocumentNumber(), context)) {
          return false;
        } else {
          return true;
        }
      }
    }

    return true;
  }

}
