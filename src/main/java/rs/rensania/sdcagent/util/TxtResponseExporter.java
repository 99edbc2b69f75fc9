/*
 * Writes an invoice response or a report to a text file. Scalar fields become name=value lines and
 * item lists become sections: a marker line, a comma-separated column header, then one
 * comma-separated row per item, with every line ending in CRLF. Both export methods go through the
 * append overloads, which all share the one FileWriter opened by the constructor, so several
 * exports on one instance follow each other in the same file. The caller must close the exporter,
 * for example with try-with-resources, so buffered text reaches the file.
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
     * Set once by the constructor, and every append overload writes through it.
     */
    private FileWriter writer;

    public TxtResponseExporter(File file) throws IOException {
        // FileWriter(File) replaces any existing content of the file rather than appending to it.
        writer = new FileWriter(file);
    }

    public void export(InvoiceResponse r) throws IOException {
        append("tin", r.getTin());
        append("businessName", r.getBusinessName());
        append("locationName", r.getLocationName());
        append("address", r.getAddress());
        append("district", r.getDistrict());
        append("requestedBy", r.getRequestedBy());
        append("signedBy", r.getSignedBy());
        append("invoiceNumber", r.getInvoiceNumber());
        append("invoiceCounterExtension", r.getInvoiceCounterExtension());
        append("invoiceCounter", r.getInvoiceCounter());
        // Counters go through intValue so that the int overload writes them with %d.
        append("totalCounter", r.getTotalCounter().intValue());
        append("transactionTypeCounter", r.getTransactionTypeCounter().intValue());
        // The offset is dropped by toLocalDateTime, so only the local date and time are written,
        // in ISO_LOCAL_DATE_TIME form.
        append("sdcDateTime", r.getSdcDateTime().toLocalDateTime());
        append("totalAmount", r.getTotalAmount());
        append("mrc", r.getMrc());
        append("messages", r.getMessages());
        append("verificationUrl", r.getVerificationUrl());
        append("taxGroupRevision", r.getTaxGroupRevision().intValue());

        // TAX ITEMS
        append("TAX_ITEMS");
        append("label,rate,amount,categoryType,categoryName,categoryOrderId");
        // Each tax item becomes one row whose values follow the header order above, with the
        // category type written through getVal.
        for (InvoiceTaxItem t : r.getTaxItems()) {
            append(
                    t.getLabel(),
                    t.getRate(),
                    t.getAmount(),
                    t.getCategoryType().getVal(),
                    t.getCategoryName(),
                    t.getCategoryOrderId()
            );
        }
    }

    public void export(Report r) throws IOException {
        append("tin", r.tin());
        append("businessName", r.businessName());
        append("locationName", r.locationName());
        append("address", r.address());
        append("district", r.district());
        append("uid", r.uid());
        // The number, startDate and endDate fields are optional: when they are null the line is
        // left out entirely, while the other fields are always written.
        if (r.number() != null) {
            append("number", r.number().intValue());
        }
        append("dateTime", r.dateTime());
        if (r.startDate() != null) {
            append("startDate", r.startDate());
        }
        if (r.endDate() != null) {
            append("endDate", r.endDate());
        }

        // TOTAL
        append("invoiceCount", r.total().invoiceCount());

        // TOTAL PAYMENT
        append("TOTAL_PAYMENT");
        append("paymentType,amount");
        // Payment rows follow the two-column header, one row per payment in list order.
        for (Summary.Payment p : r.total().payments()) {
            append(
                    p.paymentType().getVal(),
                    p.amount()
            );
        }

        // TOTAL TAX ITEMS
        append("TOTAL_TAX_ITEMS");
        append("label,rate,amount,categoryType,categoryName,categoryOrderId");
        for (Summary.TaxItem t : r.total().taxItems()) {
            append(
                    t.label(),
                    t.rate(),
                    t.amount(),
                    t.categoryType().getVal(),
                    t.categoryName(),
                    t.categoryOrderId()
            );
        }

        // TXN TYPE
        if (r.perTransactionType().size() > 0) {
            // Each summary repeats the PER_TRANSACTION_TYPE marker followed by its own PAYMENT and
            // TAX_ITEMS sections, so a reader can split the groups on that marker.
            for (TransactionTypeSummary s : r.perTransactionType()) {
                // TXN TYPE
                append("PER_TRANSACTION_TYPE");
                append("invoiceType", s.invoiceType().getVal());
                append("transactionType", s.transactionType().getVal());
                append("invoiceCount", s.invoiceCount());

                // PAYMENT
                append("PAYMENT");
                append("paymentType,amount");
                for (Summary.Payment p : s.payments()) {
                    append(
                            p.paymentType().getVal(),
                            p.amount()
                    );
                }

                // TAX ITEMS
                append("TAX_ITEMS");
                append("label,rate,amount,categoryType,categoryName,categoryOrderId");
                for (Summary.TaxItem t : s.taxItems()) {
                    append(
                            t.label(),
                            t.rate(),
                            t.amount(),
                            t.categoryType().getVal(),
                            t.categoryName(),
                            t.categoryOrderId()
                    );
                }
            }
        }
    }

    /**
     * With %s, a null value is written as the text null rather than throwing.
     */
    private void append(String name, String value) throws IOException {
        writer.append(String.format("%s=%s\r\n", name, value));
    }

    private void append(String name, int value) throws IOException {
        writer.append(String.format("%s=%d\r\n", name, value));
    }

    private void append(String name, BigDecimal value) throws IOException {
        // BigDecimal.toString keeps the scale, so 2.50 stays 2.50, but a negative scale gives
        // exponent form such as 1E+3.
        writer.append(String.format("%s=%s\r\n", name, value.toString()));
    }

    private void append(String name, LocalDateTime value) throws IOException {
        append(
                name,
                value.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        );
    }

    private void append(String name, LocalDate value) throws IOException {
        append(
                name,
                value.format(DateTimeFormatter.ISO_LOCAL_DATE)
        );
    }

    // Writes the values as one comma-separated line
    private void append(Object... value) throws IOException {
        // Each value is turned to text with toString and the results are joined unquoted, so "A",
        // 20 and 3.33 become A,20,3.33. A null element throws NullPointerException here.
        String val = Arrays.asList(value)
                .stream()
                .map(Object::toString)
                .collect(Collectors.joining(","));
        append(val);
    }

    /**
     * A call with a single String, such as a section marker or header, binds to this overload
     * instead of the varargs one, since Java prefers the non-varargs match.
     */
    private void append(String value) throws IOException {
        writer.append(String.format("%s\r\n", value));
    }

    @Override
    public void close() throws IOException {
        // Closing flushes buffered text to the file. Until then, written lines may not yet be on
        // disk.
        if (writer != null) {
            writer.close();
        }
    }
}
