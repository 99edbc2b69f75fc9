/*
 * Fills the compiled standard A4 report template from a ReportDataSource over a one-summary Report
 * and reads back the printed text. The report holds a single Normal Refund of one invoice, paid
 * 25.50 by card. The date and amount formats reach the template as parameters. The joined text of
 * the single page is searched for the title, the summary heading, the formatted date and the
 * signed amount.
 */
package rs.rensania.opensdc.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintText;

import org.junit.jupiter.api.Test;

import rs.rensania.opensdc.model.invoice.InvoicePaymentType;
import rs.rensania.opensdc.model.invoice.InvoiceTransactionType;
import rs.rensania.opensdc.model.invoice.InvoiceType;
import rs.rensania.opensdc.model.report.Report;
import rs.rensania.opensdc.model.report.Summary;
import rs.rensania.opensdc.model.report.TransactionTypeSummary;

class ReportDataSourceTest {

	@Test
	void fillsTheStandardA4ReportTemplate() throws Exception {
		TransactionTypeSummary refund = TransactionTypeSummary.builder().withInvoiceType(InvoiceType.Normal)
				.withTransactionType(InvoiceTransactionType.Refund).withInvoiceCount(1)
				.withPayments(new ArrayList<>(Arrays.asList(new Summary.Payment(InvoicePaymentType.Card, new BigDecimal("25.50")))))
				.build();
		Report report = Report.builder().withTitle("Дневни извештај").withTin("100000000").withBusinessName("Продавница").withUid("UID1")
				.withDateTime(LocalDateTime.of(2024, 3, 1, 20, 0)).withPerTransactionType(Arrays.asList(refund)).build();
		Map<String, Object> params = new HashMap<>();
		// The report's 1 March 2024 20:00 is expected to print as 01.03.2024. 20:00:00 with this
		// pattern.
		params.put("DATETIME_FORMAT", DateTimeFormatter.ofPattern("dd.MM.yyyy. HH:mm:ss"));
		// Locale.ROOT keeps a period as the decimal separator, so the amount prints as 25.50 and
		// not with a comma.
		params.put("AMOUNT_FORMAT", new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)));

		// the path ReportA4Printer and StandardA4Printer fill (compiled from the .jrxml by the build)
		JasperPrint print = JasperFillManager.fillReport("config/templates/standard-report.jasper", params, new ReportDataSource(report));

		assertEquals(1, print.getPages().size());
		String text = texts(print.getPages().get(0).getElements()).collect(Collectors.joining("\n"));
		// The summary heading is invoice type, transaction type and invoice count in brackets.
		assertTrue(text.contains("Дневни извештај") && text.contains("Normal Refund (1)") && text.contains("01.03.2024. 20:00:00"), text);
		// A refund's payment prints negative, 25.50 as -25.50.
		assertTrue(text.contains("Card") && text.contains("-25.50"), text);
	}

	/**
	 * Returns the full text of each JRPrintText in elements, descending into each JRPrintFrame;
	 * other elements add nothing.
	 */
	private static Stream<String> texts(List<JRPrintElement> elements) {
		return elements.stream().flatMap(e -> e instanceof JRPrintFrame ? texts(((JRPrintFrame) e).getElements())
				: e instanceof JRPrintText ? Stream.of(((JRPrintText) e).getFullText()) : Stream.empty());
	}
}
