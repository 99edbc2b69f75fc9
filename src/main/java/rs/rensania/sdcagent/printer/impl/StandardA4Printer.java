/*
 * Renders invoices and reports with compiled JasperReports templates and sends them to a named
 * system print service on A4 paper. Each print entry point gets the printer name from AgentConfig
 * or as an argument. It then builds a parameter map of data sources, date and number formats,
 * locale and a message bundle, and hands it to print, which fills and exports the report on a new
 * thread. Callers therefore return before printing ends and do not receive fill or export failures
 * as exceptions; these appear only as error Notification events and log lines.
 * checkPrinterConfiguration uses the same name lookup so an unset or missing printer can be
 * reported before any job.
 */
package rs.rensania.sdcagent.printer.impl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.JPanel;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.support.MessageSourceResourceBundle;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.print.ReportDataSource;
import rs.rensania.opensdc.rest.LanguageInterceptor;
import rs.rensania.opensdc.service.ConfigService;
import rs.rensania.opensdc.service.MessageService;
import rs.rensania.opensdc.util.QRCodeGenerator;
import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.AgentParameter;
import rs.rensania.sdcagent.model.Journal;
import rs.rensania.sdcagent.printer.InvoicePrintRequest;
import rs.rensania.sdcagent.printer.PrinterConfigurationException;
import rs.rensania.sdcagent.printer.ReceiptPrinter;
import rs.rensania.sdcagent.printer.ReportPrintRequest;
import rs.rensania.sdcagent.printer.impl.ui.StandardA4PrinterConfigPanel;
import rs.rensania.sdcagent.util.BeanCollectionDataSource;
import rs.rensania.sdcagent.util.PrinterUtil;

/**
 * Prints Invoice on A4 size paper.
 *
 */
@Component
@ConditionalOnBean(AgentConfig.class)
public class StandardA4Printer implements ReceiptPrinter {

	private final static Logger LOGGER = LoggerFactory.getLogger(StandardA4Printer.class);

	/**
	 * If there are multiple printer drivers installed and configured on the machine
	 * then specify desired printer name here.
	 */
	public static final AgentParameter PROP_PRINTER_NAME = new AgentParameter("printer.name", null);

	/**
	 * Relative path, so the compiled report is resolved under config/templates in the process
	 * working directory; File.separator keeps it valid on both Windows and Unix-like systems.
	 */
	private static final String REPORT_TEMPLATE = "config" + File.separator + "templates" + File.separator
			+ "standard-report.jasper";
	private static final QRCodeGenerator QR_CODE_GENERATOR = new QRCodeGenerator(0, 3);

	private AgentConfig agentConfig;
	private MessageService messages;
	private ConfigService configService;
	private ApplicationEventPublisher eventPublisher;

	@Autowired
	public StandardA4Printer(AgentConfig agentConfig, MessageService messages, ConfigService configService,
			ApplicationEventPublisher eventPublisher) {
		this.agentConfig = agentConfig;
		this.messages = messages;
		this.configService = configService;
		this.eventPublisher = eventPublisher;
	}

	/**
	 * Each call starts one thread named "A4 Printer", so several jobs may run at once; template is
	 * the path of a compiled .jasper file and documentName becomes the JasperPrint name.
	 */
	private void print(String template, JRDataSource ds, Map<String, Object> params, String documentName,
			String selectedPrinter) {
		Runnable runnable = () -> {
			try {
				JasperPrint print = JasperFillManager.fillReport(template, params, ds);
				print.setName(documentName);

				PrintService selectedService = PrinterUtil.getPrintServiceByName(selectedPrinter);
				// When no service matches, nothing is printed and the job is dropped; the user
				// gets a printer-not-found notification carrying the requested name.
				if (selectedService != null) {
					PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();
					printRequestAttributeSet.add(MediaSizeName.ISO_A4);
					// Orientation follows the template's own setting: a landscape report requests
					// landscape, anything else portrait.
					if (print.getOrientationValue() == OrientationEnum.LANDSCAPE) {
						printRequestAttributeSet.add(OrientationRequested.LANDSCAPE);
					} else {
						printRequestAttributeSet.add(OrientationRequested.PORTRAIT);
					}
					JRPrintServiceExporter exporter = new JRPrintServiceExporter();
					SimplePrintServiceExporterConfiguration configuration = new SimplePrintServiceExporterConfiguration();
					configuration.setPrintRequestAttributeSet(printRequestAttributeSet);
					configuration.setPrintService(selectedService);
					// With both dialogs off, the job goes straight to selectedService with the
					// attributes above and needs no user interaction.
					configuration.setDisplayPageDialog(false);
					configuration.setDisplayPrintDialog(false);

					exporter.setExporterInput(new SimpleExporterInput(print));
					exporter.setConfiguration(configuration);
					exporter.exportReport();
					LOGGER.debug("Receipt sent to print service [ {} ]", selectedService);
				} else {
					eventPublisher.publishEvent(Notification
							.error(agentConfig.getMessage("agent.label"), "agent.error.printer-not-found", this)
							.withArgs(selectedPrinter));
					LOGGER.warn("PrintService not found: " + selectedPrinter);
				}
			} catch (Exception e) {
				eventPublisher.publishEvent(Notification.error(agentConfig.getMessage("agent.label"),
						"agent.error.printing-failed", this));
				LOGGER.error("Failed to print receipt", e);
			}
		};

		Thread t = new Thread(runnable, "A4 Printer");
		// Catches throwables the catch block does not, such as Errors or an exception raised while
		// publishing the failure notification; these are only logged.
		t.setUncaughtExceptionHandler((th, e) -> {
			LOGGER.error("Failed to print receipt", e);
		});
		t.start();
	}

