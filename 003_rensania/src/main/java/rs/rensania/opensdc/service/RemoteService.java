/*
 * Reports this application's state to remote HTTP endpoints and keeps a stored `_l` value with its
 * expiry date. Errors are written as JSON files under log/errors and then posted, each file being
 * deleted after a non-error response. Online status is built from the config, card, audit and
 * persistence services and posted on a background thread; the response may carry commands, which
 * are run by the matching CommandExecutor and whose results are posted back. On a Configured
 * event, `_l` is loaded from persistence or fetched by a multipart POST, then parsed with the
 * card's hashed serial number into `_expDate`, which checkL tests.
 */
package rs.rensania.opensdc.service;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import rs.rensania.opensdc.command.executor.internal.CommandExecutor;
import rs.rensania.opensdc.event.ConfigurationEvent;
import rs.rensania.opensdc.event.ConfigurationEvent.EventType;
import rs.rensania.opensdc.event.LBlockedEvent;
import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.event.StateChangeEvent;
import rs.rensania.opensdc.exception.CardServiceException;
import rs.rensania.opensdc.exception.CommandExecutorException;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.exception.RemoteServiceException;
import rs.rensania.opensdc.logging.LazyErrorFileAppender;
import rs.rensania.opensdc.model.audit.EndAuditRecord;
import rs.rensania.opensdc.model.command.internal.Command;
import rs.rensania.opensdc.model.command.internal.CommandExecutionResult;
import rs.rensania.opensdc.model.configuration.ValueObject;
import rs.rensania.opensdc.model.error.ErrorDTO;
import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.opensdc.model.security.CertificateInfo;
import rs.rensania.opensdc.model.status.OnlineStatus;
import rs.rensania.opensdc.model.status.OnlineStatus.AuditInfo;
import rs.rensania.opensdc.model.status.OnlineStatus.Builder;
import rs.rensania.opensdc.model.status.OnlineStatus.LastInvoiceInfo;
import rs.rensania.opensdc.model.status.OnlineStatus.Message;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.service.CardService.State;
import rs.rensania.opensdc.util.LParser;
import rs.rensania.opensdc.util.StringUtil;

/**
 * Spring singleton whose mutable fields `_l`, `_expDate` and `_certInfo` are written by event
 * listeners and read by background threads and checkL; only submitErrors and notifyOnlineStatus
 * are synchronized.
 */
