/*
 * Accepts null, the name of any InvoicePaymentType constant compared ignoring case, or an integer
 * string equal to some constant's getVal(); anything else fails.
 */
package rs.rensania.opensdc.validation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class InvoicePaymentTypeValidator implements ConstraintValidator<InvoicePaymentType, String> {

  @Override
  public boolean isValid(String value, ConstraintValidatorContext context) {
    if (value == null) {
      return true;
    }
    for (rs.rensania.opensdc.model.invoice.InvoicePaymentType type : rs.rensania.opensdc.model.invoice.InvoicePaymentType.values()) {
      if (type.name().equalsIgnoreCase(value)) {
        return true;
      }
    }
    // Names are tried first. Only then is the text read as a number, and text such as "card1"
    // makes parseInt throw, which fails the check.
    try {
      for (rs.rensania.opensdc.model.invoice.InvoicePaymentType type : rs.rensania.opensdc.model.invoice.InvoicePaymentType.values()) {
        if (type.getVal() == Integer.parseInt(value)) {
          return true;
        }
      }
      return false;
    } catch (NumberFormatException e) {
      return false;
    } 
  }

}
