/*
 * Declares what a receipt printer must offer: three print entry points (an invoice with its
 * request, raw journal text, a report), a configuration check that reports problems by throwing,
 * and a Swing configuration panel.
 */
package rs.rensania.sdcagent.printer;

import javax.swing.JPanel;

import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.opensdc.model.report.Report;
import rs.rensania.sdcagent.model.InvoiceRequestAgent;

public interface ReceiptPrinter {
    String PROP_PRINTING_ENABLED = "printer.printing-enabled";
    String PROP_PRINTER_TYPE = "printer.type";

    void printReceipt(InvoiceRequestAgent requestAgent, InvoiceResponse invoice);

    void printReceipt(String journal);

    void printReceipt(Report report);

    void checkPrinterConfiguration() throws PrinterConfigurationException;

    JPanel getConfigurationPanel();
}
