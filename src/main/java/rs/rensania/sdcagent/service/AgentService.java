/*
 * Sends JSON requests to the SDC service, renders invoice journals from a Velocity template, and
 * turns invoices, free text and reports into print jobs or receipt images. The RestTemplate is
 * built in a @PostConstruct hook, and it hands a few error statuses back as ordinary responses.
 * print and openDrawer check the printing-enabled flag in AgentConfig before reaching
 * PrinterService. Stored invoice requests are looked up by id through AgentPersistence, so
 * receipts and journals can be rebuilt from a request id. The Velocity engine and template are
 * created on the first journal and reused after that. One ReceiptImageGenerator is shared by all
 * calls, and its font size and line spacing are set again on each generateReceipt call.
 */
package rs.rensania.sdcagent.service;

import com.google.zxing.WriterException;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.imageio.ImageIO;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.stereotype.Service;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

import rs.rensania.opensdc.exception.ReportServiceException;
import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.opensdc.model.report.Report;
import rs.rensania.opensdc.rest.LanguageInterceptor;
import rs.rensania.opensdc.service.MessageService;
import rs.rensania.opensdc.service.ReportService;
import rs.rensania.opensdc.service.TrayService;
import rs.rensania.opensdc.util.Formatter;
import rs.rensania.opensdc.util.FormatterFactory;
import rs.rensania.opensdc.util.LocaleParser;
import rs.rensania.opensdc.util.QRCodeGenerator;
import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.AgentParameter;
import rs.rensania.sdcagent.model.InvoiceRequestAgent;
import rs.rensania.sdcagent.model.Journal;
import rs.rensania.sdcagent.printer.InvoicePrintRequest;
import rs.rensania.sdcagent.printer.ReceiptPrinter;
import rs.rensania.sdcagent.receipt.ReceiptImageGenerator;
import rs.rensania.sdcagent.ui.AgentFrame;

/**
 * Spring registers this service only when an AgentConfig bean exists, so every method can rely on
 * agentConfig being non-null.
 */