	@Override
	public void printReceipt(InvoicePrintRequest request) {
		// The name is read at call time, so a changed setting applies to the next receipt.
		String selectedPrinter = agentConfig.get(PROP_PRINTER_NAME);
		LOGGER.debug("Selected printer: " + selectedPrinter);
		printReceipt(request, selectedPrinter);
	}

	/**
	 * Overload taking an explicit printer name instead of the configured one; all data is gathered
	 * here on the calling thread, and only filling and export move to the background thread.
	 */
	public void printReceipt(InvoicePrintRequest invoice, String selectedPrinter) {
		LOGGER.debug("Printing receipt [ {} ]", invoice.getInvoiceResponse().getInvoiceNumber());
		MessageSourceResourceBundle bundle = new MessageSourceResourceBundle(messages.getMessageSource(),
				LanguageInterceptor.getLocale());

		BufferedImage qrCode = null;
		try {
			// Prefers the QR image sent in the response as Base64-encoded image bytes; a code is
			// generated locally from the verification URL only when that value is absent.
			if (invoice.getInvoiceResponse().getVerificationQRCode() != null
					&& invoice.getInvoiceResponse().getVerificationQRCode().getValue() != null) {
				qrCode = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder()
						.decode(invoice.getInvoiceResponse().getVerificationQRCode().getValue())));
			} else {
				qrCode = QR_CODE_GENERATOR.createImage(invoice.getInvoiceResponse().getVerificationUrl());
			}
		} catch (Exception e1) {
			LOGGER.error("Couldn't read or generate QR code from InvoiceResponse", e1);
		}

		Map<String, Object> params = new HashMap<>();
		Journal journal = new Journal(invoice.getInvoiceRequest(), invoice.getInvoiceResponse());
		// The main data source holds exactly one row, the journal, so the main report's detail
		// band runs once.
		JRDataSource ds = new BeanCollectionDataSource(Arrays.asList(journal));
		// INVOICE gets its own data source over the same journal rather than reusing ds, because a
		// JRDataSource is consumed as it is read and ds feeds the main report.
		params.put("INVOICE", new BeanCollectionDataSource(Arrays.asList(journal)));
		params.put("ITEMS", new BeanCollectionDataSource(journal.items()));
		params.put("PAYMENTS", new BeanCollectionDataSource(journal.payments()));
		params.put("TAXES", new BeanCollectionDataSource(journal.taxItems()));
		params.put("QR_CODE", qrCode);

		params.put("DATETIME_FORMAT", configService.getDateTimeFormat());
		params.put("QTY_FORMAT", configService.getQtyFormat());
		params.put("PRICE_FORMAT", configService.getPriceFormat());
		params.put("AMOUNT_FORMAT", configService.getAmountFormat());

		// REPORT_LOCALE and REPORT_RESOURCE_BUNDLE are JasperReports built-in parameter names, so
		// the template's locale-aware formatting and $R{...} keys use this locale and the
		// application's message source.
		params.put("REPORT_LOCALE", LanguageInterceptor.getLocale());
		params.put("REPORT_RESOURCE_BUNDLE", bundle);

		// Unlike reports, the A4 invoice template path is configurable; the invoice number becomes
		// the document name.
		print(agentConfig.get(AgentParameter.PROP_JOURNAL_TEMPLATE_A4), ds, params,
				invoice.getInvoiceResponse().getInvoiceNumber(), selectedPrinter);
	}

	@Override
	public void printReceipt(String journal) {
	}

	@Override
	public void printReceipt(ReportPrintRequest req) {
		// Unlike invoices, only date/time and amount formats are supplied, and ReportDataSource
		// over the report is the main data source; the report title serves as the document name.
		LOGGER.debug("Printing report [ {} ]", req.getReport().title());
		String selectedPrinter = agentConfig.get(PROP_PRINTER_NAME);
		LOGGER.debug("Selected printer: " + selectedPrinter);
		MessageSourceResourceBundle bundle = new MessageSourceResourceBundle(messages.getMessageSource(),
				LanguageInterceptor.getLocale());
		Map<String, Object> params = new HashMap<>();
		ReportDataSource ds = new ReportDataSource(req.getReport());

		params.put("DATETIME_FORMAT", configService.getDateTimeFormat());
		params.put("AMOUNT_FORMAT", configService.getAmountFormat());

		params.put("REPORT_LOCALE", LanguageInterceptor.getLocale());
		params.put("REPORT_RESOURCE_BUNDLE", bundle);

		print(REPORT_TEMPLATE, ds, params, req.getReport().title(), selectedPrinter);
	}

	@Override
	public void openDrawer() {
	}

	@Override
	public void checkPrinterConfiguration() throws PrinterConfigurationException {
		String printerName = agentConfig.get(PROP_PRINTER_NAME);
		checkPrinterExists(printerName);
	}

	/**
	 * A null name throws printer-not-set before any lookup; otherwise printer-not-found, with the
	 * name as argument, is thrown when no print service matches. The method returns normally only
	 * when a service is found.
	 */
	public void checkPrinterExists(String printerName) throws PrinterConfigurationException {
		if (printerName == null) {
			throw new PrinterConfigurationException("agent.error.printer-not-set");
		}
		if (PrinterUtil.getPrintServiceByName(printerName) == null) {
			throw new PrinterConfigurationException("agent.error.printer-not-found", printerName);
		}
	}

	@Override
	public JPanel getConfigurationPanel() {
		// A new panel is built on each call, bound to the shared AgentConfig.
		return new StandardA4PrinterConfigPanel(agentConfig);
	}

	@Override
	public String toString() {
		return "Standard A4 Printer";
	}
}