@Service
public class RemoteService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteService.class);

    private static final String LOG_DIR = "log";
    /**
     * Relative path, so it resolves against the process working directory; every error file lives
     * directly in this folder.
     */
    private static final String ERRORS_DIR = LOG_DIR + File.separator + "errors";
    /**
     * Base64-encoded endpoint address for status reports, decoded only inside submitOnlineStatus
     * at the moment of the call.
     */
    private static final String ONLINE = "aHR0cDovL2xpY2VuY2VzLm15b2ZmaWNlLnJzL0xQRlJTdGF0dXMucGhw";
    /**
     * Encoded endpoint address that obtainL posts its multipart form to.
     */
    private static final String L = "aHR0cDovL2xpY2VuY2VzLm15b2ZmaWNlLnJzL2dldExQRlJMaWNlbmNlLnBocA==";
    /**
     * Encoded endpoint address that submitError posts error reports to.
     */
    private static final String ERROR = "aHR0cDovL2xpY2VuY2VzLm15b2ZmaWNlLnJzL0xQRlJFcnJvci5waHA=";
    /**
     * Encoded endpoint address that submitExecutionResults posts command results to.
     */
    private static final String EXECUTION = "aHR0cDovL2xpY2VuY2VzLm15b2ZmaWNlLnJzL0NvbW1hbmRSZXBvcnQucGhw";

    //@formatter:off
    private ConfigService configService;
    private ClockService clockService;
    private CardService cardService;
    private PersistenceService persistence;
    private AuditService auditService;
    private StatusService statusService;

    private ObjectMapper objectMapper;
    private ApplicationEventPublisher eventPublisher;
    /**
     * Every CommandExecutor bean; executeCommand picks one whose getType equals the command's
     * type, and findAny means duplicates of a type resolve to any one of them.
     */
    private List<CommandExecutor> executors;

    private RestTemplateBuilder restBuilder;
    //@formatter:on

    @Value("${report-errors:true}")
    private boolean reportErrors;

    /**
     * Only reported in the online status; nothing in this class changes behaviour based on it.
     */
    @Value("${enable-agent:true}")
    private boolean agentEnabled;

    /**
     * Null until initializeRestTemplate runs after construction, so no REST call can happen before
     * then.
     */
    private RestTemplate rest;

    /**
     * Value read from or written to License.json; null means missing, and checkL then fails with
     * code 2130.
     */
    private String _l;
    /**
     * Derived lazily from `_l` by parseL and kept until onApplicationEvent or clear resets it;
     * lBlocked leaves it in place.
     */
    private LocalDate _expDate;
    /**
     * Last certificate read while a card was present; it is kept after the card goes away so
     * status can still be sent, and is cleared only on a non-Configured configuration event and at
     * shutdown.
     */
    private CertificateInfo _certInfo;

    //@formatter:off
    public RemoteService(
            ConfigService configService, 
            ClockService clockService, 
            CardService cardService,
            PersistenceService persistence, 
            AuditService auditService, 
            StatusService statusService,
            ObjectMapper objectMapper, 
            ApplicationEventPublisher eventPublisher, 
            RestTemplateBuilder restBuilder,
            List<CommandExecutor> executors) {
        this.configService = configService;
        this.clockService = clockService;
        this.cardService = cardService;
        this.persistence = persistence;
        this.auditService = auditService;
        this.statusService = statusService;

        this.objectMapper = objectMapper;
        this.eventPublisher = eventPublisher;
        this.restBuilder = restBuilder;
        this.executors = executors;
    }
    //@formatter:on

    @PostConstruct
    private void bindAppender() {
        // Hands this service to every LazyErrorFileAppender instance that exists at this point;
        // appenders created later are not bound here.
        LazyErrorFileAppender.getInstances().forEach(appender -> {
            appender.setRemoteService(this);
        });
    }

    @PostConstruct
    private void initializeRestTemplate() {
        // Adds a UTF-8 String converter to the builder's converters so plain string bodies are
        // encoded as UTF-8.
        rest = restBuilder
                .additionalMessageConverters(new StringHttpMessageConverter(StandardCharsets.UTF_8))
                .build();
    }

    @PreDestroy
    private void preDestroy() {
        // Sends a final offline status with the exit message; the POST itself runs on a new
        // thread, so it may still be in flight while shutdown continues.
        notifyOnlineStatus(false, OnlineStatus.Message.INFO_APPLICATION_EXITED);
        _certInfo = null;
    }

    /**
     * Fills in card, application and device details where they are available, timestamps the
     * error, stores it as a file and then posts every pending file in the background; if storing
     * fails, only this error is posted, with no file.
     */
    public void reportError(ErrorDTO.Builder builder) {

        // Disabled through the report-errors property: nothing is stored or sent.
        if (!reportErrors) {
            LOGGER.debug("Skipping error report");
            return;
        }

        File errorsDir = new File(ERRORS_DIR);
        if (!errorsDir.exists()) {
            // The result of mkdirs is ignored; if the folder can't be created, the later write
            // throws IOException and the error is posted directly.
            errorsDir.mkdirs();
        }

        try {
            // Card details are optional; a card failure is logged and the report still goes out
            // without subject and card info.
            if (cardService.isCardPresent()) {
                builder.withSubject(cardService.getCertificateInfo().getSubject())
                        .withCardInfo(cardService.getTerminalInfo());
            }
        } catch (CardServiceException e) {
            LOGGER.warn("Couldn't get subject and card info", e);

        }

        try {
            // Example: version "1.3" with build "42" gives "1.3-b42", while an empty build leaves
            // "1.3".
            String build = configService.getBuild().equals("") ? "" : ("-b" + configService.getBuild());
            builder.withApplication(configService.getApplicationName())
                    .withVersion(configService.getVersion() + build);
        } catch (Exception e) {
            LOGGER.warn("Couldn't get application info", e);
        }

        try {
            // The serial number is added only once configuration has been done.
            if (configService.isInitialized()) {
                builder.withDeviceSerialNumber(configService.getMrc());
            }
        } catch (Exception e) {
            LOGGER.warn("Couldn't get device serial number", e);
        }

        ErrorDTO error = builder
                .withTimeStamp(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(clockService.getCurrentTime()))
                .build();
        try {
            // The file name is the current epoch milliseconds plus ".json", the suffix
            // submitErrors filters on.
            writeErrorToFile(new File(ERRORS_DIR + File.separator + clockService.getCurrentTimeInMills() + ".json"),
                    error);
            // submitErrors is synchronized, so threads started by quick successive reports run one
            // after another, and each rescans the whole folder.
            new Thread(() -> submitErrors()).start();
        } catch (IOException e) {
            LOGGER.error("Couldn't store error to file", e);
            // Fallback when the file can't be written: the error is posted once and is lost if
            // that post fails.
            new Thread(() -> submitError(error, null)).start();
        }
    }

    private void writeErrorToFile(File file, ErrorDTO error)
            throws JsonGenerationException, JsonMappingException, IOException {
        // The same shared objectMapper reads the file back in retrieveErrorFromFile, so the
        // written JSON round-trips into ErrorDTO.
        objectMapper
                .writerWithDefaultPrettyPrinter()
                .writeValue(file, error);
        LOGGER.debug("Error stored [path = {}]", file.getPath());
    }

    private ErrorDTO retrieveErrorFromFile(File file)
            throws JsonParseException, JsonMappingException, IOException {
        ErrorDTO object = objectMapper.readValue(file, ErrorDTO.class);
        LOGGER.debug("Error retrieved [path = {}]", file.getPath());
        return object;
    }

    private void submitError(ErrorDTO error, File file) {

        // Offline: returns quietly, and any stored file stays for a later submitErrors run.
        if (!StatusService.isInternetAvailable()) {
            return;
        }

        String url = new String(Base64.getDecoder().decode(ERROR));

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<ErrorDTO> entity = new HttpEntity<ErrorDTO>(error, headers);
        // A null response type means the body is not read; only the status code decides whether
        // the file is deleted.
        ResponseEntity<?> response = rest.postForEntity(url, entity, null, Collections.<String, Object>emptyMap());

        if (!response.getStatusCode().isError()) {
            // an error that couldn't be stored has no file to delete
            if (file == null) {
                return;
            }
            // If deletion fails, the file stays and is sent again on the next submitErrors run.
            if (file.delete()) {
                LOGGER.debug("Error deleted [path = {}]", file.getPath());
            } else {
                LOGGER.debug("Couldn't delete error [path = {}]", file.getPath());
            }
        } else {
            LOGGER.warn("Failed to submit error [response status = {}]", response.getStatusCode());
        }
    }

    /**
     * Posts each stored .json error file in turn and removes the folder once it is empty;
     * synchronized so two runs don't send the same files at once.
     */
    public synchronized void submitErrors() {
        File errorsDir = new File(ERRORS_DIR);
        if (!errorsDir.exists() || !errorsDir.isDirectory()) {
            return;
        }

        File[] errors = errorsDir.listFiles();
        // An empty folder is left in place here; it is removed only after a pass that empties it.
        if (errors.length == 0) {
            return;
        }

        LOGGER.debug("Submitting errors");

        // The folder is listed again, and non-.json files are skipped but still keep the folder
        // from being deleted.
        Arrays.asList(errorsDir.listFiles())
                .stream()
                .filter(file -> file.getName().endsWith(".json"))
                .forEach(file -> {
                    try {

                        // Failures are caught per file, so one unreadable or rejected file doesn't
                        // stop the rest; that file stays for a later run.
                        ErrorDTO error = retrieveErrorFromFile(file);
                        submitError(error, file);

                    } catch (IOException e) {
                        LOGGER.warn("Couldn't retrieve error from file", e);
                    } catch (RestClientException e) {
                        LOGGER.warn("Couldn't submit error", e);
                    }
                });

        // Runs after every file has been tried; the folder is removed only when no files are left
        // in it.
        if (errorsDir.listFiles().length == 0) {
            errorsDir.delete();
        }

    }

    /**
     * Builds an OnlineStatus from the current state and posts it on a background thread; when
     * online is true, the commands returned are checked against the card serial, run, and their
     * results posted.
     */
    public synchronized void notifyOnlineStatus(boolean online, Message message) {

        // Offline: no report is built and `_certInfo` is not refreshed.
        if (!StatusService.isInternetAvailable()) {
            return;
        }

        Builder builder = OnlineStatus.builder()
                .withOnline(online)
                .withConfigured(configService.isInitialized())
                .withAgentEnabled(agentEnabled)
                .withTimeStamp(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(clockService.getCurrentTime()))
                .withUpTime(statusService.getUpTime());

        if (message != null) {
            builder.withMessage(message);
        }

        try {
            // `_certInfo` is refreshed only while a card is present; otherwise the last
            // certificate seen is used.
            if (cardService.isCardPresent()) {
                builder.withCardInfo(cardService.getTerminalInfo());
                _certInfo = cardService.getCertificateInfo();
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to get certificate info", e);
            return;
        }

        // No certificate has ever been read, and production, subject and API fields depend on it,
        // so nothing is sent.
        if (_certInfo == null) {
            return;
        }

        AuditInfo.Builder auditInfoBuilder = AuditInfo.builder();

        // Audit details need the card; each part fails on its own, adds an error message and still
        // lets the status be sent.
        if (cardService.isCardPresent()) {

            try {
                auditInfoBuilder.withAmountStatus(cardService.getAmountStatus());
            } catch (Exception e) {
                LOGGER.warn("Failed to get amount status", e);
                builder.withMessage(Message.ERROR_AMOUNT_STATUS_FAILED);
            }

            try {
                auditInfoBuilder.withPendingPackages(auditService.getPendingPackagesCount())
                        .withUnapprovedPackages(auditService.getUnapprovedPackagesCount());
            } catch (Exception e) {
                LOGGER.warn("Failed to get pending or unapproved packages count", e);
                builder.withMessage(Message.ERROR_PACKAGES_COUNT_FAILED);
            }

            try {
                // The end-audit record is read from the AUDIT directory and reported as the last
                // reset.
                EndAuditRecord endAudit = persistence.retrieve(Location.of(Directory.AUDIT, "end-audit.json"),
                        EndAuditRecord.class);
                auditInfoBuilder.withLastReset(endAudit);
            } catch (PersistenceException e) {
                LOGGER.warn("Failed to get EndAuditRecord");
                builder.withMessage(Message.ERROR_END_AUDIT_RECORD_FAILED);
            }
        }

        // The last signed invoice is optional; a read failure is only logged and adds no message.
        if (persistence.exists("last.json")) {
            try {
                InvoiceResponse invoice = persistence.retrieve("last.json", InvoiceResponse.class);
                builder.withLastInvoice(LastInvoiceInfo.from(invoice));
            } catch (PersistenceException e) {
                LOGGER.warn("Failed to retrieve last signed invoice");
            }
        }

        // Certificate fields come from `_certInfo`, which may come from an earlier card if none is
        // present now.
        builder
                .withProduction(_certInfo.isProduction())
                .withSubject(_certInfo.getSubject())
                .withApi(_certInfo.getBaseUri())
                .withAudit(auditInfoBuilder.build());

        try {
            String build = configService.getBuild().equals("") ? "" : ("-b" + configService.getBuild());
            builder.withApplication(configService.getApplicationName())
                    .withVersion(configService.getVersion() + build)
                    .withEnv(configService.getEnv());
        } catch (Exception e) {
            LOGGER.warn("Couldn't get application info", e);
            builder.withMessage(Message.ERROR_APPLICATION_INFO_FAILED);
        }

        // The PIN check is nested so that its failure only marks the PIN as unverified and does
        // not flag a serial number error.
        try {
            if (configService.isInitialized()) {
                builder.withDeviceSerialNumber(configService.getMrc());
            }
            // card may not be available
            try {
                cardService.checkPinEntered();
                builder.withPinVerified(true);
            } catch (Exception e) {
                builder.withPinVerified(false);
            }
        } catch (Exception e) {
            LOGGER.warn("Couldn't get device serial number", e);
            builder.withMessage(Message.ERROR_SERIAL_NUMBER_FAILED);
        }

        // The network call and command execution run on a thread named SubmitStatus, so event
        // listeners and shutdown don't wait on the server; synchronization covers only building
        // the status.
        new Thread(() -> {
            List<Command> commands = submitOnlineStatus(builder.build());
            // Null only when the server returns no body; error responses and exceptions give an
            // empty list.
            if (commands == null) {
                return;
            }
            // Commands returned for an offline report are ignored.
            if (online) {
                // Commands whose UID differs from the certificate serial are never run. Example:
                // with serial "A1" and commands for "A1" and "B2", the "A1" command runs and "B2"
                // gets a "Wrong UID" failure.
                List<CommandExecutionResult> rejected = commands
                        .stream()
                        .filter(c -> !_certInfo.getSubject().getSerialNumber().equals(c.getUid()))
                        .map(command -> fail(command, "Wrong UID"))
                        .collect(Collectors.toList());

                List<Command> accepted = commands
                        .stream()
                        .filter(c -> _certInfo.getSubject().getSerialNumber().equals(c.getUid()))
                        .collect(Collectors.toList());

                List<CommandExecutionResult> results = executeCommands(accepted);

                // Accepted results are posted first, then rejected ones, as two separate requests;
                // an empty list makes no request.
                submitExecutionResults(results);
                submitExecutionResults(rejected);
            }
        }, "SubmitStatus").start();
    }

    /**
     * Posts the status and returns the command list from the response body; on an error status or
     * RestClientException it returns an empty list so the caller runs nothing.
     */
    private List<Command> submitOnlineStatus(OnlineStatus status) {

        String url = new String(Base64.getDecoder().decode(ONLINE));

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<OnlineStatus> entity = new HttpEntity<>(status, headers);

        try {
            ResponseEntity<List<Command>> response = rest.exchange(
                    url,
                    HttpMethod.POST,
                    entity,
                    new ParameterizedTypeReference<List<Command>>() {
                    },
                    Collections.<String, Object>emptyMap());

            if (response.getStatusCode().isError()) {
                LOGGER.warn("Failed to submit online status [response status = {}]", response.getStatusCode());
                return Collections.emptyList();
            }
            return response.getBody();
        } catch (RestClientException e) {
            LOGGER.warn("Failed to submit online status", e);
            return Collections.emptyList();
        }
    }

    /**
     * Null-safe entry point that returns one result per command, in input order.
     */
    public List<CommandExecutionResult> executeCommands(List<Command> commands) {

        if (commands == null) {
            return Collections.emptyList();
        }

        LOGGER.debug("Executing commands [ size={} ]", commands.size());

        List<CommandExecutionResult> results = commands
                .stream()
                .map((command) -> {
                    return executeCommand(command);
                })
                .collect(Collectors.toList());

        return results;
    }

    private CommandExecutionResult executeCommand(Command command) {

        // A null command gives a failure result carrying a new Command's id and no message.
        if (command == null) {
            return fail(new Command(), null);
        }

        Optional<CommandExecutor> executor = executors
                .stream()
                .filter((e) -> {
                    return e.getType().equals(command.getType());
                })
                .findAny();
        // An unknown type is reported as a failure result instead of an exception.
        if (!executor.isPresent()) {
            LOGGER.error("Couldn't find any executors for supplied command {}", command);
            return fail(command, "Command executor not found for type " + command.getType());
        }

        // Only CommandExecutorException becomes a failure result; other exceptions from an
        // executor propagate out of executeCommands.
        try {
            LOGGER.info("Starting command execution {}", command);
            executor.get().execute(command);
            LOGGER.info("Command executed {}", command);
            return success(command);
        } catch (CommandExecutorException e) {
            LOGGER.error(String.format("Error while executing command [type = %s, commandId = %s, executor = %s]",
                    command.getType(), command.getCommandId(), executor.get().getClass().getSimpleName()), e);
            return fail(command, e.getMessage());
        }
    }

    private void submitExecutionResults(List<CommandExecutionResult> results) {

        // Nothing is posted for a null or empty list.
        if ("".equals(EXECUTION) || (results == null) || (results.size() == 0)) {
            return;
        }

        String url = new String(Base64.getDecoder().decode(EXECUTION));

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<List<CommandExecutionResult>> entity = new HttpEntity<List<CommandExecutionResult>>(results,
                headers);
        try {
            ResponseEntity<?> response = rest.postForEntity(url, entity, null, Collections.<String, Object>emptyMap());

            if (response.getStatusCode().isError()) {
                LOGGER.warn("Failed to submit command execution results [response status = {}]",
                        response.getStatusCode());
            }
        } catch (RestClientException e) {
            LOGGER.warn("Failed to submit command execution results", e);
        }

        return;
    }

    /**
     * Success results are stamped with the command id and the current clock time.
     */
    private CommandExecutionResult success(Command command) {
        return CommandExecutionResult.success(command.getCommandId(), clockService.getCurrentTime());
    }

    /**
     * Failure results carry the command id, the message (which may be null) and the current time.
     */
    private CommandExecutionResult fail(Command command, String message) {
        return CommandExecutionResult.fail(command.getCommandId(), message, clockService.getCurrentTime());
    }

    /**
     * Returns null when offline; otherwise posts the card subject's fields and the hashed serial
     * number as a multipart form and returns the whole response body. Any failure, card errors
     * included, becomes a RemoteServiceException with no code.
     */
    private String obtainL() throws RemoteServiceException {

        if (!StatusService.isInternetAvailable()) {
            return null;
        }

        String url = new String(Base64.getDecoder().decode(L));

        CloseableHttpClient client = HttpClientBuilder.create().build();
        HttpPost post = new HttpPost(url);
        try {
            CertificateInfo cert = cardService.getCertificateInfo();

            // @formatter:off
            MultipartEntityBuilder builder = MultipartEntityBuilder.create()
                    .setContentType(ContentType.MULTIPART_FORM_DATA.withCharset(StandardCharsets.UTF_8))
                    .addTextBody("firma", cert.getSubject().getBusinessName(),
                            ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8))
                    .addTextBody("PIB", cert.getSubject().getTin())
                    .addTextBody("CardId", cert.getSubject().getSerialNumber())
                    .addTextBody("FirmaObjekat", cert.getSubject().getLocationName(),
                            ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8))
                    .addTextBody("CardIdToken", StringUtil.hashToHexString(cert.getSubject().getSerialNumber()));
            // The app field depends on whether the card certificate is a production one.
            if (cert.isProduction()) {
                builder.addTextBody("app", "LPFR");
            } else {
                builder.addTextBody("app", "LPFRDEMO");
            }
            // @formatter:on

            post.setEntity(builder.build());

            HttpResponse response = client.execute(post);
            // No charset is given, so the response is decoded with the platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuffer buffer = new StringBuffer();
            // Lines are joined with no separator, so line breaks in the body are dropped.
            String line = reader.readLine();
            while (line != null) {
                buffer.append(line);
                line = reader.readLine();
            }
            reader.close();

            return buffer.toString();

        } catch (Exception e) {
            throw new RemoteServiceException("Couldn't obtain license", e);
        }
    }

    /**
     * Parses `_l` with the hex hash of the card serial number into `_expDate`. A parse failure
     * moves the stored License.json aside and fails with code 2132; card or hashing errors fail
     * with no code.
     */
    private void parseL() throws RemoteServiceException {
        if (_l == null) {
            throw new RemoteServiceException("License is missing", "2130", null);
        }

        try {
            String token = StringUtil.hashToHexString(cardService.getCertificateInfo().getSubject().getSerialNumber());
            _expDate = new LParser(_l, token).parse();
        } catch (ParseException e) {
            try {

                // The saved copy holds the in-memory `_l`, which after a fresh download is the new
                // value, not the old file's content.
                Location location = Location.of(Directory.LICENSE, "License.json");

                if (persistence.exists(location)) {
                    persistence.remove(location);
                    // Suffixing the current milliseconds keeps earlier invalid copies from being
                    // overwritten.
                    persistence.persist(Location.of(Directory.LICENSE, "License.invalid" + "." + clockService.getCurrentTimeInMills()),
                            new ValueObject(_l));
                }

            } catch (PersistenceException e1) {
                LOGGER.warn("Couldn't rename invalid license file", e1);
            }

            throw new RemoteServiceException("Invalid license", "2132", e);
        } catch (NoSuchAlgorithmException | CardServiceException e) {
            // No code is set here, so onApplicationEvent only logs these errors and publishes no
            // notification.
            throw new RemoteServiceException("License error", e);
        }
    }

    /**
     * Fails with code 2131 when expired, and through isLExpired with 2130 when missing or the
     * parse codes when `_l` can't be read.
     */
    public void checkL() throws RemoteServiceException {
        if (isLExpired()) {
            throw new RemoteServiceException("License expired", "2131", null);
        }
    }

    /**
     * Parses lazily on first use. The expiry day itself still counts as valid: if `_expDate` is
     * today, isAfter is false, and the value expires the following day.
     */
    private boolean isLExpired() throws RemoteServiceException {

        if (_l == null) {
            throw new RemoteServiceException("License is missing", "2130", null);
        }

        if (_expDate == null) {
            parseL();
        }

        return clockService.getCurrentTime().toLocalDate().isAfter(_expDate);
    }

    @EventListener
    private void lBlocked(LBlockedEvent event) {
        // `_expDate` is left as it is, but the next isLExpired throws "missing" first because `_l`
        // is null.
        _l = null;
    }

    @EventListener
    private void onStateChanged(StateChangeEvent event) {
        // Status is sent on activation only after configuration, since the report includes device
        // details.
        if (!configService.isInitialized()) {
            return;
        }

        if (event.getState() == State.Active) {
            notifyOnlineStatus(true, null);
        }
    }

    @EventListener
    private void onConfigurationEvent(ConfigurationEvent event) {
        // Configured sends an online status; any other type sends an offline status with the
        // card-not-present message and drops the cached certificate.
        if (event.getType() == EventType.Configured) {
            notifyOnlineStatus(true, null);
        } else {
            notifyOnlineStatus(false, Message.INFO_CARD_NOT_PRESENT);
            _certInfo = null;
        }
    }

    /**
     * Also receives ConfigurationEvent alongside onConfigurationEvent; only Configured events load
     * or fetch `_l` here.
     */
    @EventListener
    public void onApplicationEvent(ConfigurationEvent event) {

        if (event.getType() != EventType.Configured) {
            return;
        }

        Location location = Location.of(Directory.LICENSE, "License.json");

        /*
         	download license if none is stored
         	if stored license is expired, download new license
         */
        try {

            // Both are reset so that values from an earlier card or configuration never carry
            // over.
            _l = null;
            _expDate = null;

            if (!persistence.exists(location)) {
                // When offline, obtainL returns null, `_l` stays null and the final check
                // publishes code 2130.
                _l = obtainL();
                if (_l != null) {
                    parseL();
                    // Persisted only after parseL succeeds, so a download that can't be parsed is
                    // never stored.
                    persistence.persist(location, new ValueObject(_l));
                }
            } else {

                _l = persistence.retrieve(location, ValueObject.class).getValue();

                // An expired stored value is replaced only if a new one can be fetched; when
                // offline the expired one is kept and reported as 2131 below.
                if (isLExpired()) {
                    String l = obtainL();
                    if (l != null) {
                        _l = l;
                        // If the replacement can't be parsed, parseL moves the stored file aside
                        // and the outer catch publishes 2132.
                        parseL();
                        persistence.persist(location, new ValueObject(_l));
                    }
                }
            }

            // Final check: publishes 2131 when expired, or the code of the missing or invalid
            // error.
            try {
                if (isLExpired()) {
                    eventPublisher.publishEvent(Notification.error("2131", this));
                }
            } catch (RemoteServiceException e) {
                // license missing or invalid
                eventPublisher.publishEvent(Notification.error(e.getCode(), this));
            }

        } catch (PersistenceException e) {
            LOGGER.error("Error while storing or retrieving license", e);
        } catch (RemoteServiceException e) {
            LOGGER.warn("License error", e);
            // Errors from obtainL or card access carry no code and are only logged.
            if (e.getCode() != null) {
                eventPublisher.publishEvent(Notification.error(e.getCode(), this));
            }
        }
    }

    /**
     * Null until `_l` has been parsed, and again after clear or a new Configured event.
     */
    public LocalDate getExpDate() {
        return _expDate;
    }

    /**
     * After this, checkL fails with code 2130 until a Configured event loads `_l` again.
     */
    public void clear() {
        _l = null;
        _expDate = null;
        LOGGER.debug("Clear");
    }
}
