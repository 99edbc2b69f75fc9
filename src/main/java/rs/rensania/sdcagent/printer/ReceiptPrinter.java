/*
 * Contract that each receipt printer implementation fulfils. It covers printing an invoice, a raw
 * string or a report, opening the cash drawer, checking the configuration and supplying a Swing
 * configuration panel.
 */
package rs.rensania.sdcagent.printer;

import javax.swing.JPanel;

import rs.rensania.sdcagent.AgentParameter;

public interface ReceiptPrinter {

    /**
     * Printing is off unless this parameter is set to true.
     */
    AgentParameter PROP_PRINTING_ENABLED = new AgentParameter("printer.printing-enabled", "false");

    /**
     * Has no default, so the printer type must come from configuration.
     */
    AgentParameter PROP_PRINTER_TYPE = new AgentParameter("printer.type", null);

    void printReceipt(InvoicePrintRequest printRequest);

    void printReceipt(String receipt);

    void printReceipt(ReportPrintRequest printRequest);

    void openDrawer();

    void checkPrinterConfiguration() throws PrinterConfigurationException;

    JPanel getConfigurationPanel();
}
