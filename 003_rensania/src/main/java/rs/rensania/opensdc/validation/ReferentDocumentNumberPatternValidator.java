/*
 * Accepts null, empty text, or text made of eight ASCII letters, digits or underscores, then a
 * hyphen, eight more such characters, a hyphen and one or more digits, such as
 * AB12cd_3-XY45ef67-12.
 */
package rs.rensania.opensdc.validation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class ReferentDocumentNumberPatternValidator implements ConstraintValidator<ReferentDocumentNumberPattern, String> {

  @Override
  public boolean isValid(String value, ConstraintValidatorContext context) {
    if (value == null) {
      return true;
    }
    if ("".equals(value)) {
      return true;
    }
    return value.matches("^[a-zA-Z0-9_]{8}\\-[a-zA-Z0-9_]{8}\\-\\d+$");
  }
  
}
