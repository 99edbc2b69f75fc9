/*
 * Checks that a referent document date-time lies strictly within the five years before the
 * validation time that InvoiceService holds for the current validation.
 */
package rs.rensania.opensdc.validation;

import java.time.LocalDateTime;
import java.util.Optional;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import rs.rensania.opensdc.serialization.LocalDateTimeParser;
import rs.rensania.opensdc.service.InvoiceService;

public class ReferentDocumentDTValueValidator implements ConstraintValidator<ReferentDocumentDTValue, String> {

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        if ("".equals(value) || value == null) {
            return true;
        }
        final Optional<LocalDateTime> requestedTimeOpt = LocalDateTimeParser.toLocalDateTime(value);
        if (requestedTimeOpt.isPresent()) {
            LocalDateTime currentTime = InvoiceService.VALIDATION_TIME.get().toLocalDateTime();
            LocalDateTime requestedTime = requestedTimeOpt.get();
            // Both bounds are exclusive: for validation time T, a value exactly T or exactly T
            // minus five years fails, while T minus one minute passes.
            return requestedTime.isBefore(currentTime) && requestedTime.isAfter(currentTime.minusYears(5));
        }
        // Empty, null and unparseable strings are all accepted by this validator.
        return true;
    }
}
