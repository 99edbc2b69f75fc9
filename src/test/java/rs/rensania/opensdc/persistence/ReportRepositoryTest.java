/*
 * Builds a ReportRepository for a card uid over a temporary data directory and checks what
 * retrieveReports returns for a date range. The first test writes an H2 database itself at
 * UID1/report/db/r1, which the repository reads for UID1, with one closed day per row, then reads
 * part of the range back. The second test asks for a uid that has no data at all.
 */
package rs.rensania.opensdc.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

import rs.rensania.opensdc.model.configuration.TaxGroup;
import rs.rensania.opensdc.model.invoice.InvoicePaymentType;
import rs.rensania.opensdc.model.invoice.InvoiceTaxItem;
import rs.rensania.opensdc.model.invoice.InvoiceTransactionType;
import rs.rensania.opensdc.model.invoice.InvoiceType;
import rs.rensania.opensdc.model.report.Report;
import rs.rensania.opensdc.model.report.Summary;
import rs.rensania.opensdc.model.report.TransactionTypeSummary;

class ReportRepositoryTest {

	@TempDir
	File dataDirectory;

	private final ObjectMapper objectMapper = Jackson2ObjectMapperBuilder.json().build();

	/**
	 * Each call builds a new repository over the same temporary directory, differing only in the
	 * uid.
	 */
	private ReportRepository repository(String uid) {
		return ReportRepository.builder().withDataDirectory(dataDirectory.getPath()).withUid(uid).withObjectMapper(objectMapper).build();
	}

	@Test
	void readsBackTheDaysClosedInTheRange() throws Exception {
		// the table and rows as ReportService.createTable/saveReport write them, one closed day on each of 1..3 March
		String url = "jdbc:h2:" + new File(dataDirectory, "UID1/report/db/r1").getAbsolutePath().replace('\\', '/');
		// Opens the H2 file named by url, whose path uses forward slashes even on Windows; H2
		// creates the file if it is absent.
		try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
			connection.createStatement().execute("CREATE TABLE REPORT (ID BIGINT PRIMARY KEY AUTO_INCREMENT, NUM INTEGER, TIME_STAMP TIMESTAMP, DATA JSON)");
			for (int day = 1; day <= 3; day++) {
				// Day n gets invoiceCount n, cash n × 100 and Ђ tax n × 10, so each report read
				// back can be told apart by its count.
				TransactionTypeSummary sale = TransactionTypeSummary.builder().withInvoiceType(InvoiceType.Normal)
						.withTransactionType(InvoiceTransactionType.Sale).withInvoiceCount(day)
						.withPayments(new ArrayList<>(Arrays.asList(new Summary.Payment(InvoicePaymentType.Cash, new BigDecimal(day * 100)))))
						.withTaxItems(new ArrayList<>(Arrays.asList(new Summary.TaxItem(InvoiceTaxItem.builder().withLabel("Ђ").withCategoryName("ECAL")
								.withCategoryType(TaxGroup.TaxCategory.Type.TaxOnNet).withRate(new BigDecimal(20)).withAmount(new BigDecimal(day * 10)).build()))))
						.build();
				Report report = Report.builder().withDateTime(LocalDate.of(2024, 3, day).atTime(23, 50)).withUid("UID1")
						.withPerTransactionType(Arrays.asList(sale)).build();
				// FORMAT JSON makes H2 store the parameter as a JSON value rather than as a quoted
				// JSON string.
				try (PreparedStatement statement = connection.prepareStatement("INSERT INTO REPORT (NUM, TIME_STAMP, DATA) VALUES (?, ?, ? FORMAT JSON)")) {
					statement.setInt(1, day);
					// Each row's time, 23:55, falls on the report's own day.
					statement.setTimestamp(2, Timestamp.valueOf(LocalDate.of(2024, 3, day).atTime(23, 55)));
					statement.setString(3, objectMapper.writeValueAsString(report));
					statement.execute();
				}
			}
		}

		// Both ends of the range count: day 3's row at 23:55 is returned, day 1's is not.
		List<Report> reports = repository("UID1").retrieveReports(LocalDate.of(2024, 3, 2), LocalDate.of(2024, 3, 3));

		// Reports come back in day order, recognised by their invoice counts.
		assertEquals(Arrays.asList(2, 3), reports.stream().map(r -> r.perTransactionType().get(0).invoiceCount()).collect(Collectors.toList()));
		// Day 3's total payments are its cash, 3 × 100 = 300, and its tax category type survives
		// the JSON round trip.
		assertEquals(new BigDecimal(300), reports.get(1).total().totalPayments());
		assertEquals(TaxGroup.TaxCategory.Type.TaxOnNet, reports.get(1).total().taxItems().get(0).categoryType());
		assertEquals(InvoiceType.Normal, reports.get(0).perTransactionType().get(0).invoiceType());
	}

	@Test
	void noReportsForACardThatNeverClosedADay() throws Exception {
		// A uid with no data gives an empty list, and reading creates no directory for it.
		assertEquals(Collections.emptyList(), repository("UID2").retrieveReports(LocalDate.of(2024, 1, 1), LocalDate.of(2024, 12, 31)));
		assertTrue(!new File(dataDirectory, "UID2").exists());
	}
}
