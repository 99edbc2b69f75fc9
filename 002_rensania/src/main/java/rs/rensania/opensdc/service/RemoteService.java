/*
 * Sends device status, error reports, command results and stored invoices to remote HTTP
 * endpoints, and loads and checks the expiring value kept in _l. Error reports are first written
 * as JSON files under log/errors, then posted and deleted later by submitErrors; reportError posts
 * directly, on a new thread, only when the file write fails. submitStatus builds an OnlineStatus
 * from card, configuration, audit and persistence data and posts it. Returned commands whose UID
 * matches the card certificate serial number run through the injected CommandExecutor list, and
 * their results are posted back. The fields _l, _expDate and _certInfo are shared state written by
 * the event listeners and read by checkL, getExpDate and submitStatus, with _expDate filled lazily
 * by parseL.
 */
package rs.rensania.opensdc.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static rs.rensania.opensdc.persistence.Directory.AUDIT;
import static rs.rensania.opensdc.persistence.Directory.AUDIT_PENDING;
import static rs.rensania.opensdc.persistence.Directory.CONFIG;
import static rs.rensania.opensdc.persistence.Directory.LICENSE;
import static rs.rensania.opensdc.persistence.Directory.TEMP_BI;
import static rs.rensania.opensdc.service.StatusService.isInternetAvailable;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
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
import rs.rensania.opensdc.event.LBlockedEvent;
import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.event.StateChangeEvent;
import rs.rensania.opensdc.event.UpdateLEvent;
import rs.rensania.opensdc.exception.CardServiceException;
import rs.rensania.opensdc.exception.CommandExecutorException;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.exception.RemoteServiceException;
import rs.rensania.opensdc.logging.LazyErrorFileAppender;
import rs.rensania.opensdc.model.audit.AuditParams;
import rs.rensania.opensdc.model.audit.EndAuditRecord;
import rs.rensania.opensdc.model.command.internal.Command;
import rs.rensania.opensdc.model.command.internal.CommandExecutionResult;
import rs.rensania.opensdc.model.configuration.ValueObject;
import rs.rensania.opensdc.model.error.ErrorDTO;
import rs.rensania.opensdc.model.invoice.InvoiceRequestDTO;
import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.opensdc.model.report.InvoiceComplete;
import rs.rensania.opensdc.model.security.CertificateInfo;
import rs.rensania.opensdc.model.status.LastInvoiceInfo;
import rs.rensania.opensdc.model.status.OnlineStatus;
import rs.rensania.opensdc.model.status.OnlineStatus.Message;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.service.CardService.State;
import rs.rensania.opensdc.util.LParser;
import rs.rensania.opensdc.util.StringUtil;

/** Manages communication with remote server */
@Service
public class RemoteService {

  private static final Logger LOGGER = LoggerFactory.getLogger(RemoteService.class);

  private static final String LOG_DIR = "log";
  /**
   * The path is relative, so it resolves against the process working directory; reportError writes
   * here and submitErrors reads from here.
   */
  private static final String ERRORS_DIR = LOG_DIR + File.separator + "errors";

  /**
   * The prefix is 36 characters long, a multiple of four, with no padding, so each concatenated
   * constant decodes to the decoded prefix followed by the decoded suffix; every use site decodes
   * with Base64.getDecoder before sending.
   */
  private static final String first = "aHR0cDovL2xpY2VuY2VzLm15b2ZmaWNlLnJz";
  private static final String ONLINE = first + "L0xQRlJTdGF0dXMucGhw";
  private static final String L = first + "L2dldExQRlJMaWNlbmNlLnBocA==";
  private static final String ERROR = first + "L0xQRlJFcnJvci5waHA=";
  private static final String EXECUTION = first + "L0NvbW1hbmRSZXBvcnQucGhw";

  private ConfigService configService;
  private ClockService clockService;
  private CardService cardService;
  private PersistenceService persistence;
  private AuditService auditService;
  private StatusService statusService;
  private ObjectMapper objectMapper;
  private ApplicationEventPublisher eventPublisher;
  /**
   * Each executor is matched to a command by comparing getType with the command type; if several
   * share a type, findAny may pick any of them.
   */
  private List<CommandExecutor> executors;
  private RestTemplateBuilder restBuilder;

