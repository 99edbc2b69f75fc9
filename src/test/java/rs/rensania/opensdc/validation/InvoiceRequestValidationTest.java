/*
 * Runs the Bean Validation constraints of InvoiceRequestDTO outside Spring, in the Priority and
 * Default groups, and reduces the result to the set of names of the constraint annotations that
 * fired. One test sends two broken requests and expects each of twelve named constraints to fire
 * at least once. The other sends a valid refund and expects no violation at all.
 */
package rs.rensania.opensdc.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.groups.Default;

import org.junit.jupiter.api.Test;

import rs.rensania.opensdc.model.configuration.TaxGroup;
import rs.rensania.opensdc.model.invoice.InvoiceRequestDTO;
import rs.rensania.opensdc.service.ClockService;
import rs.rensania.opensdc.service.InvoiceService;

class InvoiceRequestValidationTest {

	private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private Set<String> violations(String json) throws Exception {
		InvoiceRequestDTO request = MAPPER.readValue(json.replace('\'', '"'), InvoiceRequestDTO.class);
		// Before validating, these InvoiceService holders get the request itself, one tax group
		// valid from 2020 with the single label A, and the current time in ClockService.ZONE_ID,
		// for any constraint validators that look there instead of at the annotated value.
		InvoiceService.VALIDATION_OBJECT.set(request);
		InvoiceService.VALIDATION_TAX_GROUPS.set(MAPPER.readValue(
				"[{\"validFrom\":\"2020-01-01T00:00:00\",\"taxCategories\":[{\"taxRates\":[{\"label\":\"A\"}]}]}]", new TypeReference<List<TaxGroup>>() {}));
		InvoiceService.VALIDATION_TIME.set(ZonedDateTime.now(ClockService.ZONE_ID));
		// Collecting simple names into a set drops repeats, so a constraint that fails on several
		// fields or payments counts once.
		return VALIDATOR.validate(request, Priority.class, Default.class).stream()
				.map(v -> v.getConstraintDescriptor().getAnnotation().annotationType().getSimpleName())
				.collect(Collectors.toSet());
	}

	@Test
	void invalidRequestIsRejectedByEachConstraint() throws Exception {
		Set<String> found = new HashSet<>(violations("{'dateAndTimeOfIssue':'x','buyerCostCenterId':'C1','invoiceType':'Bogus',"
				+ "'transactionType':'Bogus','referentDocumentNumber':'bad','payment':[{'amount':1,'paymentType':'Bogus'}],"
				+ "'items':[{'name':'n','quantity':'0','unitPrice':'-1','totalAmount':'0','labels':['Q']}]}"));
		// The second request adds its own violations to those of the first; together they must
		// cover all twelve names.
		found.addAll(violations("{'invoiceType':'Copy','transactionType':'Sale','referentDocumentDT':'2000-01-01T00:00:00'}"));
		// retainAll drops every other constraint name, so only these twelve are counted; the
		// message lists what was found.
		found.retainAll(Set.of("BuyerId", "DateTime", "DecimalPositive", "DecimalPositiveOrZero", "ReferentDocumentDTNull",
				"ReferentDocumentDTValue", "ReferentDocumentNumberNull", "ReferentDocumentNumberPattern", "TaxLabel", "InvoiceType",
				"InvoiceTransactionType", "InvoicePaymentType"));
		assertEquals(12, found.size(), found.toString());
	}

	@Test
	void validRequestWithBothDateFormsPasses() throws Exception {
		// Yesterday as a local date-time without offset in the SDC's zone, while the issue date
		// uses the UTC form with Z and milliseconds; these are the two date forms the test covers.
		String refDt = ZonedDateTime.now(ClockService.ZONE_ID).minusDays(1).toLocalDateTime().toString();
		// unitPrice and totalAmount 0 pass the zero-or-positive checks, and label 'a' is accepted
		// against the tax group's label A, while 'Q' in the first test is rejected.
		assertEquals(Set.of(), violations("{'dateAndTimeOfIssue':'2021-10-07T11:19:45.704Z','invoiceType':'Normal',"
				+ "'transactionType':'Refund','referentDocumentNumber':'AAAAAAAA-BBBBBBBB-1','referentDocumentDT':'" + refDt + "',"
				+ "'payment':[{'amount':1,'paymentType':'Cash'}],"
				+ "'items':[{'name':'n','quantity':'1','unitPrice':'0','totalAmount':'0','labels':['a']}]}"));
	}
}
