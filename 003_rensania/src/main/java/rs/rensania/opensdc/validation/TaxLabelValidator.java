/*
 * Checks that a tax label is among the rate labels of one tax group from
 * InvoiceService.VALIDATION_TAX_GROUPS, chosen by date using the request in
 * InvoiceService.VALIDATION_OBJECT. isValid gathers the rate labels of every category in that
 * group and tests membership, and getTaxGroup makes the date choice. Both holders must be set
 * before validation, because their contents are used without null checks.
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
import rs.rensania.opensdc.service.ClockService;
import rs.rensania.opensdc.service.InvoiceService;
import rs.rensania.opensdc.util.LocalDateTimeParser;

public class TaxLabelValidator implements ConstraintValidator<TaxLabel, String> {

  @Override
  public boolean isValid(String value, ConstraintValidatorContext context) {
    if (value == null) {
      return true;
    }
   
    // the label must exist in the tax group that was valid at the referent document's date,
    // or at the validation time when there is no referent document
    TaxGroup taxGroup = getTaxGroup();
    // A non-null label fails when there is no group to choose from or no group dated before the
    // referent document.
    if (taxGroup == null) {
      return false;
    }

    return taxGroup.getTaxCategories().stream()
      .flatMap(cat -> cat.getTaxRates().stream().map(rate -> rate.getLabel()))
      .collect(Collectors.toList())
      .contains(value);
  }

  private TaxGroup getTaxGroup() {
    List<TaxGroup> taxGroups = InvoiceService.VALIDATION_TAX_GROUPS.get();
    InvoiceRequestDTO request = InvoiceService.VALIDATION_OBJECT.get();
    TaxGroup result = null;
    if (taxGroups.size() == 0) {
      return null;
    }
    if (!StringUtils.isEmpty(request.getReferentDocumentNumber()) && request.getReferentDocumentDT() != null) {
      // Among groups whose validFrom is strictly before the referent document date, max by
      // validFrom keeps the newest. For example, groups valid from day 10 and day 20 with a
      // document dated day 15 give the day-10 group.
      Optional<TaxGroup> taxGroup = taxGroups.stream()
          .filter(group -> 
              group.getValidFrom().isBefore(LocalDateTimeParser.toLocalDateTime(request.getReferentDocumentDT()).get()))
          .max((t1, t2) -> t1.getValidFrom().compareTo(t2.getValidFrom()));
      if (!taxGroup.isPresent()) {
        return null;
      }
      result = taxGroup.get();
    } else {
      // validFrom is placed in ClockService.ZONE_ID so it can be compared with the zoned time in
      // VALIDATION_TIME.
      result = taxGroups.stream()
          .filter(group -> group.getValidFrom().atZone(ClockService.ZONE_ID).isBefore(InvoiceService.VALIDATION_TIME.get()))
          .max((t1, t2) -> t1.getValidFrom().compareTo(t2.getValidFrom()))
          .get();
    }
    return result;
  }  

}
