/*
 * Accepts null, any InvoiceType constant name compared ignoring case, or an integer string
 * matching some constant's getVal(); everything else fails.
 */
package rs.rensania.opensdc.validation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class InvoiceTypeValidator implements ConstraintValidator<InvoiceType, String> {

  @Override
  public boolean isValid(String value, ConstraintValidatorContext context) {
    if (value == null) {
      return true;
    }
    for (rs.rensania.opensdc.model.invoice.InvoiceType type : rs.rensania.opensdc.model.invoice.InvoiceType.values()) {
      if (type.name().equalsIgnoreCase(value)) {
        return true;
      }
    }
    // This is reached only when no name matched. parseInt runs once per constant on the same text,
    // and non-numeric text fails through NumberFormatException.
    try {
      for (rs.rensania.opensdc.model.invoice.InvoiceType type : rs.rensania.opensdc.model.invoice.InvoiceType.values()) {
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
