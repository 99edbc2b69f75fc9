/*
 * Routes invoice, report, plain-text and cash-drawer requests to a printer and turns printer
 * failures into error notifications. An invoice whose journal options name an A4 printer goes to
 * the A4 printer under that name; everything else goes to the receipt printer selected by the
 * configured printer type. Every operation checks the printer configuration before printing.
 * Failures are logged and published as events rather than thrown, except in
 * checkPrinterConfiguration, which rethrows.
 */
package rs.rensania.sdcagent.service;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.model.report.Report;
import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.model.InvoiceRequestAgent;
import rs.rensania.sdcagent.printer.InvoicePrintRequest;
import rs.rensania.sdcagent.printer.PrinterConfigurationException;
import rs.rensania.sdcagent.printer.ReceiptPrinter;
import rs.rensania.sdcagent.printer.ReportPrintRequest;
import rs.rensania.sdcagent.printer.impl.EscPosPrinter;
import rs.rensania.sdcagent.printer.impl.StandardA4Printer;

@Service
@ConditionalOnBean(AgentConfig.class)
public class PrinterService {

  private static final Logger LOGGER = LoggerFactory.getLogger(PrinterService.class);

  /**
   * Injected receipt printer beans; getPrinter chooses among them by simple class name.
   */
  private final List<ReceiptPrinter> printers;
  private final AgentConfig agentConfig;
  private final ApplicationEventPublisher eventPublisher;
  private final StandardA4Printer a4Printer;

  @Autowired
  public PrinterService(
      List<ReceiptPrinter> printers,
      AgentConfig agentConfig,
      ApplicationEventPublisher eventPublisher,
      final StandardA4Printer a4Printer) {
    this.printers = printers;
    this.agentConfig = agentConfig;
    this.eventPublisher = eventPublisher;
    this.a4Printer = a4Printer;
  }

  public List<ReceiptPrinter> getPrinters() {
    return printers;
  }

  public void print(final InvoicePrintRequest invoice) {
    try {
      // A non-empty A4 printer name in the journal options takes precedence over the configured
      // receipt printer for this invoice.
      final String a4PrinterName = getA4PrinterName(invoice.getInvoiceRequest());

      if (a4PrinterName != null) {
        // The named A4 printer's existence is checked before the receipt is sent to it.
        a4Printer.checkPrinterExists(a4PrinterName);
        a4Printer.printReceipt(invoice, a4PrinterName);

      } else {
        final ReceiptPrinter printer = getPrinter();
        printer.checkPrinterConfiguration();
        printer.printReceipt(invoice);
      }

    } catch (PrinterConfigurationException e) {
      LOGGER.warn("Checking printer configuration failed", e);
      // The exception message and its arguments go into the notification, so the user sees the
      // specific configuration problem.
      eventPublisher.publishEvent(
          Notification.error(agentConfig.getMessage("agent.label"), e.getMessage(), this)
              .withArgs(e.getArgs()));

    } catch (Throwable e) {
      // Unlike the other print methods, invoice printing also catches every other Throwable and
      // reports it with the generic printing-failed message, so the caller never receives an
      // exception.
      LOGGER.warn("Failed to print invoice", e);
      eventPublisher.publishEvent(
          Notification.error(
              agentConfig.getMessage("agent.label"),
              agentConfig.getMessage("agent.error.printing-failed"),
              this));
    }
  }

  private String getA4PrinterName(final InvoiceRequestAgent request) {
    if (request.getJournalOptions() == null || StringUtils.isEmpty(request.getJournalOptions().getA4Printer())) {
      return null;
    }

    return request.getJournalOptions().getA4Printer();
  }

  /**
   * Report printing catches only configuration failures, so any other exception from the printer
   * reaches the caller; text printing and drawer opening below follow the same pattern.
   */
  public void print(final Report report) {
    try {
      final ReceiptPrinter printer = getPrinter();
      printer.checkPrinterConfiguration();
      printer.printReceipt(ReportPrintRequest.builder().withReport(report).build());
    } catch (PrinterConfigurationException e) {
      LOGGER.warn("Checking printer configuration failed", e);
      eventPublisher.publishEvent(
          Notification.error(agentConfig.getMessage("agent.label"), e.getMessage(), this)
              .withArgs(e.getArgs()));
    }
  }

  public void print(final String text) {
    try {
      final ReceiptPrinter printer = getPrinter();
      printer.checkPrinterConfiguration();
      printer.printReceipt(text);
    } catch (PrinterConfigurationException e) {
      LOGGER.warn("Checking printer configuration failed", e);
      eventPublisher.publishEvent(
          Notification.error(agentConfig.getMessage("agent.label"), e.getMessage(), this)
              .withArgs(e.getArgs()));
    }
  }

  public void openDrawer() {
    try {
      ReceiptPrinter printer = getPrinter();
      printer.checkPrinterConfiguration();
      printer.openDrawer();
    } catch (PrinterConfigurationException e) {
      LOGGER.warn("Checking printer configuration failed", e);
      eventPublisher.publishEvent(
          Notification.error(agentConfig.getMessage("agent.label"), e.getMessage(), this)
              .withArgs(e.getArgs()));
    }
  }

  /**
   * Serves callers that need the outcome: notify decides whether the failure is also published,
   * and the exception is rethrown in either case.
   */
  public void checkPrinterConfiguration(boolean notify) throws PrinterConfigurationException {
    try {
      ReceiptPrinter printer = getPrinter();
      printer.checkPrinterConfiguration();
    } catch (PrinterConfigurationException e) {
      LOGGER.warn("Checking printer configuration failed", e);
      if (notify) {
        eventPublisher.publishEvent(
            Notification.error(agentConfig.getMessage("agent.label"), e.getMessage(), this)
                .withArgs(e.getArgs()));
      }
      throw e;
    }
  }

  private ReceiptPrinter getPrinter() throws PrinterConfigurationException {
    // The configured type must equal the simple class name of an injected printer; an unset type
    // and an unmatched name raise different message keys, and only the second carries the type as
    // an argument.
    String printerType = agentConfig.get(EscPosPrinter.PROP_PRINTER_TYPE);
    if (printerType == null) {
      throw new PrinterConfigurationException("agent.error.printer-not-set");
    }

    Optional<ReceiptPrinter> printer =
        printers.stream().filter(p -> p.getClass().getSimpleName().equals(printerType)).findAny();
    if (!printer.isPresent()) {
      throw new PrinterConfigurationException("agent.error.printer-not-found", printerType);
    }
    return printer.get();
  }
}
