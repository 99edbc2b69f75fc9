/*
 * Accepts a string whose leading number, read as a BigDecimal, is strictly greater than zero, so
 * "0" and "-1" both fail. Null passes, and so does unparsable text.
 */
package rs.rensania.opensdc.validation;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class DecimalPositiveValidator implements ConstraintValidator<DecimalPositive, String> {
  
  private static final DecimalFormat DF = new DecimalFormat("###.0000");
  
  static {
    DF.setParseBigDecimal(true);
  }

  @Override
  public boolean isValid(String value, ConstraintValidatorContext context) {
    if (value == null) {
      return true;
    }
    try {
      BigDecimal number;
      // The shared DecimalFormat is not thread-safe, so parsing is done while holding its lock.
      synchronized (DF) {
        number = (BigDecimal)DF.parse(value);
      }
      return number.compareTo(BigDecimal.ZERO) > 0;
    } catch (ParseException e) {
      return true;
    }
  }

}
