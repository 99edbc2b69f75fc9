/*
 * Accepts a tax label only if it matches a rate label in the tax group that applies to the invoice
 * being validated. The group is chosen from the tax groups, request and validation time that
 * InvoiceService exposes for the current validation. A request with a referent document uses the
 * latest group valid before the referent date; any other request uses the latest group valid
 * before the validation time.
 */
package rs.rensania.opensdc.validation;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.util.StringUtils;

import rs.rensania.opensdc.model.configuration.TaxGroup;
import rs.rensania.opensdc.model.invoice.InvoiceRequestDTO;
import rs.rensania.opensdc.serialization.LocalDateTimeParser;
import rs.rensania.opensdc.service.ClockService;
import rs.rensania.opensdc.service.InvoiceService;

public class TaxLabelValidator implements ConstraintValidator<TaxLabel, String> {

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        if (value == null) {
            return true;
        }
        TaxGroup taxGroup = getTaxGroup();
        // When no group applies, including when the group list is empty, every non-null label is
        // rejected.
        if (taxGroup == null) {
            return false;
        }

        // Rate labels from all categories are flattened into one list, and the match uses exact
        // string equality.
        return taxGroup.getTaxCategories()
            .stream()
            .flatMap(cat -> cat.getTaxRates().stream().map(rate -> rate.getLabel()))
            .collect(Collectors.toList())
            .contains(value);
    }

    private TaxGroup getTaxGroup() {
        final List<TaxGroup> taxGroups = InvoiceService.VALIDATION_TAX_GROUPS.get();
        final InvoiceRequestDTO request = InvoiceService.VALIDATION_OBJECT.get();
        TaxGroup result = null;

        if (taxGroups.size() == 0) {
            return null;
        }
        // Both a non-empty referent number and a referent date are needed for this branch;
        // ValidFrom must be strictly earlier, so a group starting exactly at that time is skipped.
        if (!StringUtils.isEmpty(request.getReferentDocumentNumber()) && request.getReferentDocumentDT() != null) {
            final Optional<TaxGroup> taxGroup = taxGroups.stream()
                .filter(g -> g.getValidFrom().isBefore(LocalDateTimeParser.toLocalDateTime(request.getReferentDocumentDT()).get()))
                .max((t1, t2) -> t1.getValidFrom().compareTo(t2.getValidFrom()));
            if (!taxGroup.isPresent()) {
                return null;
            }
            result = taxGroup.get();
        } else {
            // ValidFrom is placed in the clock service zone so it can be compared with the zoned
            // validation time.
            result = taxGroups.stream()
                .filter(g -> g.getValidFrom().atZone(ClockService.ZONE_ID).isBefore(InvoiceService.VALIDATION_TIME.get()))
                .max((t1, t2) -> t1.getValidFrom().compareTo(t2.getValidFrom()))
                .orElse(null);
        }
        return result;
    }
}
