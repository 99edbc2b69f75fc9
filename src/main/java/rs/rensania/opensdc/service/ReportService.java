/*
 * Builds fiscal daily and periodic reports from stored invoices, renders them into text journals,
 * and keeps closed daily reports in an embedded H2 database. saveInvoice stores each invoice as
 * JSON through PersistenceService. createDailyReport reads all stored invoices, groups them into
 * four invoice-type/transaction-type summaries and, when closing the day, numbers and stores the
 * report before deleting the invoice files. createPeriodicReport instead merges the summaries of
 * previously stored reports over a date range. The feature is switched on by the presence of a
 * properties file, and a tray menu item guides activation and opens the report window.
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
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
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
import rs.rensania.opensdc.persistence.ReportRepository;
import rs.rensania.opensdc.print.ReportA4Printer;
import rs.rensania.opensdc.ui.ReportFrame;
import rs.rensania.opensdc.util.Formatter;
import rs.rensania.opensdc.util.FormatterFactory;

@Service
public class ReportService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReportService.class);
    /**
     * The template is loaded on the first journal and then reused from the template field.
     */
    private static final String TEMPLATE_PATH = "config" + File.separator + "templates" + File.separator + "standard-report.vm";
    /**
     * %s receives the absolute report directory with forward slashes, so the database lives in its
     * db subfolder under the base name r1.
     */
    private static final String CONNECTION_STRING = "jdbc:h2:%s/db/r1";
    /**
     * Its existence alone marks the report feature as activated; its contents are the user
     * properties held in PROPERTIES.
     */
    private static final File CONFIG_FILE = new File("config" + File.separator + "report.properties");
    /**
     * Static, so it is shared by every instance; loadProperties merges file values into it and
     * saveProperties writes it back.
     */
    private static final Properties PROPERTIES = new Properties();

    private PersistenceService persistence;
    private ClockService clock;
    private MessageService messageService;
    private ConfigService configService;
    private CardService cardService;
    private VelocityEngine velocityEngine;
    /**
     * Cached after first use so later journals skip parsing the template again.
     */
    private Template template;
    /**
     * Open only between initDB and closeDB, as in saveReport, and null otherwise, which closeDB
     * relies on.
     */
    private Connection _connection;
    private ObjectMapper objectMapper;
    private TrayService trayService;
    private MessageSource messages;
    private ReportA4Printer reportPrinter;
    private FormatterFactory formatterFactory;

    /**
     * The single open report window; each menu click disposes the previous one before building a
     * new one.
     */
    private ReportFrame reportFrame;

    @Autowired
    public ReportService(PersistenceService persistence, ClockService clock, ConfigService configService,
            CardService cardService, TrayService trayService, MessageService messageService, ObjectMapper objectMapper,
            MessageSource messages, ReportA4Printer reportPrinter, FormatterFactory formatterFactory) {
        this.persistence = persistence;
        this.clock = clock;
        this.configService = configService;
        this.cardService = cardService;
        this.trayService = trayService;
        this.messageService = messageService;
        this.objectMapper = objectMapper;
        this.messages = messages;
        this.reportPrinter = reportPrinter;
        this.formatterFactory = formatterFactory;
    }

    public boolean isActivated() {
        // Activation is kept only as file presence, so deleting the file deactivates the feature.
        return CONFIG_FILE.exists();
    }

    private void activate() throws IOException {
        // Creates an empty file, and throws IOException if the config folder is missing or not
        // writable.
        CONFIG_FILE.createNewFile();
    }

    /**
     * Runs once after injection and registers the tray action at position 1.
     */
    @PostConstruct
    private void addMenuItem() {
        trayService.addMenuItem(messages.getMessage("report", null, null), 1, e -> {
            // Activation needs two separate confirmations; declining either one leaves the file
            // uncreated and opens no window.
            if (!isActivated()) {
                int opt = JOptionPane.showConfirmDialog(null, getMessage("report.message.not-activated"),
                        getMessage("report"), JOptionPane.YES_NO_OPTION);
                if (opt != JOptionPane.YES_OPTION) {
                    return;
                }
                opt = JOptionPane.showConfirmDialog(null, getMessage("report.message.activate"), getMessage("report"),
                        JOptionPane.YES_NO_OPTION);
                if (opt != JOptionPane.YES_OPTION) {
                    return;
                }
                try {
                    activate();
                } catch (IOException ex) {
                    LOGGER.error("Failed to create configuration file " + CONFIG_FILE.getPath(), ex);
                    JOptionPane.showMessageDialog(null, "Failed to create config fcile", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            // Reloaded every time the window opens, so edits to the file are picked up; keys
            // removed from the file stay in PROPERTIES because load only adds or replaces entries.
            loadProperties();
            if (reportFrame != null) {
                reportFrame.dispose();
            }
            reportFrame = new ReportFrame(this, messages, reportPrinter, persistence, cardService);
            reportFrame.setIconImage(TrayService.ICON_32);
            reportFrame.setTitle(messages.getMessage("report", null, null));
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            // Width is fixed at 460 pixels and the height leaves 60 pixels of the screen free, so
            // a screen 1080 pixels high gives a window 1020 pixels high.
            reportFrame.setSize(460, (int) (screenSize.getHeight() - 60));
            reportFrame.setLocationRelativeTo(null);
            reportFrame.setVisible(true);
            reportFrame.refresh();
        });
        LOGGER.debug("Report MenuItem added");
    }

    /**
     * Looks up a message with no arguments; ReportFrame uses it through this service.
     */
    public String getMessage(String code) {
        return messages.getMessage(code, null, null);
    }

    /**
     * Synchronized like createDailyReport, so an invoice cannot be written between the moment
     * stored invoices are read and the moment they are deleted at day close. Every exception is
     * logged and swallowed, so a storage failure never reaches the caller.
     */
    public synchronized void saveInvoice(InvoiceRequestDTO request, InvoiceResponse response) {
        try {
            // Uses the invoice number when one is present; a null response or an empty number
            // gives a random UUID key, so such invoices are still stored and counted.
            String invoiceId = response != null && !StringUtils.isEmpty(response.getInvoiceNumber()) ? response.getInvoiceNumber() : UUID.randomUUID().toString();

            persistence.persist(Location.of(Directory.REPORT, invoiceId), new InvoiceComplete(request, response));
            LOGGER.debug("Invoce saved in report storage [{}]", invoiceId);
        } catch (Exception e) {
            LOGGER.error("Failed to save complete invoice", e);
        }
    }

    /**
     * The tax group and the certificate subject are read once per report, and a configuration or
     * card error is rethrown as ReportServiceException with the original code.
     */
    private Report createReport(List<InvoiceComplete> invoices, String title) throws ReportServiceException {
        try {
            TaxGroup taxGroup = getActiveTaxGroup();
            Subject subject = cardService.getCertificateInfo().getSubject();
            // The four summaries keep a fixed order: normal sale, normal refund, advance sale,
            // advance refund. Any summary with no matching invoices is null, so the list keeps
            // four positions but may hold nulls.
            TransactionTypeSummary normalSale = getSummary(invoices, InvoiceType.Normal, InvoiceTransactionType.Sale, taxGroup);
            TransactionTypeSummary normalRefund = getSummary(invoices, InvoiceType.Normal, InvoiceTransactionType.Refund,
                    taxGroup);
            TransactionTypeSummary advanceSale = getSummary(invoices, InvoiceType.Advance, InvoiceTransactionType.Sale, taxGroup);
            TransactionTypeSummary advanceRefund = getSummary(invoices, InvoiceType.Advance, InvoiceTransactionType.Refund,
                    taxGroup);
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
     * Returns null rather than an empty summary when nothing matches; a day with only normal sales
     * gives nulls for the other three types.
     */
    private TransactionTypeSummary getSummary(List<InvoiceComplete> invoices, InvoiceType invoiceType,
            InvoiceTransactionType transactionType, TaxGroup taxGroup) {
        List<InvoiceComplete> filteredInvoices = filter(invoices, invoiceType, transactionType);
        if (filteredInvoices.size() == 0) {
            return null;
        }
        return TransactionTypeSummary.builder()
                .withTransactionType(transactionType)
                .withInvoiceType(invoiceType)
                .withInvoices(filteredInvoices)
                .withTaxGroup(taxGroup)
                .withMessageService(messageService)
                .build();
    }

    private List<InvoiceComplete> filter(List<InvoiceComplete> invoices, InvoiceType invoiceType,
            InvoiceTransactionType transactionType) {
        // Matches on the codes in the original request, converted by InvoiceType.of and
        // InvoiceTransactionType.of, so the response plays no part in grouping.
        return invoices.stream()
                .filter(i -> InvoiceType.of(i.getRequest().getInvoiceType()) == invoiceType
                        && InvoiceTransactionType.of(i.getRequest().getTransactionType()) == transactionType)
                .collect(Collectors.toList());
    }

    /**
     * With clear true this closes the day: the report is titled as daily, stored under the next
     * sequential number, and every .json file in the report directory is deleted. With clear false
     * it is only an overview and nothing is stored or deleted. Card presence is checked before any
     * invoice is read.
     */
    public synchronized Report createDailyReport(boolean clear, int journalRowLength) throws ReportServiceException {
        try {
            cardService.checkCardPresence();
            Report report = createReport(getInvoices(),
                    messageService.get(clear ? "daily-report" : "overview-report"));
            if (clear) {
                // The report is stored before the files are deleted, so if saving throws, the
                // invoice files remain and the day can be closed again.
                report = saveReport(report);
                // Delete results are ignored, so a file that cannot be removed is counted again in
                // the next report.
                persistence.getFiles(Directory.REPORT).stream()
                        .filter(f -> f.getName().endsWith(".json"))
                        .forEach(f -> f.delete());
            }
            // A rendering failure is only logged, and the report is still returned without a
            // journal.
            try {
                report.setJournal(createJournal(report, journalRowLength));
            } catch (Exception e) {
                LOGGER.error("Couldn't set report journal", e);
            }
            LOGGER.debug("Daily report generated successfully [closeDay={}]", clear);
            return report;
        } catch (SDCException e) {
            throw new ReportServiceException("Failed to generate report", e.getCode(), e);
        }
    }

    /**
     * Uses the row length from configuration.
     */
    public Report createDailyReport(boolean clear) throws ReportServiceException {
        return createDailyReport(clear, configService.getRowLength());
    }

    /**
     * A null uid takes the subject from the inserted card. Otherwise Subject.json is loaded from
     * the data-directory folder named by uid, and if it is missing, a subject holding only the
     * serial number is used, so header fields such as TIN stay unset.
     */
    public synchronized Report createPeriodicReport(String uid, LocalDate sDate, LocalDate eDate, int journalRowLength)
            throws ReportServiceException {
        try {
            Subject subject = null;
            if (uid == null) {
                cardService.checkCardPresence();
                subject = cardService.getCertificateInfo().getSubject();
            } else {
                try {
                    File subjectFile = new File(persistence.getDataDirectory() + File.separator + uid + File.separator
                            + "Subject.json");
                    subject = persistence.retrieve(subjectFile,
                            Subject.class);
                } catch (PersistenceException e) {
                    LOGGER.warn("Subject record not found for UID [{}]", uid);
                    subject = Subject.builder()
                            .withSerialNumber(uid)
                            .build();
                }
            }
            // Missing bounds widen the range: the start defaults to 1970-01-01 and the end to
            // today by the system clock, not by ClockService.
            LocalDate startDate = sDate != null ? sDate : LocalDate.of(1970, 1, 1);
            LocalDate endDate = eDate != null ? eDate : LocalDate.now();
            // Only reports of this subject's serial number are read; their summaries are flattened
            // and then regrouped into the same four positions as a daily report.
            List<Report> reports = retrieveReports(subject.getSerialNumber(), startDate, endDate);
            List<TransactionTypeSummary> summaries = reports.stream()
                    .flatMap(periodicReport -> periodicReport.perTransactionType().stream())
                    .collect(Collectors.toList());
            // The merged summaries use the tax group active now, not the groups stored in the
            // individual reports.
            TaxGroup taxGroup = getActiveTaxGroup();
            TransactionTypeSummary normalSale = mergeSummaries(summaries, InvoiceType.Normal, InvoiceTransactionType.Sale,
                    taxGroup);
            TransactionTypeSummary normalRefund = mergeSummaries(summaries, InvoiceType.Normal,
                    InvoiceTransactionType.Refund, taxGroup);
            TransactionTypeSummary advanceSale = mergeSummaries(summaries, InvoiceType.Advance, InvoiceTransactionType.Sale,
                    taxGroup);
            TransactionTypeSummary advanceRefund = mergeSummaries(summaries, InvoiceType.Advance,
                    InvoiceTransactionType.Refund, taxGroup);
            Report report = Report.builder()
                    .withDateTime(clock.getCurrentTime().toLocalDateTime())
                    .withUid(subject.getSerialNumber())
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
                report.setJournal(createJournal(report, journalRowLength));
            } catch (Exception e) {
                LOGGER.error("Couldn't set report journal", e);
            }
            return report;
        } catch (SDCException e) {
            throw new ReportServiceException("Failed to create periodic report", e.getCode(), e);
        }
    }

    /**
     * Card-based variant that takes an explicit row length.
     */
    public Report createPeriodicReport(LocalDate sDate, LocalDate eDate, int journalRowLength)
            throws ReportServiceException {
        return createPeriodicReport(null, sDate, eDate, journalRowLength);
    }

    public Report createPeriodicReport(String uid, LocalDate sDate, LocalDate eDate) throws ReportServiceException {
        return createPeriodicReport(uid, sDate, eDate, configService.getRowLength());
    }

    public Report createPeriodicReport(LocalDate sDate, LocalDate eDate) throws ReportServiceException {
        return createPeriodicReport(null, sDate, eDate, configService.getRowLength());
    }

    /**
     * Starts from an empty summary and merges each match into it in list order; returns null when
     * nothing matches, which keeps the four-position layout of daily reports.
     */
    private TransactionTypeSummary mergeSummaries(List<TransactionTypeSummary> summaries, InvoiceType invoiceType,
            InvoiceTransactionType transactionType, TaxGroup taxGroup) {
        List<TransactionTypeSummary> filtered = filterSummaries(summaries, invoiceType, transactionType);
        if (filtered.size() == 0) {
            return null;
        }
        TransactionTypeSummary summary = TransactionTypeSummary.builder()
                .withTransactionType(transactionType)
                .withInvoiceType(invoiceType)
                .withTaxGroup(taxGroup)
                .withMessageService(messageService)
                .build();
        filtered.forEach(summary::merge);
        return summary;
    }

    private List<TransactionTypeSummary> filterSummaries(List<TransactionTypeSummary> summaries, InvoiceType invoiceType,
            InvoiceTransactionType transactionType) {
        return summaries.stream()
                .filter(s -> s.invoiceType() == invoiceType && s.transactionType() == transactionType)
                .collect(Collectors.toList());
    }

    /**
     * Picks the group with the latest validFrom that is strictly before now, read in
     * ClockService.ZONE_ID. For groups valid from January and from July, a current time in August
     * gives the July group. A group starting exactly now is skipped, and if no group started
     * earlier the result is null.
     */
    private TaxGroup getActiveTaxGroup() throws ConfigurationServiceException {
        return configService.getTaxGroups().stream()
                .filter(g -> g.getValidFrom().atZone(ClockService.ZONE_ID).isBefore(clock.getCurrentTime()))
                .max((g1, g2) -> g1.getValidFrom().compareTo(g2.getValidFrom()))
                .orElse(null);
    }

    /**
     * Reads every InvoiceComplete stored in the report directory, that is, all invoices saved
     * since the last day close.
     */
    private List<InvoiceComplete> getInvoices() throws PersistenceException {
        return persistence.retriveAll(Directory.REPORT, InvoiceComplete.class);
    }

    /**
     * The engine and the template are created on first use and then reused. The template sees
     * messageService as m, a formatter for the given row length as f, and the report as report.
     */
    public String createJournal(Report report, int rowLength) throws Exception {
        Formatter formatter = formatterFactory.createFormatter(rowLength);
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
        return writer.getBuffer().toString();
    }

    public String createJournal(Report report) throws Exception {
        return createJournal(report, configService.getRowLength());
    }

    /**
     * On Configured, and only when activated, it opens the database just to make sure the REPORT
     * table exists and then closes it; any other event type closes a connection if one is open.
     */
    @EventListener
    private void initDB(ConfigurationEvent event) {
        try {
            if (event.getType() == ConfigurationEvent.EventType.Configured) {
                if (isActivated()) {
                    initDB();
                    closeDB();
                }
            } else {
                closeDB();
            }
        } catch (ReportServiceException e) {
            LOGGER.error("Database initialization problem", e);
        }
    }

    /**
     * On success _connection stays open, so every caller pairs this with closeDB.
     */
    private void initDB() throws ReportServiceException {
        try {
            createConnection();
            createTable();
            LOGGER.debug("DB initialized [{}]", _connection.toString());
        } catch (PersistenceException | SQLException e) {
            throw new ReportServiceException("Failed to initialize DB", e);
        }
    }

    /**
     * The null check makes repeated calls do nothing, and finally clears the field even when close
     * fails.
     */
    private void closeDB() throws ReportServiceException {
        if (_connection != null) {
            try {
                _connection.close();
                LOGGER.debug("Database connection closed");
            } catch (SQLException e) {
                throw new ReportServiceException("Failed to close database connection", e);
            } finally {
                _connection = null;
            }
        }
    }

    /**
     * Looks up table REPORT in schema PUBLIC through the metadata and creates it only when absent;
     * ID is generated, NUM holds the report number and DATA holds the report as JSON.
     */
    private void createTable() throws SQLException, PersistenceException {
        boolean tableExists = false;
        ResultSet rset = _connection.getMetaData().getTables(null, "PUBLIC", "REPORT", null);
        if (rset.next()) {
            tableExists = true;
        }
        if (!tableExists) {
            Statement statement = _connection.createStatement();
            String createQuery = "CREATE TABLE REPORT (ID BIGINT PRIMARY KEY AUTO_INCREMENT, NUM INTEGER, TIME_STAMP TIMESTAMP, DATA JSON)";
            statement.execute(createQuery);
            LOGGER.debug("Table created [REPORT]");
        }
    }

    private void createConnection() throws SQLException, PersistenceException {
        // Backslashes become forward slashes for the JDBC URL; C:\sdc\report gives
        // jdbc:h2:C:/sdc/report/db/r1.
        String path = persistence.getDirectory(Directory.REPORT).getAbsolutePath().replace('\\', '/');
        String databaseURL = String.format(CONNECTION_STRING, path);
        _connection = DriverManager.getConnection(databaseURL, "sa", "");
    }

    /**
     * Opens its own connection and closes it in finally; a close failure is logged and does not
     * replace the result or the thrown error.
     */
    private Report saveReport(Report report) throws ReportServiceException {
        LOGGER.debug("Storing report into database");
        initDB();
        try {
            String sql;
            Integer number;
            sql = "SELECT MAX(NUM) FROM REPORT";
            try (Statement select = _connection.createStatement()) {
                ResultSet rset = select.executeQuery(sql);
                // MAX over an empty table is SQL NULL, which getInt reads as 0, so the first
                // report gets number 1; after that the highest stored number plus one is used, so
                // 41 gives 42.
                rset.next();
                number = rset.getInt(1);
            }
            number++;
            String data = objectMapper.writeValueAsString(report);
            // FORMAT JSON makes H2 store the string as a JSON value rather than as a quoted JSON
            // string.
            sql = "INSERT INTO REPORT (NUM, TIME_STAMP, DATA) VALUES (?, ?, ? FORMAT JSON)";
            try (PreparedStatement statement = _connection.prepareStatement(sql);) {
                statement.setInt(1, number);
                // The time stamp comes from ClockService, the same time source the report uses.
                statement.setTimestamp(2, new Timestamp(clock.getCurrentTimeInMills()));
                statement.setString(3, data);
                statement.execute();
            }
            // The number is set on the report only after the insert has succeeded.
            report.setNumber(number);
            LOGGER.debug("Report stored successfully [reportNumber={}]", report.number());
            return report;
        } catch (JsonProcessingException e) {
            throw new ReportServiceException("Failed to convert report to json", e);
        } catch (SQLException e) {
            throw new ReportServiceException("Failed to insert report into database", e);
        } finally {
            try {
                closeDB();
            } catch (ReportServiceException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Reads the stored reports kept in the data directory for the given serial number;
     * ReportRepository applies the date range.
     */
    private List<Report> retrieveReports(String uid, LocalDate startDate, LocalDate endDate) throws ReportServiceException {
        ReportRepository reportRepo = ReportRepository.builder()
                .withDataDirectory(persistence.getDataDirectory())
                .withObjectMapper(objectMapper)
                .withUid(uid)
                .build();
        return reportRepo.retrieveReports(startDate, endDate);
    }

    /**
     * IO failures, including a missing file, are logged and leave the existing properties
     * unchanged.
     */
    private void loadProperties() {
        try (FileInputStream input = new FileInputStream(CONFIG_FILE)) {
            PROPERTIES.load(input);
            LOGGER.debug("Report properties loaded");
        } catch (IOException e) {
            LOGGER.error("Failed to load report properties from file " + CONFIG_FILE.getPath(), e);
        }
    }

    /**
     * Returns the shared static instance itself, so changes made by callers are what
     * saveProperties writes.
     */
    public Properties getProperties() {
        return PROPERTIES;
    }

    /**
     * Overwrites the whole file with the current properties under a comment header; errors are
     * only logged.
     */
    public void saveProperties() {
        try (FileOutputStream output = new FileOutputStream(CONFIG_FILE)) {
            PROPERTIES.store(output, "Printer Configuration");
        } catch (IOException e) {
            LOGGER.error("Failed to store properties file " + CONFIG_FILE.getPath(), e);
        }
    }
}
