/*
 * Checks an optional document number. Null or empty passes. Otherwise the whole value must be two
 * eight-character blocks of letters or digits and a decimal counter, joined by dashes.
 */
package rs.rensania.opensdc.validation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class ReferentDocumentNumberPatternValidator
        implements
            ConstraintValidator<ReferentDocumentNumberPattern, String> {

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        if (value == null || "".equals(value)) {
            return true; // it is not required
        }
        // IsAlphabetic and IsDigit match Unicode letters and digits, not only ASCII ones.
        return value.matches("^[\\p{IsAlphabetic}\\p{IsDigit}]{8}\\-[\\p{IsAlphabetic}\\p{IsDigit}]{8}\\-\\d+$");
    }

}