  /**
   * When false, reportError returns before writing or posting anything; submitErrors does not read
   * this flag and still sends files already on disk.
   */
  @Value("${report-errors:true}")
  private boolean reportErrors;

  /**
   * Read only to fill the agentEnabled field of each OnlineStatus.
   */
  @Value("${enable-agent:true}")
  private boolean agentEnabled;

  /**
   * Null until initializeRestTemplate runs after construction; every remote call except obtainL
   * goes through it.
   */
  private RestTemplate rest;

  /**
   * Raw value read from or written to License.json; null means it is missing, and isLExpired and
   * parseL then throw code 2130.
   */
  private String _l;
  /**
   * Cached result of parseL; it is reset to null whenever _l is reloaded on configuration or by
   * clear, so the next isLExpired call parses again.
   */
  private LocalDate _expDate;
  /**
   * Last certificate info captured by submitStatus while a card was present; it is kept between
   * calls, so status can still be sent after the card is removed, and it is cleared in preDestroy.
   */
  private CertificateInfo _certInfo;

  /**
   * Only stores the dependencies; the RestTemplate is built later by initializeRestTemplate, so no
   * remote call works before post-construction.
   */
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

  /**
   * Gives the LazyErrorFileAppender instances that exist at this point a reference to this
   * service.
   */
  @PostConstruct
  private void bindAppender() {
    // hookup remote service to lazy error file appender
    LazyErrorFileAppender.getInstances().forEach(appender -> appender.setRemoteService(this));
  }

  @PostConstruct
  private void initializeRestTemplate() {
    // Adds a UTF-8 string converter and sets a 10 second connect and 30 second read timeout; these
    // limit how long the synchronized submitStatus and submitErrors can block.
    rest =
        restBuilder
            .additionalMessageConverters(new StringHttpMessageConverter(StandardCharsets.UTF_8))
            .setConnectTimeout(Duration.ofMillis(10_000))
            .setReadTimeout(Duration.ofMillis(30_000))
            .build();
  }

  @PreDestroy
  private void preDestroy() {

    // Sends one last status with online false, so any commands the server returns are ignored;
    // _certInfo is cleared only after this call.
    submitStatus(false, Message.INFO_APPLICATION_EXITED);
    _certInfo = null;
  }

  public RestTemplate getRestTemplate() {
    return rest;
  }

  /**
   * Reports an error
   *
   * <ol>
   *   <li>adds more meta to the error
   *   <li>attempts to store it to file
   *   <li>if attempt unsuccessful submits it to remote server
   * </ol>
   *
   * @param builder builder containing basic error info
   */
  public void reportError(ErrorDTO.Builder builder) {

    // The directory is created only when reporting is enabled.
    if (!reportErrors) {
      LOGGER.debug("Skipping error report");
      return;
    }

    // make sure directory exits
    File errorsDir = new File(ERRORS_DIR);
    if (!errorsDir.exists()) {
      // The result of mkdirs is not checked; if creation fails, the later write throws IOException
      // and the error is posted directly instead.
      errorsDir.mkdirs();
    }

    // try add subject and card info to error
    try {
      // A card failure only leaves the subject and card info out; the report still proceeds.
      if (cardService.isCardPresent()) {
        builder
            .withSubject(cardService.getCertificateInfo().getSubject())
            .withCardInfo(cardService.getTerminalInfo());
      }
    } catch (CardServiceException e) {
      LOGGER.warn("Couldn't get subject and card info", e);
    }

    // try add application data to error
    try {
      // A non-empty build is appended after "-b"; for example, version 1.0 with build 42 becomes
      // 1.0-b42.
      String build = configService.getBuild().equals("") ? "" : "-b" + configService.getBuild();
      builder
          .withApplication(configService.getApplicationName())
          .withVersion(configService.getVersion() + build);
    } catch (Exception e) {
      LOGGER.warn("Couldn't get application info", e);
    }

    // try add device mrc to error
    try {
      // The serial number is added only when configService reports it is initialized; any
      // exception just leaves it out.
      if (configService.isInitialized()) {
        builder.withDeviceSerialNumber(configService.getMrc());
      }
    } catch (Exception e) {
      LOGGER.warn("Couldn't get device serial number", e);
    }

    // build error
    ErrorDTO error =
        builder
            .withTimeStamp(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(clockService.getCurrentTime()))
            .build();

    // The file is named by the current millisecond timestamp plus ".json", the suffix that
    // submitErrors filters on.
    try {
      // try write error to file
      writeErrorToFile(new File(ERRORS_DIR + File.separator + clockService.getCurrentTimeInMills() + ".json"), error);
    } catch (IOException e) {

      // The fallback post runs on a new thread with a null file, so the caller does not wait on
      // HTTP timeouts and no file deletion is attempted.
      LOGGER.warn("Couldn't store error to file", e);

      // submit error to remote server
      new Thread(() -> submitError(error, null)).start();
    }
  }

