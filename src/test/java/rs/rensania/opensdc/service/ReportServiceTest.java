/*
 * Signs invoices through /api/v3/invoices and checks the daily and periodic reports that
 * ReportService builds from them. Before each test the activation file is created if absent, the
 * card is made active and the current day is closed, so a test sees only its own invoices in the
 * open day. createDailyReport(false) returns the open day without closing it, while true closes it
 * and starts a new one. Each SALE carries 20 of Ђ tax and 10 of Е tax on a total of 230.
 */
package rs.rensania.opensdc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import rs.rensania.opensdc.StandInTest;
import rs.rensania.opensdc.model.invoice.InvoicePaymentType;
import rs.rensania.opensdc.model.invoice.InvoiceTransactionType;
import rs.rensania.opensdc.model.invoice.InvoiceType;
import rs.rensania.opensdc.model.report.Report;
import rs.rensania.opensdc.model.report.Summary;
import rs.rensania.opensdc.model.report.TransactionTypeSummary;

/** Reports filled by invoices signed through /api/v3/invoices, with the reports module activated as ReportService does it. */
class ReportServiceTest extends StandInTest {

	/**
	 * The same items as the controller test's invoice, 120 with Ђ and 110 with Е, but 250 is paid
	 * in cash for a total of 230, leaving 20 change.
	 */
	private static final String SALE = ("{'dateAndTimeOfIssue':'2024-01-01T10:00:00','cashier':'C','invoiceType':'Normal','transactionType':'Sale',"
			+ "'payment':[{'amount':250,'paymentType':'Cash'}],'items':[{'name':'A','quantity':1,'unitPrice':120,'totalAmount':120,'labels':['Ђ']},"
			+ "{'name':'B','quantity':2,'unitPrice':55,'totalAmount':110,'labels':['Е']}]}").replace('\'', '"');

	private final File activation = new File("config/report.properties");
	/**
	 * True only when this class created the file, so a file that was already there is left in
	 * place after each test.
	 */
	private boolean activated;

	@Autowired
	private ReportService reportService;

	@BeforeEach
	void activate() throws Exception {
		activated = activation.createNewFile();
		activeCard();
		reportService.createDailyReport(true); // a new day, without the other tests' invoices
	}

	@AfterEach
	void deactivate() {
		if (activated) {
			activation.delete();
		}
	}

	/**
	 * Posts an invoice as JSON and returns the body of the signed response.
	 */
	private JsonNode sign(String invoice) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.setAccept(List.of(MediaType.APPLICATION_JSON));
		return rest.postForObject("/api/v3/invoices", new HttpEntity<>(invoice, headers), JsonNode.class);
	}

	/**
	 * Tax amount for one label; findAny().get() throws NoSuchElementException, failing the test,
	 * if the summary lacks that label.
	 */
	private static BigDecimal tax(Summary summary, String label) {
		return summary.taxItems().stream().filter(t -> t.label().equals(label)).findAny().get().amount();
	}

	/**
	 * Paid amount for one payment type, failing the same way when the type is absent.
	 */
	private static BigDecimal paid(Summary summary, InvoicePaymentType type) {
		return summary.payments().stream().filter(p -> p.paymentType() == type).findAny().get().amount();
	}

	/**
	 * The Normal summary of the given transaction type.
	 */
	private static TransactionTypeSummary summary(Report report, InvoiceTransactionType type) {
		return report.perTransactionType().stream().filter(s -> s.invoiceType() == InvoiceType.Normal && s.transactionType() == type).findAny().get();
	}

	@Test
	void totalsPerTaxLabelAndTransactionTypeUntilTheDayIsClosed() throws Exception {
		JsonNode sale = sign(SALE);
		// The second sale is paid 230 by card; the inner replace builds "Cash" with double quotes
		// to match SALE after its quote conversion.
		sign(SALE.replace("'Cash'".replace('\'', '"'), "\"Card\"").replace("250", "230"));
		// A refund of the first sale, paid 230 in cash; the first sale's invoice number and
		// sdcDateTime go in as the referent document, just before the cashier key.
		sign(SALE.replace("Sale", "Refund").replace("\"cashier\"", "\"referentDocumentNumber\":\"" + sale.get("invoiceNumber").asText()
				+ "\",\"referentDocumentDT\":\"" + sale.get("sdcDateTime").asText() + "\",\"cashier\"").replace("250", "230"));

		Report overview = reportService.createDailyReport(false);
		TransactionTypeSummary sales = summary(overview, InvoiceTransactionType.Sale);
		TransactionTypeSummary refunds = summary(overview, InvoiceTransactionType.Refund);
		assertEquals(2, sales.invoiceCount());
		assertEquals(0, new BigDecimal("40").compareTo(tax(sales, "Ђ")));
		assertEquals(0, new BigDecimal("20").compareTo(tax(sales, "Е")));
		assertEquals(0, new BigDecimal("230").compareTo(paid(sales, InvoicePaymentType.Cash)), "cash 250 less 20 change");
		assertEquals(0, new BigDecimal("230").compareTo(paid(sales, InvoicePaymentType.Card)));
		assertEquals(1, refunds.invoiceCount());
		assertEquals(0, new BigDecimal("20").compareTo(tax(refunds, "Ђ")));
		// All three invoices count in the total, the refund included.
		assertEquals(3, overview.total().invoiceCount());
		assertEquals(0, new BigDecimal("20").compareTo(tax(overview.total(), "Ђ")), "sales less refunds");
		assertEquals(0, new BigDecimal("10").compareTo(tax(overview.total(), "Е")));
		// Payments net the refund: 230 cash + 230 card − 230 refunded = 230.
		assertEquals(0, new BigDecimal("230").compareTo(overview.total().totalPayments()));
		assertTrue(overview.journal().contains("Ђ"), overview.journal());

		Report closed = reportService.createDailyReport(true);
		// Closing numbers the report and keeps the same totals.
		assertTrue(closed.number() > 0);
		assertEquals(3, closed.total().invoiceCount());
		assertEquals(0, reportService.createDailyReport(false).total().invoiceCount(), "a new day begins");
	}

	@Test
	void periodicReportMergesTheClosedDaysOfTheCard() throws Exception {
		String uid = cardService.getCertificateInfo().getSubject().getSerialNumber();
		LocalDate today = LocalDate.now();
		// Today's already closed days, including those closed before each test, form the baseline,
		// so only differences are asserted.
		Report before = reportService.createPeriodicReport(uid, today, today);

		sign(SALE);
		Report first = reportService.createDailyReport(true);
		sign(SALE);
		sign(SALE);
		Report second = reportService.createDailyReport(true);
		Report after = reportService.createPeriodicReport(uid, today, today);

		// Each close takes the next number.
		assertEquals(first.number() + 1, second.number().intValue());
		assertEquals(before.total().invoiceCount() + 3, after.total().invoiceCount());
		// Three sales add 3 × 20 = 60 of Ђ tax and 3 × 230 = 690 in cash, 250 paid less 20 change
		// each.
		assertEquals(0, tax(before.total(), "Ђ").add(new BigDecimal("60")).compareTo(tax(after.total(), "Ђ")));
		assertEquals(0, paid(before.total(), InvoicePaymentType.Cash).add(new BigDecimal("690")).compareTo(paid(after.total(), InvoicePaymentType.Cash)));
		// The next day has no closed days, so its periodic report counts no invoices.
		assertEquals(0, reportService.createPeriodicReport(uid, today.plusDays(1), today.plusDays(1)).total().invoiceCount());
	}
}
