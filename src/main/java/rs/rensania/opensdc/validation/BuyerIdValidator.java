/*
 * Rejects a null buyer id only when the request in InvoiceService.VALIDATION_OBJECT carries a
 * buyer cost center id; otherwise any value, null included, passes.
 */
package rs.rensania.opensdc.validation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import rs.rensania.opensdc.service.InvoiceService;

public class BuyerIdValidator implements ConstraintValidator<BuyerId, String> {
  

  @Override
  public boolean isValid(String value, ConstraintValidatorContext context) {
      return value != null || InvoiceService.VALIDATION_OBJECT.get().getBuyerCostCenterId() == null;
  }

}