  /** writes error to file */
  private void writeErrorToFile(File file, ErrorDTO error)
      throws JsonGenerationException, JsonMappingException, IOException {

    // Writes pretty-printed JSON through the shared ObjectMapper, overwriting any existing file
    // with the same name.
    objectMapper.writerWithDefaultPrettyPrinter().writeValue(file, error);

    LOGGER.debug("Error stored [path = {}]", file.getPath());
  }

  /** retrieve error from file */
  private ErrorDTO retrieveErrorFromFile(File file)
      throws JsonParseException, JsonMappingException, IOException {

    // Deserializes the same JSON shape that writeErrorToFile produces.
    ErrorDTO object = objectMapper.readValue(file, ErrorDTO.class);

    LOGGER.debug("Error retrieved [path = {}]", file.getPath());

    return object;
  }

  /**
   * submits error to remote server
   *
   * @param error error to submit
   * @param file if non-null will try to delete file upon successful submit
   */
  private void submitError(ErrorDTO error, File file) {

    // reporting endpoint url
    String url = new String(Base64.getDecoder().decode(ERROR));

    // construct http request
    HttpHeaders headers = new HttpHeaders();
    // The JSON content type makes the RestTemplate serialize the ErrorDTO as the request body.
    headers.setContentType(MediaType.APPLICATION_JSON);

    HttpEntity<ErrorDTO> entity = new HttpEntity<>(error, headers);

    // A null response type is passed, so only the status code of the reply is used.
    try {

      // post request
      ResponseEntity<?> response = rest.postForEntity(url, entity, null, Collections.emptyMap());

      // The file is deleted only after a non-error status; on failure it stays on disk for the
      // next submitErrors pass.
      if (!response.getStatusCode().isError()) {

        // try delete error file
        if (file != null) {
          if (file.delete()) {
            LOGGER.debug("Error deleted [path = {}]", file.getPath());
          } else {
            LOGGER.debug("Couldn't delete error [path = {}]", file.getPath());
          }
        }

      } else {

        LOGGER.warn("Failed to submit error [response status = {}]", response.getStatusCode());
      }

    } catch (RestClientException e) {
      // RestClientException is caught here, so a failed post only logs a warning and does not
      // reach the caller.
      LOGGER.warn("Failed to submit error: {}", e.getMessage());
    }
  }

  /** Tries to submits any stored errors to remote server */
  public synchronized void submitErrors() {

    // With no network the stored files stay in place for a later call.
    if (!isInternetAvailable()) return;

    File errorsDir = new File(ERRORS_DIR);

    // check if errors directory exists
    if (!(errorsDir.exists() && errorsDir.isDirectory())) {
      return;
    }

    // listFiles is safe to dereference here because the directory check above has already passed.
    File[] errors = errorsDir.listFiles();

    if (errors.length == 0) return;

    // The directory is listed again below, and only names ending in ".json" are read and submitted
    // one at a time.
    LOGGER.debug("Submitting errors");

    // iterate all json errors
    Arrays.asList(errorsDir.listFiles())
        .stream()
        .filter(file -> file.getName().endsWith(".json"))
        .forEach(
            file -> {
              try {

                // retrieve error from file
                ErrorDTO error = retrieveErrorFromFile(file);

                // submit error to remote server
                submitError(error, file);

              } catch (IOException e) {
                // A file that cannot be read is logged and left in place, so it is tried again on
                // every later pass.
                LOGGER.warn("Couldn't retrieve error from file", e);
              } catch (RestClientException e) {
                LOGGER.warn("Couldn't submit error", e);
              }
            });

    // if error directory is empty delete it
    if (errorsDir.listFiles().length == 0) errorsDir.delete();
  }

