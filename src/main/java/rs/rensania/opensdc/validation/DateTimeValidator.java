/*
 * Accepts a string for the DateTime constraint only when the shared parser turns it into a local
 * date-time; null passes so that absence is left to other constraints.
 */
package rs.rensania.opensdc.validation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import rs.rensania.opensdc.serialization.LocalDateTimeParser;

public class DateTimeValidator implements ConstraintValidator<DateTime, String> {

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        if (value == null) {
            return true;
        }

        return LocalDateTimeParser.toLocalDateTime(value).isPresent();
    }
}