@Service
@ConditionalOnBean(AgentConfig.class)
public class AgentService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AgentService.class);

    private TrayService trayService;
    private AgentConfig agentConfig;
    private PrinterService printerService;
    private MessageService messageService;
    private ReportService reportService;
    private RestTemplate rest;
    private VelocityEngine velocityEngine;
    /**
     * Loaded once, on the first createJournal call, from the configured template path, then reused
     * on later calls.
     */
    private Template template;
    private ReceiptImageGenerator receiptGenerator;
    private QRCodeGenerator qrCodeGenerator = new QRCodeGenerator(0, 3);
    /**
     * Holds the one open settings window; the tray action disposes it before creating a
     * replacement.
     */
    private AgentFrame agentFrame;
    private AgentPersistence persistence;
    private LocaleParser localeParser;
    private FormatterFactory formatterFactory;

    @Autowired
    public AgentService(TrayService trayService,
                        AgentConfig agentConfig,
                        PrinterService printerService,
                        MessageService messageService,
                        AgentPersistence persistence,
                        ReportService reportService,
                        LocaleParser localeParser,
                        FormatterFactory formatterFactory) {
        this.trayService = trayService;
        this.agentConfig = agentConfig;
        this.printerService = printerService;
        this.messageService = messageService;
        this.persistence = persistence;
        this.reportService = reportService;
        this.localeParser = localeParser;
        this.formatterFactory = formatterFactory;
        // The generator is created here rather than injected; its margins are set once, while font
        // size and spacing are set on each generateReceipt call.
        this.receiptGenerator = new ReceiptImageGenerator();
        this.receiptGenerator.setMargins(5, 5, 5, 5);
    }

    @PostConstruct
    private void addMenuItem() {
        // Each click disposes any earlier frame and builds a new one, so the printer list shown is
        // read from printerService again at that moment.
        trayService.addMenuItem(agentConfig.getMessage("agent.label"), 3, e -> {
            if (agentFrame != null) {
                agentFrame.dispose();
            }
            agentFrame = new AgentFrame(agentConfig, printerService.getPrinters());
            agentFrame.setTitle(agentConfig.getMessage("agent.label"));
            agentFrame.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/img/agent64x64.png")));
            agentFrame.setLocationRelativeTo(null);
            agentFrame.setSize(600, 600);
            agentFrame.setVisible(true);
        });
        LOGGER.debug("Agent MenuItem added");
    }

    @PostConstruct
    private void initRestTemplate() {
        rest = new RestTemplate();
        // Without this handler, 400, 404, 405 and 423 responses would raise exceptions instead of
        // reaching the caller as ResponseEntity objects.
        rest.setErrorHandler(new LocalResponseErrorHandler());
        // Inserted at index 0 so it is chosen ahead of the default String converter, which uses
        // ISO-8859-1; String bodies are then read and written as UTF-8.
        rest.getMessageConverters().add(0, new StringHttpMessageConverter(StandardCharsets.UTF_8));
    }

    /**
     * Builds JSON headers plus an Accept-Language tag taken from the locale that
     * LanguageInterceptor holds, then sends the call through the shared RestTemplate. Caller
     * headers are appended with addAll, so a caller value for an existing header is added beside
     * the default instead of replacing it.
     */
    public <T> ResponseEntity<T> exchange(String baseUri, String endpoint, HttpMethod method,
                                          Object request, Class<T> responseType, HttpHeaders requestHeaders) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");
        headers.add("Accept", "application/json");
        headers.add("Accept-Language", localeParser.localeToTag(LanguageInterceptor.getLocale()));
        if (requestHeaders != null) {
            headers.addAll(requestHeaders);
        }
        HttpEntity<Object> entity = new HttpEntity<>(request, headers);

        // strip any "/api" suffix from the base URI before appending the endpoint
        String url = baseUri.replaceAll("/api/*", "") + endpoint;

        // No URI variables are supplied, so the URL is used as built from the base URI and
        // endpoint.
        final ResponseEntity<T> response = rest.exchange(url, method, entity,
                responseType, Collections.emptyMap());

        return response;
    }

    public <T> ResponseEntity<T> exchange(String endpoint, HttpMethod method, Object request,
                                          Class<T> responseType, HttpHeaders requestHeaders) {
        return exchange(agentConfig.getSdcUrl(), endpoint, method, request, responseType, requestHeaders);
    }

    /**
     * Reads the logo file on every call, so a changed logo path or file takes effect on the next
     * print. Returns null when the file does not exist, when reading fails, or when ImageIO finds
     * no reader for it.
     */
    private BufferedImage loadLogo() {
        File source = new File(agentConfig.get(AgentParameter.PROP_JOURNAL_LOGO_PATH));
        if (!source.exists()) {
            return null;
        }
        try {
            return ImageIO.read(source);
        } catch (IOException e) {
            LOGGER.warn(String.format("Faailed to load logo from file [%s]", source.getPath()), e);
        }
        return null;
    }

    public void print(InvoiceRequestAgent requestDTO, InvoiceResponse response) {
        // Boolean.valueOf is true only for the text "true" in any letter case, so a missing or
        // other value turns printing off.
        if (!Boolean.valueOf(agentConfig.get(ReceiptPrinter.PROP_PRINTING_ENABLED))) {
            return;
        }

        // A null request or a request without journal options still prints; only options that
        // explicitly say not to print stop it.
        if (requestDTO != null && requestDTO.getJournalOptions() != null && !requestDTO.getJournalOptions().isPrint()) {
            return;
        }

        printerService.print(InvoicePrintRequest.builder()
                .withRequest(requestDTO)
                .withResponse(response)
                .withLogo(loadLogo())
                .build());
    }

    public void print(String text) {
        if (!Boolean.valueOf(agentConfig.get(ReceiptPrinter.PROP_PRINTING_ENABLED))) {
            return;
        }

        // Integer.parseInt also throws NumberFormatException for a null string, so a missing or
        // non-numeric row length keeps the default of 40.
        int rowLength = 40;
        try {
            rowLength = Integer.parseInt(agentConfig.get(AgentParameter.PROP_JOURNAL_ROW_LENGTH));
        } catch (NumberFormatException e) {
            //ignored
        }

        // The text is wrapped to the row length before printing, so a 90-character line with 40
        // columns is split across rows.
        final Formatter formatter = formatterFactory.createFormatter(rowLength);
        printerService.print(formatter.wrap(text));
    }

    public void openDrawer() {
        if (!Boolean.valueOf(agentConfig.get(ReceiptPrinter.PROP_PRINTING_ENABLED))) {
            return;
        }
        printerService.openDrawer();
    }

    /**
     * Returns null when no stored request matches requestId or when the QR code cannot be made. A
     * null fontSize or lineSpacing falls back to 20 and 5. The values stay on the shared generator
     * until the next call sets them.
     */
    public BufferedImage generateReceipt(String requestId, InvoiceResponse response,
                                         final Integer fontSize, final Integer lineSpacing) {
        InvoiceRequestAgent request = getRequestById(requestId);
        if (request == null) {
            return null;
        }

        if (fontSize != null) {
            receiptGenerator.setFontSize(fontSize);
        } else {
            receiptGenerator.setFontSize(20);
        }

        if (lineSpacing != null) {
            receiptGenerator.setLineSpacing(lineSpacing);
        } else {
            receiptGenerator.setLineSpacing(5);
        }

        try {
            // Identification is passed as null when the request has no journal options.
            InvoiceRequestAgent.JournalOptions.Identification identification = request.getJournalOptions() != null ? request.getJournalOptions().getIdentification() : null;
            // The QR image encodes the response's verification URL; the journal text, QR image,
            // identification and logo are combined into one image.
            return receiptGenerator.generateReceiptImage(createJournal(request, response), qrCodeGenerator.createImage(response.getVerificationUrl()), identification, loadLogo());
        } catch (WriterException e) {
            LOGGER.warn("Failed to generate QR code", e);
        }

        return null;
    }

    /**
     * Exposes the template variables "m" for messages, "f" for the row-length formatter,
     * "gtinEnabled" and "invoice". Any failure, such as a missing template or a merge error, is
     * logged and turned into a null return.
     */
    public String createJournal(InvoiceRequestAgent request, InvoiceResponse response) {
        int rowLength = 40;
        try {
            rowLength = Integer.parseInt(agentConfig.get(AgentParameter.PROP_JOURNAL_ROW_LENGTH));
        } catch (NumberFormatException e) {
            //ignored
        }

        final Formatter formatter = formatterFactory.createFormatter(rowLength);

        // Created and initialised only once, on the first journal, and reused after that.
        if (velocityEngine == null) {
            velocityEngine = new VelocityEngine();
            velocityEngine.init();
        }

        try {
            if (template == null) {
                template = velocityEngine.getTemplate(agentConfig.get(AgentParameter.PROP_JOURNAL_TEMPLATE_RECEIPT), "UTF-8");
            }

            VelocityContext context = new VelocityContext();
            context.put("m", messageService);
            context.put("f", formatter);
            context.put("gtinEnabled", agentConfig.getBoolean(AgentParameter.PROP_JOURNAL_ITEM_GTIN_ENABLED));
            context.put("invoice", new Journal(request, response));

            StringWriter writer = new StringWriter();
            template.merge(context, writer);
            return writer.getBuffer().toString();
        } catch (Exception e) {
            LOGGER.error("Failed to create journal", e);
            return null;
        }
    }

    /**
     * If the lookup fails, a null request is passed on to the Journal.
     */
    public String createJournal(String requestId, InvoiceResponse response) {
        return createJournal(getRequestById(requestId), response);
    }

    /**
     * Works out the row length the same way as print, asks ReportService for the daily report,
     * sends it to the printer and returns it. The printing-enabled flag is not checked here, and a
     * ReportServiceException propagates before anything is printed.
     */
    public Report createDailyReport(boolean clear) throws ReportServiceException {
        int rowLength = 40;
        try {
            rowLength = Integer.parseInt(agentConfig.get(AgentParameter.PROP_JOURNAL_ROW_LENGTH));
        } catch (NumberFormatException e) {
            //ignored
        }
        Report report = reportService.createDailyReport(clear, rowLength);
        printerService.print(report);
        return report;
    }

    /**
     * Same flow as the daily report, but over the inclusive-or-exclusive range ReportService
     * applies to startDate and endDate.
     */
    public Report createPeriodicReport(final LocalDate startDate, final LocalDate endDate) throws ReportServiceException {
        int rowLength = 40;
        try {
            rowLength = Integer.parseInt(agentConfig.get(AgentParameter.PROP_JOURNAL_ROW_LENGTH));
        } catch (NumberFormatException e) {
            //ignored
        }
        Report report = reportService.createPeriodicReport(startDate, endDate, rowLength);
        printerService.print(report);
        return report;
    }

    /**
     * Persistence failures are logged and swallowed, so the caller is not told whether the request
     * was stored.
     */
    public void saveRequest(InvoiceRequestAgent request, String requestId) {
        try {
            persistence.saveRequest(request, requestId);
        } catch (Exception e) {
            LOGGER.warn(String.format("Couldn't save InvoiceRequest [%s]", requestId), e);
        }
    }

    /**
     * Returns null when loading throws; generateReceipt treats null as an unknown request.
     */
    public InvoiceRequestAgent getRequestById(String requestId) {
        try {
            return persistence.getRequestById(requestId);
        } catch (Exception e) {
            LOGGER.warn(String.format("Couldn't load InvoiceRequest [%s]", requestId), e);
        }
        return null;
    }

    /**
     * Row length and the gtin flag are read again on each call, so updated values take effect on
     * the next print or journal.
     */
    public void configure(Map<String, String> configuration) {
        agentConfig.updateParams(configuration);
    }

    /**
     * Hands these statuses back to the caller as responses instead of raising errors.
     */
    private static class LocalResponseErrorHandler extends DefaultResponseErrorHandler {
        /**
         * Returns false for the four listed statuses so they come back as responses. Any other
         * status uses the default rule, so a 500, for example, still raises an exception from
         * RestTemplate.
         */
        @Override
        protected boolean hasError(HttpStatus statusCode) {
            if (Arrays.asList(
                    HttpStatus.BAD_REQUEST,
                    HttpStatus.LOCKED,
                    HttpStatus.NOT_FOUND,
                    HttpStatus.METHOD_NOT_ALLOWED)
                    .contains(statusCode)) {
                return false;
            }
            return super.hasError(statusCode);
        }
    }

}