  /**
   * Builds and posts one status snapshot and, when online is true, runs the commands the server
   * returns. It returns without posting if reading the card throws, or if no certificate info has
   * ever been captured. Optional sections that fail add a Message to the status instead of
   * aborting it. The method is synchronized, so calls from state changes, preDestroy and outside
   * callers run one after another.
   */
  public synchronized void submitStatus(boolean online, Message message) {

    // construct status using builder pattern
    OnlineStatus.Builder builder =
        OnlineStatus.builder()
            .withOnline(online)
            .withConfigured(configService.isInitialized())
            .withAgentEnabled(agentEnabled)
            .withTimeStamp(
                DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(clockService.getCurrentTime()))
            .withUpTime(statusService.getUpTime())
            .withExpDate(_expDate);

    // append message
    if (message != null) builder.withMessage(message);

    // append issuer and card info (if card is present)
    try {
      // _certInfo is refreshed only while a card is present; otherwise the value from an earlier
      // call is reused.
      if (cardService.isCardPresent()) {
        builder.withCardInfo(cardService.getTerminalInfo());
        _certInfo = cardService.getCertificateInfo();
      }
    } catch (Exception e) {
      LOGGER.warn("Failed to get certificate info", e);
      // Any exception while reading the card aborts the whole submission, not just this section.
      return;
    }

    // check if certificate info is set
    if (_certInfo == null) {
      // Before any card has been seen, _certInfo is null and nothing is sent.
      return;
    }

    // build audit info
    OnlineStatus.AuditInfo.Builder auditInfoBuilder = OnlineStatus.AuditInfo.builder();

    // build audit info
    if (cardService.isCardPresent()) {

      try {
        // append available amount status
        auditInfoBuilder.withAmountStatus(cardService.getAmountStatus());
      } catch (Exception e) {
        LOGGER.warn("Failed to get amount status", e);
        builder.withMessage(Message.ERROR_AMOUNT_STATUS_FAILED);
      }

      // The unapproved count is sent as -1 when AuditParams has auditing disabled, which tells it
      // apart from a real count of zero.
      try {
        // append audit info to online status
        auditInfoBuilder
            .withPendingPackages(auditService.getPendingPackagesCount())
            .withUnapprovedPackages(
                !configService.getConfiguration(AuditParams.class).isAuditDisabled()
                    ? auditService.getUnapprovedPackagesCount()
                    : -1)
            .withRejectedPackages(auditService.getRejectedPackagesCount());

        // get oldest pending package time
        persistence
            .getFiles(AUDIT_PENDING)
            .stream()
            .min(Comparator.comparingLong(File::lastModified))
            .ifPresent(
                f ->
                    auditInfoBuilder.withOldestPendingTime(
                        LocalDateTime.ofInstant(
                            Instant.ofEpochMilli(f.lastModified()), ClockService.ZONE_ID)));
      } catch (Exception e) {
        LOGGER.warn("Failed to analyze packages", e);
        builder.withMessage(Message.ERROR_PACKAGES_COUNT_FAILED);
      }

      try {
        // add missing packages to audit state
        Location missingPackagesLocation = Location.of(AUDIT, "missing-packages.json");

        // The missing-packages record is optional: when it is absent the field is left unset, and
        // only a read failure adds a message.
        if (persistence.exists(missingPackagesLocation)) {

          List<Integer> missingPackages =
              persistence.retrieve(missingPackagesLocation, new TypeReference<List<Integer>>() {});

          auditInfoBuilder.withMissingPackages(missingPackages);
        }

      } catch (PersistenceException e) {
        // do nothing, but notify the monitoring tool
        LOGGER.warn("Failed to read missing packages info");
        builder.withMessage(Message.ERROR_MISSING_PACKAGES_RECORD_FAILED);
      }

      try {
        // add last reset record to audit state
        EndAuditRecord endAudit =
            persistence.retrieve(Location.of(AUDIT, "end-audit.json"), EndAuditRecord.class);

        auditInfoBuilder.withLastReset(endAudit);

      } catch (PersistenceException e) {
        LOGGER.warn("Failed to get EndAuditRecord");
        builder.withMessage(Message.ERROR_END_AUDIT_RECORD_FAILED);
      }

      try {
        // add last signed invoice info
        if (persistence.exists(Location.of(null, "last.json"))) {
          LastInvoiceInfo invoiceInfo =
              persistence.retrieve(Location.of(null, "last.json"), LastInvoiceInfo.class);
          builder.withLastInvoice(invoiceInfo);
        }
      } catch (PersistenceException e) {
        LOGGER.warn("Failed to retrieve last signed invoice", e);
        builder.withMessage(Message.ERROR_LAST_INVOICE_RECORD_FAILED);
      }
    }

    // add certificate and audit info to online status
    builder
        .withProduction(_certInfo.isProduction())
        .withSubject(_certInfo.getSubject())
        .withApi(_certInfo.getBaseUri())
        .withAudit(auditInfoBuilder.build());

    // try add application info
    try {
      String build = configService.getBuild().equals("") ? "" : "-b" + configService.getBuild();
      builder
          .withApplication(configService.getApplicationName())
          .withVersion(configService.getVersion() + build)
          .withEnv(configService.getEnv());
    } catch (Exception e) {
      LOGGER.warn("Couldn't get application info", e);
      builder.withMessage(Message.ERROR_APPLICATION_INFO_FAILED);
    }

    // try add pin verified info
    try {
      // Any exception from checkPinEntered is reported as PIN not verified rather than as an
      // error.
      cardService.checkPinEntered();
      builder.withPinVerified(true);
    } catch (Exception e) {
      builder.withPinVerified(false);
    }

    // try add device mrc to online status
    try {
      builder.withDeviceSerialNumber(configService.getMrc());
    } catch (Exception e) {
      LOGGER.warn("Couldn't get device serial number", e);
      builder.withMessage(Message.ERROR_SERIAL_NUMBER_FAILED);
    }

    // submit online status and collect commands
    List<Command> commands = submitOnlineStatus(builder.build());

    // A null here comes from a response with no body; error statuses and exceptions give an empty
    // list instead.
    if (commands == null) return;

    // execute commands only if systems is online
    if (online) {

      // find unaccepted
      List<CommandExecutionResult> rejected =
          commands
              .stream()
              .filter(c -> !_certInfo.getSubject().getSerialNumber().equals(c.getUid()))
              .map(command -> fail(command, "Wrong UID"))
              .collect(Collectors.toList());

      // find accepted
      List<Command> accepted =
          commands
              .stream()
              .filter(c -> _certInfo.getSubject().getSerialNumber().equals(c.getUid()))
              .collect(Collectors.toList());

      // execute accepted commands
      List<CommandExecutionResult> results = executeCommands(accepted);

      // submit accepted results
      submitExecutionResults(results);

      // submit rejected results if present
      submitExecutionResults(rejected);
    }
  }

