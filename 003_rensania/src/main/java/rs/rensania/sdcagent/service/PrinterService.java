/*
 * Prints invoices and reports on the one receipt printer that the agent configuration selects, and
 * checks that printer's configuration. Each public entry point resolves the printer through
 * getPrinter, which matches the configured "printer.type" value against the simple class names of
 * the injected ReceiptPrinter beans. Configuration errors are logged and turned into error
 * Notification events carrying the exception's message and arguments. The two print methods
 * swallow the error after notifying, while checkPrinterConfiguration notifies only on request and
 * rethrows.
 */
package rs.rensania.sdcagent.service;

import java.util.List;
import java.util.Optional;

import javax.print.PrintService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.opensdc.model.report.Report;
import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.model.InvoiceRequestAgent;
import rs.rensania.sdcagent.printer.PrinterConfigurationException;
import rs.rensania.sdcagent.printer.ReceiptPrinter;

@Service
@ConditionalOnBean(AgentConfig.class)
public class PrinterService {

	private static final Logger LOGGER = LoggerFactory.getLogger(PrintService.class);

	/**
	 * All ReceiptPrinter beans the container injects; the active one is picked on every call, so a
	 * change to "printer.type" takes effect on the next print without rebuilding this service.
	 */
	private final List<ReceiptPrinter> printers;

	private final AgentConfig agentConfig;
	private final ApplicationEventPublisher eventPublisher;

	@Autowired
	public PrinterService(List<ReceiptPrinter> printers, AgentConfig agentConfig,
			ApplicationEventPublisher eventPublisher) {
		this.printers = printers;
		this.agentConfig = agentConfig;
		this.eventPublisher = eventPublisher;
	}

	public List<ReceiptPrinter> getPrinters() {
		return printers;
	}

	public void print(final InvoiceRequestAgent request, final InvoiceResponse response) {

		// The printer's own check runs before printing, so a misconfigured printer reports through
		// the notification below instead of attempting output; only PrinterConfigurationException
		// is caught here.
		try {
			final ReceiptPrinter printer = this.getPrinter();
			printer.checkPrinterConfiguration();
			printer.printReceipt(request, response);
		} catch (PrinterConfigurationException e) {
			LOGGER.warn("Checking printer configuration failed", e);
			this.eventPublisher.publishEvent(
					Notification.error(agentConfig.getMessage("agent.label"), e.getMessage(), this).withArgs(e.getArgs()));
		}

	}

	public void print(Report report) {

		try {
			final ReceiptPrinter printer = this.getPrinter();
			printer.checkPrinterConfiguration();
			printer.printReceipt(report);
		} catch (PrinterConfigurationException e) {
			LOGGER.warn("Checking printer configuration failed", e);
			this.eventPublisher.publishEvent(
					Notification.error(agentConfig.getMessage("agent.label"), e.getMessage(), this).withArgs(e.getArgs()));
		}

	}

	/**
	 * Unlike the print methods, the failure is passed back to the caller; notify decides whether a
	 * Notification event is also published.
	 */
	public void checkPrinterConfiguration(boolean notify) throws PrinterConfigurationException {
		try {
			final ReceiptPrinter printer = this.getPrinter();
			printer.checkPrinterConfiguration();
		} catch (PrinterConfigurationException e) {
			LOGGER.warn("Checking printer configuration failed", e);
			if (notify)
				this.eventPublisher.publishEvent(Notification
						.error(agentConfig.getMessage("agent.label"), e.getMessage(), this).withArgs(e.getArgs()));

			throw e;
		}
	}

	private ReceiptPrinter getPrinter() throws PrinterConfigurationException {
		final String printerType = agentConfig.get("printer.type");
		if (printerType == null) {
			throw new PrinterConfigurationException("agent.error.printer-not-set");
		}

		// Matching uses the bean's simple class name, so a bean of class a.b.AbcPrinter is chosen
		// by printer.type "AbcPrinter"; if two beans share a simple name, findAny may return
		// either.
		final Optional<ReceiptPrinter> printer = printers.stream()
				.filter(p -> p.getClass().getSimpleName().equals(printerType)).findAny();

		if (!printer.isPresent()) {
			throw new PrinterConfigurationException("agent.error.printer-not-found", printerType);
		}

		return printer.get();
	}
}
