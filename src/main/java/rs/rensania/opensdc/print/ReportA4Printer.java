/*
 * Prints a report on A4 paper from a compiled JasperReports template in the config folder. print
 * first fills the template with a ReportDataSource over the report. It passes date, amount
 * formats, the current locale and a resource bundle as parameters. The filled document is named
 * and sent to the chosen print service without dialogs, in the template's orientation. Failures
 * are logged and never thrown to the caller.
 */
package rs.rensania.opensdc.print;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceResourceBundle;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.model.report.Report;
import rs.rensania.opensdc.rest.LanguageInterceptor;
import rs.rensania.opensdc.service.ConfigService;
import rs.rensania.opensdc.service.MessageService;

@Component
public class ReportA4Printer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReportA4Printer.class);
    /**
     * Relative path, resolved against the process working directory when the template is loaded.
     */
    private static final String REPORT_TEMPLATE = "config" + File.separator + "templates" + File.separator + "standard-report.jasper";

    private ConfigService configService;
    private MessageService messages;

    @Autowired
    public ReportA4Printer(MessageService messages, ConfigService configService) {
        this.messages = messages;
        this.configService = configService;
    }

    public void print(Report report, PrintService selectedService, String documentName) {
        // Wraps the Spring message source as a ResourceBundle in the request locale, so template
        // texts are looked up through the application's messages.
        final MessageSourceResourceBundle bundle = new MessageSourceResourceBundle(messages.getMessageSource(), LanguageInterceptor.getLocale());
        Map<String, Object> params = new HashMap<>();
        ReportDataSource ds = new ReportDataSource(report);
        // Format patterns come from configuration so the template formats dates and amounts the
        // same way as other output.
        params.put("DATETIME_FORMAT", configService.getDateTimeFormat());
        params.put("AMOUNT_FORMAT", configService.getAmountFormat());
        params.put("REPORT_LOCALE", LanguageInterceptor.getLocale());
        // REPORT_LOCALE and REPORT_RESOURCE_BUNDLE are JasperReports built-in parameter names,
        // which the engine uses for locale-aware formatting and resource lookups.
        params.put("REPORT_RESOURCE_BUNDLE", bundle);

        try {
            // The fill runs before the service check, so a null service still loads and fills the
            // template before the warning is logged.
            JasperPrint print = JasperFillManager.fillReport(REPORT_TEMPLATE, params, ds);
            print.setName(documentName);

            if (selectedService != null) {
                PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();
                printRequestAttributeSet.add(MediaSizeName.ISO_A4);
                // Orientation follows the template's own setting; anything other than LANDSCAPE is
                // sent as PORTRAIT.
                if (print.getOrientationValue() == OrientationEnum.LANDSCAPE) {
                    printRequestAttributeSet.add(OrientationRequested.LANDSCAPE);
                } else {
                    printRequestAttributeSet.add(OrientationRequested.PORTRAIT);
                }
                JRPrintServiceExporter exporter = new JRPrintServiceExporter();
                SimplePrintServiceExporterConfiguration configuration = new SimplePrintServiceExporterConfiguration();
                configuration.setPrintRequestAttributeSet(printRequestAttributeSet);
                configuration.setPrintService(selectedService);
                // With both dialogs off the export prints unattended, so this can run without a
                // user at the screen.
                configuration.setDisplayPageDialog(false);
                configuration.setDisplayPrintDialog(false);

                exporter.setExporterInput(new SimpleExporterInput(print));
                exporter.setConfiguration(configuration);
                exporter.exportReport();
                LOGGER.debug("Report sent to print service [ {} ]", selectedService);
            } else {
                LOGGER.warn("PrintService not found: " + selectedService);
            }
        } catch (Exception e) {
            // Every exception, from loading, filling or exporting, ends here; the caller gets no
            // return value or exception to tell success from failure.
            LOGGER.error("Failed to print receipt", e);
        }
    }


}
