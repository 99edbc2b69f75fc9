/*
 * Accepts a decimal string whose parsed value is zero or more. Null and text whose start does not
 * parse as a number both pass.
 */
package rs.rensania.opensdc.validation;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class DecimalPositiveOrZeroValidator implements ConstraintValidator<DecimalPositiveOrZero, String> {

    private static final DecimalFormat DF;

    static {
        DF = new DecimalFormat("###.0000", new DecimalFormatSymbols(new Locale("en_US")));
        // Parsing straight to BigDecimal avoids rounding through double.
        DF.setParseBigDecimal(true);
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        if (value == null) {
            return true;
        }
        try {
            // The shared static format is cloned per call because DecimalFormat holds mutable
            // state. parse reads a leading number and ignores the rest, so '12abc' counts as 12
            // and '-1' fails.
            BigDecimal number = (BigDecimal) ((DecimalFormat) DF.clone()).parse(value);
            return number.compareTo(BigDecimal.ZERO) >= 0;
        } catch (ParseException e) {
            return true;
        }
    }

}
