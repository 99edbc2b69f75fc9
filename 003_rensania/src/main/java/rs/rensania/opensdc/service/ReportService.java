/*
 * Produces fiscal reports from invoices stored by this service and from closed reports kept in an
 * embedded H2 database, and opens them in a window reached from a tray menu item. saveInvoice
 * writes each invoice request/response pair as its own file in the report directory.
 * createDailyReport reads those files back and groups them into four invoice-type/transaction-type
 * summaries; when clearing, it inserts the report as JSON into the REPORT table under the next
 * number and deletes the .json files. createPeriodicReport reads the stored reports in a date
 * range and merges their summaries. The database connection is opened only while the feature is
 * activated, either on a Configured event or right after activation from the menu, and both report
 * paths render a text journal through a Velocity template that is built on first use.
 */
package rs.rensania.opensdc.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.swing.JOptionPane;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

import rs.rensania.opensdc.event.ConfigurationEvent;
import rs.rensania.opensdc.exception.CardServiceException;
import rs.rensania.opensdc.exception.ConfigurationServiceException;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.exception.ReportServiceException;
import rs.rensania.opensdc.exception.SDCException;
import rs.rensania.opensdc.model.configuration.TaxGroup;
import rs.rensania.opensdc.model.invoice.InvoiceRequestDTO;
import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.opensdc.model.invoice.InvoiceTransactionType;
import rs.rensania.opensdc.model.invoice.InvoiceType;
import rs.rensania.opensdc.model.report.InvoiceComplete;
import rs.rensania.opensdc.model.report.Report;
import rs.rensania.opensdc.model.report.TransactionTypeSummary;
import rs.rensania.opensdc.model.security.Subject;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.ui.ReportFrame;
import rs.rensania.opensdc.util.Formatter;
import rs.rensania.opensdc.util.ReportA4Printer;