  /**
   * Submits online status
   *
   * @param status online status
   * @return {@code List<Command>} received commands from the server or {@code
   *     Collections.emptyList()} the empty list if there is no commands an exception occurred.
   */
  private List<Command> submitOnlineStatus(OnlineStatus status) {

    // online status endpoint
    String url = new String(Base64.getDecoder().decode(ONLINE));

    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_JSON);

    HttpEntity<OnlineStatus> entity = new HttpEntity<>(status, headers);

    try {

      // The ParameterizedTypeReference lets the JSON array in the reply deserialize into a List of
      // Command; the body can still be null.
      ResponseEntity<List<Command>> response =
          rest.exchange(
              url,
              HttpMethod.POST,
              entity,
              new ParameterizedTypeReference<List<Command>>() {},
              Collections.emptyMap());

      if (response.getStatusCode().isError()) {

        LOGGER.warn(
            "Failed to submit online status [response code = {}]", response.getStatusCode());

        // The empty list on failure means callers run no commands; only a bodiless success yields
        // null.
        return Collections.emptyList();
      }

      // return commands List<Command>
      return response.getBody();

    } catch (RestClientException e) {

      LOGGER.warn("Failed to submit online status: {}", e.getMessage());

      return Collections.emptyList();
    }
  }

  /**
   * Executes list of commands
   *
   * @param commands list of commands for execution
   * @return list of command execution results
   */
  public List<CommandExecutionResult> executeCommands(List<Command> commands) {

    // Returns one result per command, in input order.
    if (commands == null) return Collections.emptyList();

    LOGGER.debug("Executing commands [ size={} ]", commands.size());

    // execute commands and collect execution results
    List<CommandExecutionResult> results =
        commands.stream().map(command -> executeCommand(command)).collect(Collectors.toList());

    return results;
  }

  private CommandExecutionResult executeCommand(Command command) {

    // A null command gets a failure built from a fresh Command, so the result carries that
    // object's command id.
    if (command == null) return fail(new Command(), null);

    // find appropriate executor
    Optional<CommandExecutor> executor =
        executors.stream().filter(e -> e.getType().equals(command.getType())).findAny();

    // check for command executor
    if (!executor.isPresent()) {
      LOGGER.warn("Couldn't find any executors for supplied command {}", command);
      return fail(command, "Command executor not found for type " + command.getType());
    }

    // Only CommandExecutorException is turned into a failed result; any other exception from
    // execute propagates out of executeCommands and submitStatus.
    try {

      LOGGER.info("Starting command execution {}", command);

      // process execution
      executor.get().execute(command);

      LOGGER.info("Command executed {}", command);

      return success(command);

    } catch (CommandExecutorException e) {

      LOGGER.warn(
          String.format(
              "Error while executing command [type = %s, commandId = %s, executor = %s]",
              command.getType(), command.getCommandId(), executor.get().getClass().getSimpleName()),
          e);

      return fail(command, e.getMessage());
    }
  }

  /**
   * Submits command execution results
   *
   * @param results command execution results
   */
  private void submitExecutionResults(List<CommandExecutionResult> results) {

    // Null or empty result lists send no request.
    if (EXECUTION.equals("") || results == null || results.size() == 0) return;

    // url of the endpoint
    String url = new String(Base64.getDecoder().decode(EXECUTION));

    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_JSON);

    // to entity
    HttpEntity<List<CommandExecutionResult>> entity = new HttpEntity<>(results, headers);

    try {
      ResponseEntity<?> response = rest.postForEntity(url, entity, null, Collections.emptyMap());

      if (response.getStatusCode().isError()) {

        LOGGER.warn(
            "Failed to submit command execution results [response code = {}]",
            response.getStatusCode());
      }
    } catch (RestClientException e) {
      LOGGER.warn("Failed to submit command execution results: {}", e.getMessage());
    }
  }

  private CommandExecutionResult success(Command command) {
    // Both success and fail stamp the result with the current clock time and the command id.
    return CommandExecutionResult.success(command.getCommandId(), clockService.getCurrentTime());
  }

  private CommandExecutionResult fail(Command command, String message) {
    return CommandExecutionResult.fail(
        command.getCommandId(), message, clockService.getCurrentTime());
  }

  /**
   * Fetches a new value for _l from the remote endpoint, or returns null when there is no network;
   * callers treat null as keeping the current value. It posts a multipart form of certificate
   * subject fields plus a hex hash of the serial number. Any exception, including card errors, is
   * wrapped in a RemoteServiceException with no code.
   */
  private String obtainL() throws RemoteServiceException {

    if (!isInternetAvailable()) return null;

    String url = new String(Base64.getDecoder().decode(L));

    // A separate Apache HttpClient is used here instead of the RestTemplate, so the timeouts
    // configured in initializeRestTemplate do not apply.
    CloseableHttpClient client = HttpClientBuilder.create().build();
    HttpPost post = new HttpPost(url);

    try {

      final CertificateInfo cert = cardService.getCertificateInfo();

      // The business and location names are sent with an explicit UTF-8 text content type; the
      // other fields use the builder default.
      MultipartEntityBuilder builder =
          MultipartEntityBuilder.create()
              .setContentType(ContentType.MULTIPART_FORM_DATA.withCharset(UTF_8))
              .addTextBody(
                  "firma",
                  cert.getSubject().getBusinessName(),
                  ContentType.TEXT_PLAIN.withCharset(UTF_8))
              .addTextBody("PIB", cert.getSubject().getTin())
              .addTextBody("CardId", cert.getSubject().getSerialNumber())
              .addTextBody(
                  "FirmaObjekat",
                  cert.getSubject().getLocationName(),
                  ContentType.TEXT_PLAIN.withCharset(UTF_8))
              .addTextBody(
                  "CardIdToken", StringUtil.hashToHexString(cert.getSubject().getSerialNumber()));

      // The "app" field depends on whether the certificate is a production certificate.
      if (cert.isProduction()) {
        builder.addTextBody("app", "LPFR");
      } else {
        builder.addTextBody("app", "LPFRDEMO");
      }

      post.setEntity(builder.build());

      HttpResponse response = client.execute(post);
      BufferedReader reader =
              new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

      // Lines are joined with no separator, so a two-line reply "ab" and "cd" becomes "abcd".
      StringBuffer buffer = new StringBuffer();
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
   * Derives _expDate from _l using a hex hash of the card serial number as the token, so a
   * readable card is required. On a ParseException, an existing License.json is removed, the value
   * of _l is saved as License.invalid.<millis>, and code 2132 is thrown. Hashing or card failures
   * throw a RemoteServiceException with no code.
   */
  private void parseL() throws RemoteServiceException {

    if (_l == null) throw new RemoteServiceException("License is missing", "2130", null);

    try {
      String token =
          StringUtil.hashToHexString(
              cardService.getCertificateInfo().getSubject().getSerialNumber());

      _expDate = new LParser(_l, token).parse();

    } catch (ParseException e) {

      // rename invalid license
      try {
        Location location = Location.of(LICENSE, "License.json");
        if (persistence.exists(location)) {
          persistence.remove(location);
          persistence.persist(
              Location.of(LICENSE, "License.invalid." + clockService.getCurrentTimeInMills()),
              new ValueObject(_l));
        }
      } catch (PersistenceException e1) {
        LOGGER.warn("Couldn't rename invalid license file", e);
      }

      throw new RemoteServiceException("Invalid license", "2132", e);
    } catch (NoSuchAlgorithmException | CardServiceException e) {
      throw new RemoteServiceException("License error", e);
    }
  }

  /**
   * Besides code 2131 for expiry, this also passes on 2130 when _l is missing and 2132 when
   * parsing fails.
   */
  public void checkL() throws RemoteServiceException {
    if (isLExpired()) {
      throw new RemoteServiceException("License expired", "2131", null);
    }
  }

  private boolean isLExpired() throws RemoteServiceException {

    if (_l == null) throw new RemoteServiceException("License is missing", "2130", null);

    // The date is parsed only once per value of _l; later calls use the cached _expDate.
    if (_expDate == null) parseL();

    // isAfter means the expiration day itself still counts as valid; the check returns true only
    // from the following day on.
    return clockService.getCurrentTime().toLocalDate().isAfter(_expDate);
  }

  public boolean isBIActivated() {

    // BI counts as active only when persistence is initialized and CONFIG/BI.json exists; an
    // access error is logged and treated as inactive.
    if (!persistence.isInitialized()) return false;

    try {
      return persistence.exists(Location.of(CONFIG, "BI.json"));
    } catch (PersistenceException e) {
      LOGGER.error("Failed to access BI location", e);
      return false;
    }
  }

  public void saveForBI(InvoiceRequestDTO request, InvoiceResponse response) {

    // Nothing is stored while BI is inactive, so invoices signed before activation are never sent.
    if (!isBIActivated()) return;

    if (request == null || response == null) {
      LOGGER.warn("Failed to save invoice. Both request and response must not be null");
      return;
    }

    // build invoice complete object
    InvoiceComplete invoice = new InvoiceComplete(request, response);

    try {
      // store invoice
      persistence.persist(Location.of(TEMP_BI, response.getInvoiceNumber()), invoice);
    } catch (PersistenceException e) {
      LOGGER.warn("Failed to save invoice for BI", e);
    }
  }

  /** Submits invoice for BI */
  public void submitForBI() {

    if (!isBIActivated()) return;

    if (!isInternetAvailable()) return;

    LOGGER.info("Submitting invoices for BI");

    try {

      File dir = persistence.getDirectory(TEMP_BI);

      if (!(dir.exists() && dir.isDirectory())) {
        return;
      }

      // get api endpoint
      ValueObject object = persistence.retrieve(Location.of(CONFIG, "BI.json"), ValueObject.class);

      // list all invoices
      File[] invoices = dir.listFiles();

      // An empty directory is only logged; the loop below then runs zero times.
      if (invoices.length == 0) LOGGER.debug("No pending invoices for BI");

      // iterate over invoices
      for (int i = 0; i < Integer.min(invoices.length, 10); i++) {

        try {
          // read invoice from file
          InvoiceComplete invoice = persistence.retrieve(invoices[i], InvoiceComplete.class);

          // send request
          ResponseEntity<?> response = rest.postForEntity(object.getValue(), invoice, String.class);

          if (response.getStatusCode().isError()) {
            LOGGER.warn(
                "Failed to post invoice for BI [response code = {}]", response.getStatusCode());
          } else {
            // A file is deleted only after a non-error status, so failed invoices are retried
            // later.
            invoices[i].delete();
          }

        } catch (RestClientException e) {
          LOGGER.warn("Failed to post invoice for BI: {}", e.getMessage());
        } catch (PersistenceException e) {
          LOGGER.warn("Failed to read invoice for BI: {}", e.getMessage());
        }
      }

    } catch (PersistenceException e) {
      LOGGER.error("Failed to read invoices for BI", e);
    }
  }

  @EventListener
  private void updateL(UpdateLEvent event) {
    // When offline, obtainL returns null and the current value is kept. _l is replaced before
    // parseL runs, so if parsing throws, _l keeps the new value, parseL moves an existing
    // License.json aside, and nothing new is persisted.
    try {
      String l = obtainL();
      if (l != null) {
        _l = l;
        parseL();
        persistence.persist(Location.of(LICENSE, "License.json"), new ValueObject(_l));
      }
    } catch (RemoteServiceException | PersistenceException e) {
      LOGGER.error("Failed to update license", e);
    }
  }

  @EventListener
  private void lBlocked(LBlockedEvent event) {
    // Only _l is cleared; isLExpired checks _l first, so checkL throws 2130 until a new value is
    // loaded.
    _l = null;
  }

  @EventListener
  private void onStateChanged(StateChangeEvent event) {
    // Status is sent only after configuration, and only when the card state becomes Active.
    if (!configService.isInitialized()) return;

    if (event.getState() == State.Active) {
      submitStatus(true, null);
    }
  }

  /**
   * Obtains L on sdc initialization or reads local persisted license
   *
   * @param event application event
   */
  @EventListener
  public void onApplicationEvent(ConfigurationEvent event) {

    // Only Configured events are handled; other event types are ignored.
    if (event.getType() != ConfigurationEvent.EventType.Configured) return;

    Location location = Location.of(LICENSE, "License.json");

    try {

      // Both fields are reset so that nothing from a previous configuration remains and _expDate
      // is parsed again.
      _l = null;
      _expDate = null;

      // check if LPFR license already exists
      if (!persistence.exists(location)) {

        // retrieve L from online server
        _l = obtainL();

        // Without a stored file the value is fetched, parsed and then persisted; when offline, _l
        // stays null.
        if (_l != null) {

          parseL();

          persistence.persist(location, new ValueObject(_l));
        }

      } else {

        // read L from local persistence
        _l = persistence.retrieve(location, ValueObject.class).getValue();

        // check for expiration
        if (isLExpired()) {

          // try download new license
          String l = obtainL();

          // An expired stored value is replaced only when a new one can be downloaded; otherwise
          // the expired value stays.
          if (l != null) {

            // save down
            _l = l;

            parseL();

            // save new license locally
            persistence.persist(location, new ValueObject(_l));
          }
        }
      }

      // The final check publishes 2131 when expired, or the code thrown; for example, when offline
      // with no stored file, _l is null and isLExpired throws 2130, which is published.
      try {
        // check license expiration
        if (isLExpired()) {
          eventPublisher.publishEvent(Notification.error("2131", this));
        }
      } catch (RemoteServiceException e) {
        eventPublisher.publishEvent(Notification.error(e.getCode(), this));
      }

    } catch (PersistenceException e) {

      LOGGER.error("Error while storing or retrieving license", e);

    } catch (RemoteServiceException e) {

      LOGGER.warn("License error", e);

      // Errors with codes, such as 2132 from parseL, are published; errors without a code, such as
      // card or hashing failures, are only logged.
      if (e.getCode() != null) {
        eventPublisher.publishEvent(Notification.error(e.getCode(), this));
      }
    }
  }

  public LocalDate getExpDate() {
    // Returns null until a value has been parsed since the last reset.
    return _expDate;
  }

  public void clear() {
    // After clear, checkL throws 2130 until another Configured or update event loads a value.
    _l = null;
    _expDate = null;
    LOGGER.debug("Clear");
  }
}
