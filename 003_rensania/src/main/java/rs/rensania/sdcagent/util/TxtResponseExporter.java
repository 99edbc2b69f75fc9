/*
 * Writes invoice responses and fiscal reports to a text file as CRLF-terminated lines: scalar
 * fields become "name=value" lines, and each list becomes an upper-case section marker followed by
 * a comma-separated header line and one comma-joined row per item. Both export methods funnel into
 * the private append overloads, which format by value type and write to a single FileWriter that
 * is shared for the object's lifetime. Several export calls may go to the same file in sequence,
 * and the caller must close the exporter so buffered text reaches disk.
 */
package rs.rensania.sdcagent.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.stream.Collectors;

import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.opensdc.model.invoice.InvoiceTaxItem;
import rs.rensania.opensdc.model.report.Report;
import rs.rensania.opensdc.model.report.Summary;
import rs.rensania.opensdc.model.report.TransactionTypeSummary;

public class TxtResponseExporter implements Closeable {

	/**
	 * Opened in the constructor and released only by close(); every append writes through it.
	 */
	private FileWriter writer;

	/**
	 * FileWriter replaces any existing file content and encodes with the platform default charset.
	 */
	public TxtResponseExporter(File file) throws IOException {
		this.writer = new FileWriter(file);
	}

	/**
	 * Field lines are written in a fixed order, followed by the TAX_ITEMS marker, the CSV header
	 * and one row per tax item in list order.
	 */
	public void export(InvoiceResponse r) throws IOException {
		this.append("tin", r.getTin());
		this.append("businessName", r.getBusinessName());
		this.append("locationName", r.getLocationName());
		this.append("address", r.getAddress());
		this.append("district", r.getDistrict());
		this.append("requestedBy", r.getRequestedBy());
		this.append("signedBy", r.getSignedBy());
		this.append("invoiceNumber", r.getInvoiceNumber());
		this.append("invoiceCounterExtension", r.getInvoiceCounterExtension());
		this.append("invoiceCounter", r.getInvoiceCounter());
		// intValue() lets these counters go through the "%d" overload; the exact digits are
		// written with no grouping.
		this.append("totalCounter", r.getTotalCounter().intValue());
		this.append("transactionTypeCounter", r.getTransactionTypeCounter().intValue());
		this.append("sdcDateTime", r.getSdcDateTime());
		this.append("totalAmount", r.getTotalAmount());
		this.append("mrc", r.getMrc());
		this.append("messages", r.getMessages());
		this.append("verificationUrl", r.getVerificationUrl());
		this.append("taxGroupRevision", r.getTaxGroupRevision().intValue());
		this.append("TAX_ITEMS");
		this.append("label,rate,amount,categoryType,categoryName,categoryOrderId");
		for (InvoiceTaxItem t : r.getTaxItems()) {
			this.append(t.getLabel(), t.getRate(), t.getAmount(), t.getCategoryType().getVal(), t.getCategoryName(),
					t.getCategoryOrderId());
		}
	}

	/**
	 * The number, startDate and endDate lines are written only when present, so a reader must
	 * match report lines by name rather than by position.
	 */
	public void export(Report r) throws IOException {
		this.append("tin", r.tin());
		this.append("businessName", r.businessName());
		this.append("locationName", r.locationName());
		this.append("address", r.address());
		this.append("district", r.district());
		this.append("uid", r.uid());
		if (r.number() != null) {
			this.append("number", r.number().intValue());
		}
		this.append("dateTime", r.dateTime());
		if (r.startDate() != null) {
			this.append("startDate", r.startDate());
		}
		if (r.endDate() != null) {
			this.append("endDate", r.endDate());
		}
		this.append("invoiceCount", r.total().invoiceCount());
		this.append("TOTAL_PAYMENT");
		this.append("paymentType,amount");
		for (Summary.Payment p : r.total().payments()) {
			this.append(p.paymentType().getVal(), p.amount());
		}
		this.append("TOTAL_TAX_ITEMS");
		this.append("label,rate,amount,categoryType,categoryName,categoryOrderId");
		for (Summary.TaxItem t : r.total().taxItems()) {
			this.append(t.label(), t.rate(), t.amount(), t.categoryType().getVal(), t.categoryName(),
					t.categoryOrderId());
		}
		// Each per-type summary repeats the PER_TRANSACTION_TYPE marker and its own PAYMENT and
		// TAX_ITEMS headers, so n summaries produce n complete blocks.
		if (r.perTransactionType().size() > 0) {
			for (TransactionTypeSummary s : r.perTransactionType()) {
				this.append("PER_TRANSACTION_TYPE");
				this.append("invoiceType", s.invoiceType().getVal());
				this.append("transactionType", s.transactionType().getVal());
				this.append("invoiceCount", s.invoiceCount());
				this.append("PAYMENT");
				this.append("paymentType,amount");
				for (Summary.Payment p : s.payments()) {
					this.append(p.paymentType().getVal(), p.amount());
				}
				this.append("TAX_ITEMS");
				this.append("label,rate,amount,categoryType,categoryName,categoryOrderId");
				for (Summary.TaxItem t : s.taxItems()) {
					this.append(t.label(), t.rate(), t.amount(), t.categoryType().getVal(), t.categoryName(),
							t.categoryOrderId());
				}
			}
		}
	}

	/**
	 * For example, ("tin", "123") writes "tin=123\r\n"; a null value is printed by String.format
	 * as the text "null".
	 */
	private void append(String name, String value) throws IOException {
		this.writer.append(String.format("%s=%s\r\n", name, value));
	}

	private void append(String name, int value) throws IOException {
		this.writer.append(String.format("%s=%d\r\n", name, value));
	}

	private void append(String name, BigDecimal value) throws IOException {
		this.writer.append(String.format("%s=%s\r\n", name, value.toString()));
	}

	/**
	 * ISO_LOCAL_DATE_TIME puts a 'T' between date and time and adds a fraction of a second only
	 * when it is non-zero.
	 */
	private void append(String name, LocalDateTime value) throws IOException {
		this.append(name, value.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
	}

	private void append(String name, LocalDate value) throws IOException {
		this.append(name, value.format(DateTimeFormatter.ISO_LOCAL_DATE));
	}

	/**
	 * Joins each value's toString() with commas and no quoting, which is how the six-value tax
	 * rows become a single CSV line.
	 */
	private void append(Object... value) throws IOException {
		String val = Arrays.asList(value).stream().map(Object::toString).collect(Collectors.joining(","));
		this.append(val);
	}

	/**
	 * Single-String calls such as section markers and header lines resolve here rather than to the
	 * varargs overload, because an exact String parameter is preferred.
	 */
	private void append(String value) throws IOException {
		this.writer.append(String.format("%s\r\n", value));
	}

	@Override
	public void close() throws IOException {
		if (this.writer != null) {
			this.writer.close();
		}
	}

}