@Service
public class ReportService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReportService.class);
    /**
     * Relative path built with the platform separator; createJournal passes it unchanged to the
     * Velocity engine the first time a journal is rendered.
     */
    private static final String TEMPLATE_PATH = "config" + File.separator + "templates" + File.separator + "standard-report.vm";
    /**
     * The %s is filled in createConnection with the absolute report directory path, so the H2
     * database files sit in a db subfolder of that directory.
     */
    private static final String CONNECTION_STRING = "jdbc:h2:%s/db/r1";
    /**
     * The existence of this file alone marks the report feature as activated; the same file also
     * holds the properties that loadProperties and saveProperties read and write.
     */
    private static final File CONFIG_FILE = new File("config" + File.separator + "report.properties");
    /**
     * Static, so one object is shared by every instance; loadProperties fills it each time the
     * menu item is clicked.
     */
    private static final Properties PROPERTIES = new Properties();

    private PersistenceService persistence;
    private ClockService clock;
    private MessageService messageService;
    private ConfigService configService;
    private CardService cardService;
    /**
     * Built once from the config values current at the first journal and never rebuilt afterwards.
     */
    private Formatter formatter;
    private VelocityEngine velocityEngine;
    /**
     * Loaded once through velocityEngine and reused by every later createJournal call.
     */
    private Template template;
    /**
     * Null until initDB runs and again after a non-Configured configuration event; saveReport and
     * retrieveReports use it directly, so initDB must have succeeded before either is called.
     */
    private Connection _connection;
    private ObjectMapper objectMapper;
    private TrayService trayService;
    private MessageSource messages;
    private ReportA4Printer reportPrinter;
    /**
     * The one report window shown at a time; each click on the menu item replaces it.
     */
    private ReportFrame reportFrame;

    @Autowired
    public ReportService(PersistenceService persistence,
                         ClockService clock,
                         ConfigService configService,
                         CardService cardService,
                         TrayService trayService,
                         MessageService messageService,
                         ObjectMapper objectMapper,
                         MessageSource messages,
                         ReportA4Printer reportPrinter) {
        this.persistence = persistence;
        this.clock = clock;
        this.configService = configService;
        this.cardService = cardService;
        this.trayService = trayService;
        this.messageService = messageService;
        this.objectMapper = objectMapper;
        this.messages = messages;
        this.reportPrinter = reportPrinter;
    }

    public boolean isActivated() {
        return CONFIG_FILE.exists();
    }

    /**
     * Creating the empty file is the whole activation; createNewFile returns false without error
     * when the file already exists.
     */
    private void activate() throws IOException {
        CONFIG_FILE.createNewFile();
    }

    /**
     * Runs once after dependency injection and registers the report item at position 1 of the tray
     * menu; all the work happens in the click handler.
     */
    @PostConstruct
    private void addMenuItem() {
        trayService.addMenuItem(messages.getMessage("report", null, null),
                                1,
                                e -> {
                                    // On first use the user must accept two yes/no dialogs; any
                                    // answer other than yes at either step ends the click without
                                    // activating.
                                    if (!isActivated()) {
                                        int opt = JOptionPane.showConfirmDialog(null,
                                                                           getMessage("report.message.not-activated"),
                                                                           getMessage("report"),
                                                                           JOptionPane.YES_NO_OPTION);

                                        if (opt != JOptionPane.OK_OPTION) return;

                                        opt = JOptionPane.showConfirmDialog(null,
                                                                           getMessage("report.message.activate"),
                                                                           getMessage("report"),
                                                                           JOptionPane.YES_NO_OPTION);

                                        if (opt != JOptionPane.OK_OPTION) return;

                                        // initDB follows activate so the database opens at once
                                        // instead of waiting for the next Configured event; initDB
                                        // logs its own failures, so only file-creation errors
                                        // reach this dialog.
                                        try {
                                            activate();
                                            initDB();
                                        } catch (IOException ex) {
                                            LOGGER.error("Failed to create configuration file " + CONFIG_FILE.getPath(), ex);
                                            JOptionPane.showMessageDialog(null,
                                                                          "Failed to create config fcile",
                                                                          "Error",
                                                                          JOptionPane.ERROR_MESSAGE);
                                            return;
                                        }
                                    }

                                    // Properties are reloaded from CONFIG_FILE on every click, so
                                    // values saved earlier through saveProperties are picked up.
                                    loadProperties();

                                    // The previous window is disposed first, which keeps a single
                                    // report window on screen.
                                    if (reportFrame != null) reportFrame.dispose();

                                    reportFrame = new ReportFrame(this, messages, reportPrinter);
                                    reportFrame.setIconImage(TrayService.ICON_32);
                                    reportFrame.setTitle(messages.getMessage("report", null, null));
                                    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                                    // Width is fixed at 430 pixels and height is the screen height
                                    // minus 60, so a 1080-pixel-high screen gives a 1020-pixel
                                    // window.
                                    reportFrame.setSize(430, (int) (screenSize.getHeight() - 60.0));
                                    reportFrame.setLocationRelativeTo(null);
                                    reportFrame.setVisible(true);
                                    reportFrame.refresh();
                                });
        LOGGER.debug("Report MenuItem added");
    }

    /**
     * Resolves a message code with no arguments; the dialogs above use it for their text and
     * titles.
     */
    public String getMessage(String code) {
        return messages.getMessage(code, null, null);
    }

    /**
     * Each invoice is stored under a fresh random UUID name, so two invoices never share a file;
     * persistence failures are logged and swallowed, so the caller's invoice flow continues.
     */
    public void saveInvoice(InvoiceRequestDTO request, InvoiceResponse response) {
        try {
            persistence.persist(Location.of(Directory.REPORT, UUID.randomUUID().toString()), new InvoiceComplete(request, response));
            LOGGER.debug("Invoce saved in report storage [{}]", response.getInvoiceNumber());
        } catch (PersistenceException e) {
            LOGGER.error("Failed to save complete invoice", e);
        }
    }

    /**
     * The returned report always lists four summaries in the fixed order normal sale, normal
     * refund, advance sale, advance refund; a slot is null when no invoice matches it.
     * Configuration and card failures are rethrown as ReportServiceException with their code.
     */
    private Report createReport(List<InvoiceComplete> invoices, String title) throws ReportServiceException {
        try {
            // Null when no tax group has started yet; see getActiveTaxGroup.
            TaxGroup taxGroup = getActiveTaxGroup();
            Subject subject = cardService.getCertificateInfo().getSubject();
            TransactionTypeSummary normalSale = getSummary(invoices, InvoiceType.Normal, InvoiceTransactionType.Sale, taxGroup);
            TransactionTypeSummary normalRefund = getSummary(invoices, InvoiceType.Normal, InvoiceTransactionType.Refund, taxGroup);
            TransactionTypeSummary advanceSale = getSummary(invoices, InvoiceType.Advance, InvoiceTransactionType.Sale, taxGroup);
            TransactionTypeSummary advanceRefund = getSummary(invoices, InvoiceType.Advance, InvoiceTransactionType.Refund, taxGroup);

            return Report.builder()
                         .withDateTime(clock.getCurrentTime().toLocalDateTime())
                         .withUid(cardService.getCertificateInfo().getSubject().getSerialNumber())
                         .withPerTransactionType(Arrays.asList(normalSale, normalRefund, advanceSale, advanceRefund))
                         .withTaxGroup(taxGroup)
                         .withTin(subject.getTin())
                         .withBusinessName(subject.getBusinessName())
                         .withLocationName(subject.getLocationName())
                         .withAddress(subject.getAddress())
                         .withDistrict(subject.getDistrict())
                         .withTitle(title)
                         .build();
        } catch (ConfigurationServiceException | CardServiceException e) {
            throw new ReportServiceException("Failed to get active tax rates", e.getCode(), e);
        }
    }

    /**
     * Returns null instead of an empty summary, which is what leaves a null slot in the report's
     * per-type list.
     */
    private TransactionTypeSummary getSummary(List<InvoiceComplete> invoices, InvoiceType invoiceType, InvoiceTransactionType transactionType, TaxGroup taxGroup) {

        List<InvoiceComplete> filteredInvoices = filter(invoices, invoiceType, transactionType);

        if (filteredInvoices.size() == 0) return null;

        return TransactionTypeSummary.builder()
                                     .withTransactionType(transactionType)
                                     .withInvoiceType(invoiceType)
                                     .withInvoices(filteredInvoices)
                                     .withTaxGroup(taxGroup)
                                     .build();
    }

    /**
     * Compares the raw type values from each invoice request after converting them with the enums'
     * of methods; an invoice matching none of the four pairs ends up in no summary.
     */
    private List<InvoiceComplete> filter(List<InvoiceComplete> invoices, InvoiceType invoiceType, InvoiceTransactionType transactionType) {
        return invoices.stream()
                       .filter(i -> InvoiceType.of(i.getRequest().getInvoiceType()) == invoiceType &&
                               InvoiceTransactionType.of(i.getRequest().getTransactionType()) == transactionType)
                       .collect(Collectors.toList());
    }

    /**
     * With clear set, the report gets the daily title, is stored and numbered, and the stored
     * invoices are removed; without it, the report gets the overview title and nothing is stored
     * or deleted. The card presence check runs first, so no report is built without a card.
     */
    public Report createDailyReport(boolean clear) throws ReportServiceException {
        try {
            cardService.checkCardPresence();

            Report report = createReport(getInvoices(), messageService.get(clear?"daily-report":"overview-report"));

            if (clear) {
                // The report is saved before any invoice file is deleted, so a failed insert
                // throws and leaves the invoices in place for a later attempt.
                report = saveReport(report);

                // Only names ending in .json are removed from the report directory; the result of
                // each delete is ignored.
                persistence.getFiles(Directory.REPORT).stream()
                           .filter(file -> file.getName().endsWith(".json"))
                           .forEach(file -> file.delete());
            }

            // Rendered after saveReport, so the stored JSON holds neither the number nor the
            // journal, while the returned report carries both. A rendering failure is logged and
            // the report is returned without a journal.
            try {
                report.setJournal(createJournal(report));
            } catch (Exception e) {
                LOGGER.error("Couldn't set report journal", e);
            }

            return report;
        } catch (SDCException e) {
            throw new ReportServiceException("Failed to generate report", e.getCode(), e);
        }
    }

    /**
     * A null start falls back to a fixed early date and a null end to today, so passing both as
     * null covers every stored report up to now.
     */
    public Report createPeriodicReport(LocalDate sDate, LocalDate eDate) throws ReportServiceException {
        try {
            cardService.checkCardPresence();

            Subject subject = cardService.getCertificateInfo().getSubject();
            LocalDate startDate = sDate != null ? sDate : LocalDate.of(1970, 1, 1);
            LocalDate endDate = eDate != null ? eDate : LocalDate.now();

            // Only reports saved by createDailyReport with clear set are in the table, so overview
            // reports never appear here.
            List<Report> reports = retrieveReports(startDate, endDate);

            List<TransactionTypeSummary> summaries = reports.stream()
                                                            .flatMap(periodReport -> periodReport.perTransactionType().stream())
                                                            .collect(Collectors.toList());

            // The merged report uses the tax group active now, not the groups recorded in the
            // individual stored reports.
            TaxGroup taxGroup = getActiveTaxGroup();
            TransactionTypeSummary normalSale = mergeSummaries(summaries, InvoiceType.Normal, InvoiceTransactionType.Sale, taxGroup);
            TransactionTypeSummary normalRefund = mergeSummaries(summaries, InvoiceType.Normal, InvoiceTransactionType.Refund, taxGroup);
            TransactionTypeSummary advanceSale = mergeSummaries(summaries, InvoiceType.Advance, InvoiceTransactionType.Sale, taxGroup);
            TransactionTypeSummary advanceRefund = mergeSummaries(summaries, InvoiceType.Advance, InvoiceTransactionType.Refund, taxGroup);

            Report report = Report.builder()
                         .withDateTime(clock.getCurrentTime().toLocalDateTime())
                         .withUid(cardService.getCertificateInfo().getSubject().getSerialNumber())
                         .withPerTransactionType(Arrays.asList(normalSale, normalRefund, advanceSale, advanceRefund))
                         .withStartDate(startDate)
                         .withEndDate(endDate)
                         .withTaxGroup(taxGroup)
                         .withTin(subject.getTin())
                         .withBusinessName(subject.getBusinessName())
                         .withLocationName(subject.getLocationName())
                         .withAddress(subject.getAddress())
                         .withDistrict(subject.getDistrict())
                         .withTitle(messageService.get("periodic-report"))
                         .build();

            try {
                report.setJournal(createJournal(report));
            } catch (Exception e) {
                LOGGER.error("Couldn't set report journal", e);
            }

            return report;
        } catch (SDCException e) {
            throw new ReportServiceException("Failed to create summary report", e.getCode(), e);
        }
    }

    /**
     * Starts from an empty summary and folds in each matching one through merge; returns null when
     * none match, so the periodic report has the same four-slot shape as the daily one.
     */
    private TransactionTypeSummary mergeSummaries(List<TransactionTypeSummary> summaries, InvoiceType invoiceType, InvoiceTransactionType transactionType, TaxGroup taxGroup) {
        List<TransactionTypeSummary> filtered = filterSummaries(summaries, invoiceType, transactionType);

        if (filtered.size() == 0) return null;

        TransactionTypeSummary summary = TransactionTypeSummary.builder()
                                                               .withTransactionType(transactionType)
                                                               .withInvoiceType(invoiceType)
                                                               .withTaxGroup(taxGroup)
                                                               .build();

        filtered.forEach(summary::merge);

        return summary;
    }

    private List<TransactionTypeSummary> filterSummaries(List<TransactionTypeSummary> summaries, InvoiceType invoiceType, InvoiceTransactionType transactionType) {
        return summaries.stream()
                        .filter(s -> s.invoiceType() == invoiceType && s.transactionType() == transactionType)
                        .collect(Collectors.toList());
    }

    /**
     * Picks the group with the latest validFrom that lies strictly before the current time in
     * ClockService.ZONE_ID. With groups valid from T1 < T2 and the current time between them, the
     * T1 group is chosen; an empty list or no started group gives null.
     */
    private TaxGroup getActiveTaxGroup() throws ConfigurationServiceException {
        return configService.getTaxGroups().stream()
                            .filter(g -> g.getValidFrom().atZone(ClockService.ZONE_ID).isBefore(clock.getCurrentTime()))
                            .max((g1, g2) -> g1.getValidFrom().compareTo(g2.getValidFrom()))
                            .orElse(null);
    }

    private List<InvoiceComplete> getInvoices() throws PersistenceException {
        return persistence.retriveAll(Directory.REPORT, InvoiceComplete.class);
    }

    /**
     * The formatter, engine and template are created on the first call and reused afterwards; each
     * call builds a fresh context with the names m, f and report for the template. Any exception
     * is passed on, and both report methods catch and log it.
     */
    public String createJournal(Report report) throws Exception {
        if (formatter == null) {
            formatter = new Formatter(configService.getRowLength(),
                    configService.getPriceFormat(),
                    configService.getQtyFormat(),
                    configService.getAmountFormat(),
                    configService.getDateTimeFormat());
        }

        if (velocityEngine == null) {
            velocityEngine = new VelocityEngine();
            velocityEngine.init();
        }

        if (template == null) {
            template = velocityEngine.getTemplate(TEMPLATE_PATH, "UTF-8");
        }

        VelocityContext context = new VelocityContext();
        context.put("m", messageService);
        context.put("f", formatter);
        context.put("report", report);

        StringWriter writer = new StringWriter();

        template.merge(context, writer);

        String journal = writer.getBuffer().toString();

        return journal;
    }

    /**
     * A Configured event opens the database only when the feature is activated; any other event
     * type closes the connection. A failed close is logged, and the finally block still clears the
     * reference so a later initDB starts fresh.
     */
    @EventListener
    private void initDB(ConfigurationEvent event) {
        if (event.getType() == ConfigurationEvent.EventType.Configured) {
            if (isActivated()) {
                initDB();
            }
        } else {
            if (_connection != null) {
                try {
                    _connection.close();
                } catch (SQLException e) {
                    LOGGER.error("Failed to close database", e);
                } finally {
                    _connection = null;
                }
            }
        }
    }

    /**
     * Errors are logged rather than thrown, so a failure can leave _connection null, or open
     * without the table.
     */
    private void initDB() {
        try {
            createConnection();
            createTable();
            LOGGER.debug("DB initialized [{}]", _connection.toString());
        } catch (PersistenceException | SQLException e) {
            LOGGER.error("Failed to initialize DB", e);
        }
    }

    /**
     * Looks up a table named REPORT in the PUBLIC schema through the connection metadata and
     * creates it only when absent, so stored reports survive restarts. The columns are an
     * auto-increment ID, the report number NUM, the save time and the JSON body.
     */
    private void createTable() throws SQLException, PersistenceException {

        boolean tableExists = false;

        ResultSet rset = _connection.getMetaData().getTables(null, "PUBLIC", "REPORT", null);

        if (rset.next()) tableExists = true;

        if (!tableExists) {
            Statement statement = _connection.createStatement();

            String createQuery = "CREATE TABLE REPORT (ID BIGINT PRIMARY KEY AUTO_INCREMENT, NUM INTEGER, TIME_STAMP TIMESTAMP, DATA JSON)";

            statement.execute(createQuery);

            LOGGER.debug("Table created [REPORT]");
        }
    }

    private void createConnection() throws SQLException, PersistenceException {
        // Backslashes are turned into forward slashes so the JDBC URL uses the same separator on
        // every platform.
        String path = persistence.getDirectory(Directory.REPORT).getAbsolutePath().replace('\\', '/');
        String databaseURL = String.format(CONNECTION_STRING, path);

        _connection = DriverManager.getConnection(databaseURL, "sa", "");
    }

    /**
     * The next number is MAX(NUM) plus one. On an empty table MAX yields SQL NULL, getInt returns
     * 0 and the first report gets 1; with an existing maximum of 41 the new report gets 42.
     */
    private Report saveReport(Report report) throws ReportServiceException {

        try {
            String sql = "SELECT MAX(NUM) FROM REPORT";

            Statement select = _connection.createStatement();

            Integer number;

            try (select) {
                ResultSet rset = select.executeQuery(sql);
                rset.next();
                number = rset.getInt(1);
            }

            number++;

            // Serialized before setNumber runs, so the number is not part of the stored JSON.
            String data = objectMapper.writeValueAsString(report);

            // FORMAT JSON makes H2 store the string as a JSON value instead of as a quoted JSON
            // string.
            sql = "INSERT INTO REPORT (NUM, TIME_STAMP, DATA) VALUES (?, ?, ? FORMAT JSON)";

            PreparedStatement statement = _connection.prepareStatement(sql);

            try (statement) {
                statement.setInt(1, number);
                statement.setTimestamp(2, new Timestamp(clock.getCurrentTimeInMills()));
                statement.setString(3, data);

                statement.execute();
            }

            // The number is set only after the insert succeeds, so a failed insert leaves the
            // report unnumbered.
            report.setNumber(number);

            return report;
        } catch (JsonProcessingException e) {
            throw new ReportServiceException("Failed to convert report to json", e);
        } catch (SQLException e) {
            throw new ReportServiceException("Failed to insert report into database", e);
        }
    }

    /**
     * The whole days are widened to timestamps from the start of the first day to 23:59:59 of the
     * last, converted through ClockService.ZONE_ID. The null fallbacks here are reached only by a
     * direct caller, because createPeriodicReport already substitutes its own defaults.
     */
    private List<Report> retrieveReports(LocalDate startDate, LocalDate endDate) throws ReportServiceException {
        try {
            LocalDateTime startTime = startDate != null ? startDate.atStartOfDay() : LocalDateTime.of(1970, 1, 1, 0, 1);
            LocalDateTime endTime = endDate != null ? endDate.atTime(23, 59, 59) : LocalDateTime.now();

            List<Report> reports = new ArrayList<>();

            String sql = "SELECT * FROM REPORT WHERE TIME_STAMP >= ? AND TIME_STAMP <= ?";

            PreparedStatement statement = _connection.prepareStatement(sql);

            try (statement) {
                statement.setTimestamp(1, new Timestamp(startTime.atZone(ClockService.ZONE_ID).toInstant().toEpochMilli()));
                statement.setTimestamp(2, new Timestamp(endTime.atZone(ClockService.ZONE_ID).toInstant().toEpochMilli()));

                ResultSet rset = statement.executeQuery();

                while (rset.next()) {
                    // Column 4 is DATA, following the column order ID, NUM, TIME_STAMP, DATA in
                    // createTable.
                    String json = rset.getString(4);

                    Report report = objectMapper.readValue(json, Report.class);
                    reports.add(report);
                }

                rset.close();
            }

            return reports;
        } catch (SQLException e) {
            throw new ReportServiceException("Failed to read reports from database", e);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            throw new ReportServiceException("Failed to read report from json value", e);
        }
    }

    /**
     * Loads into the shared static object without clearing it first, so keys from the file
     * overwrite existing ones and other keys stay. A read failure is logged and the earlier values
     * are kept.
     */
    private void loadProperties() {
        try(FileInputStream is = new FileInputStream(CONFIG_FILE)) {
            PROPERTIES.load(is);
            LOGGER.debug("Agent properties loaded");
        } catch (IOException e) {
            LOGGER.error("Failed to load printer configuration data from file " + CONFIG_FILE.getPath(), e);
        }
    }

    /**
     * Returns the shared live object; changes made by callers are written to disk only when
     * saveProperties is called.
     */
    public Properties getProperties() {
        return PROPERTIES;
    }

    /**
     * Overwrites CONFIG_FILE with every current property and a header line; because the file's
     * existence means activation, saving also activates the feature if the file was missing.
     */
    public void saveProperties() {
        try(FileOutputStream os = new FileOutputStream(CONFIG_FILE)) {
            PROPERTIES.store(os, "Printer Configuration");
        } catch (IOException e) {
            LOGGER.error("Failed to store properties file " + CONFIG_FILE.getPath(), e);
        }
    }
}
