/*
 * Reports this device's state to remote HTTP endpoints and acts on what comes back. reportError
 * writes errors as JSON files under log/errors, and submitErrors later posts those files and
 * deletes each one the server accepts. submitStatus builds a status snapshot and posts it; any
 * commands returned are run through the matching CommandExecutor, and their results are posted
 * back. saveForBI buffers signed invoices in a temp directory, and submitForBI forwards them in
 * small batches once a BI.json configuration exists. The last certificate info read from the card
 * is cached between status calls, and a single RestTemplate built after construction carries every
 * request.
 */
package rs.rensania.opensdc.service;

import static rs.rensania.opensdc.service.ClockService.ZONE_ID;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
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
import rs.rensania.opensdc.event.StateChangeEvent;
import rs.rensania.opensdc.exception.CardServiceException;
import rs.rensania.opensdc.exception.CommandExecutorException;
import rs.rensania.opensdc.exception.PersistenceException;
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
import rs.rensania.opensdc.model.status.OnlineStatus.AuditInfo;
import rs.rensania.opensdc.model.status.OnlineStatus.Builder;
import rs.rensania.opensdc.model.status.OnlineStatus.Message;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.service.CardService.State;
import rs.rensania.opensdc.util.InternetTool;

@Service public class RemoteService {

	private static final Logger LOGGER = LoggerFactory.getLogger(RemoteService.class);

	// Directories
	private static final String LOG_DIR = "log";
	/**
	 * Relative path, so it resolves against the process working directory; both reportError and
	 * submitErrors use it.
	 */
	private static final String ERRORS_DIR = LOG_DIR + File.separator + "errors";

	// REST endpoints (Base64 encoded)
	private static final String ONLINE = "aHR0cDovL2xpY2VuY2VzLm15b2ZmaWNlLnJzL0xQRlJTdGF0dXMucGhw";
	/**
	 * Like the other endpoint constants, it is decoded from Base64 into a URL string each time a
	 * request is made.
	 */
	private static final String ERROR = "aHR0cDovL2xpY2VuY2VzLm15b2ZmaWNlLnJzL0xQRlJFcnJvci5waHA=";
	private static final String EXECUTION = "aHR0cDovL2xpY2VuY2VzLm15b2ZmaWNlLnJzL0NvbW1hbmRSZXBvcnQucGhw";

	// Injected services
	private ConfigService configService;
	private ClockService clockService;
	private CardService cardService;
	private PersistenceService persistence;
	private AuditService auditService;
	private StatusService statusService;
	private SDCActivationService activationService;

	// Injected beans
	private ObjectMapper objectMapper;
	/**
	 * Every CommandExecutor bean Spring finds; executeCommand picks one whose getType equals the
	 * command's type.
	 */
	private List<CommandExecutor> executors;
	private RestTemplateBuilder restBuilder;

	// Injected properties
	@Value("${report-errors:true}") private boolean reportErrors;
	/**
	 * Only reported to the server inside the status; no other behaviour in this class depends on
	 * it.
	 */
	@Value("${enable-agent:true}") private boolean agentEnabled;


	// Others
	private RestTemplate rest;
	/**
	 * Certificate info from the last status call where a card was present. It is kept when the
	 * card is later removed, so status can still be sent for the last known subject. preDestroy
	 * clears it.
	 */
	private CertificateInfo _certInfo;

	/**
	 * Dependencies come through the constructor; the RestTemplate itself is built later in
	 * initializeRestTemplate.
	 */
	public RemoteService(
			ConfigService configService,
			ClockService clockService,
			SDCActivationService activationService,
			CardService cardService,
			PersistenceService persistence,
			AuditService auditService,
			StatusService statusService,
			ObjectMapper objectMapper,
			RestTemplateBuilder restBuilder,
			List<CommandExecutor> executors) {
		this.configService = configService;
		this.clockService = clockService;
		this.cardService = cardService;
		this.persistence = persistence;
		this.auditService = auditService;
		this.statusService = statusService;
		this.activationService = activationService;
		this.objectMapper = objectMapper;
		this.restBuilder = restBuilder;
		this.executors = executors;
	}

	@PostConstruct
	private void bindAppender() {
		// Gives each appender instance a reference to this service so the appenders can call back
		// into it; this runs once, after construction.
		LazyErrorFileAppender.getInstances().forEach(appender -> appender.setRemoteService(this));
	}

	@PostConstruct
	private void initializeRestTemplate() {
		// Builds the shared client with a UTF-8 string converter, a 10 s connect timeout and a 30
		// s read timeout. A request to an unreachable host therefore fails within these bounds
		// instead of blocking the caller indefinitely.
		rest = restBuilder
				.additionalMessageConverters(new StringHttpMessageConverter(StandardCharsets.UTF_8))
				.setConnectTimeout(Duration.ofMillis(10000))
				.setReadTimeout(Duration.ofMillis(30000))
				.build();
	}

	@PreDestroy
	private void preDestroy() {
		// Sends an offline status on shutdown; with online false, any commands in the response are
		// not executed.
		submitStatus(false, OnlineStatus.Message.INFO_APPLICATION_EXITED);
		_certInfo = null;
	}

	public RestTemplate getRestTemplate() {
		return rest;
	}

	// Errors

	/**
	 * Reports error remotely. Before sending it, error is decorated with additional properties if possible.
	 * First it will be stored to file system. If storing in log directory fails, it will try to send it directly.
	 *
	 * @param builder error, that is known at the moment of reporting
	 */
	public void reportError(ErrorDTO.Builder builder) {
		if (!reportErrors) {
			LOGGER.debug("Skipping error report");
			return;
		}

		// Created up front so the file write below has a directory to go into.
		File errorsDir = new File(ERRORS_DIR);
		if (!errorsDir.exists()) {
			errorsDir.mkdirs();
		}

		try {
			// Subject and terminal info are attached only when a card is inserted; a card failure
			// is logged and the report continues without them.
			if (cardService.isCardPresent()) {
				builder.withSubject(cardService.getCertificateInfo().getSubject())
					   .withCardInfo(cardService.getTerminalInfo());
			}
		}
		catch (CardServiceException e) {
			LOGGER.warn("Couldn't get subject and card info", e);
		}

		try {
			// Appends a build suffix only when a build is set, e.g. version 1.4 with build 12
			// becomes "1.4-b12".
			String build = configService.getBuild().equals("") ? "" : "-b" + configService.getBuild();
			builder.withApplication(configService.getApplicationName())
					.withVersion(configService.getVersion() + build);
		}
		catch (Exception e) {
			LOGGER.warn("Couldn't get application info", e);
		}

		try {
			// The serial number is read only once configuration is initialized.
			if (configService.isInitialized()) {
				builder.withDeviceSerialNumber(configService.getMrc());
			}
		}
		catch (Exception e) {
			LOGGER.warn("Couldn't get device serial number", e);
		}

		ErrorDTO error = builder.withTimeStamp(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(clockService.getCurrentTime()))
								.build();
		try {
			// The file name is the current epoch milliseconds plus ".json", so submitErrors, which
			// only picks up .json files, will find it.
			writeErrorToFile(new File(ERRORS_DIR + File.separator + clockService.getCurrentTimeInMills() + ".json"), error);
		}
		catch (IOException e) {
			LOGGER.warn("Couldn't store error to file", e);
			// If the file cannot be written, the error is sent once from a new thread so the
			// caller is not blocked by the HTTP call; with a null file, nothing is deleted
			// afterwards.
			new Thread(() -> submitError(error, null)).start();
		}
	}

	private void writeErrorToFile(File file, ErrorDTO error)
			throws JsonGenerationException, JsonMappingException, IOException {
		objectMapper.writerWithDefaultPrettyPrinter()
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
		String url = new String(Base64.getDecoder().decode(ERROR));
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		HttpEntity<ErrorDTO> entity = new HttpEntity<>(error, headers);
		try {
			// A null response type means the response body is discarded; only the status code is
			// checked.
			ResponseEntity<?> response = rest.postForEntity(url, entity, null, Collections.emptyMap());
			if (!response.getStatusCode().isError()) {
				// Errors sent directly have no stored file
				if (file != null) {
					// The stored file is removed only after a non-error response, so rejected or
					// unsent errors stay on disk for the next submitErrors run.
					if (file.delete()) {
						LOGGER.debug("Error deleted [path = {}]", file.getPath());
					}
					else {
						LOGGER.debug("Couldn't delete error [path = {}]", file.getPath());
					}
				}
			}
			else {
				LOGGER.warn("Failed to submit error [response status = {}]", response.getStatusCode());
			}
		}
		catch (RestClientException e) {
			LOGGER.warn("Failed to submit error: {}", e.getMessage());
		}
	}

	/**
	 * Reads stored errors from file system location, then tries to send them. If successful, they will be deleted.
	 *
	 */
	public synchronized void submitErrors() {
		// Returns without touching the files when offline, so stored errors are kept for a later
		// call.
		if (!StatusService.isInternetAvailable()) {
			return;
		}

		File errorsDir = new File(ERRORS_DIR);
		if (!errorsDir.exists() || !errorsDir.isDirectory()) {
			return;
		}

		File[] errors = errorsDir.listFiles();
		if (errors.length == 0) {
			return;
		}

		LOGGER.debug("Submitting errors");
		// Non-.json entries are skipped. A file that cannot be parsed is deleted so it is not
		// retried forever, while a failed send leaves the file in place.
		Arrays.asList(errorsDir.listFiles())
				.stream()
				.filter(file -> file.getName().endsWith(".json"))
				.forEach(file -> {
					try {
						ErrorDTO error = retrieveErrorFromFile(file);
						submitError(error, file);
					}
					catch (IOException e) {
						LOGGER.warn("Couldn't retrieve error from file. File will be deleted. " + file.getPath(), e);
						file.delete();
					}
					catch (RestClientException e) {
						LOGGER.warn("Couldn't submit error", e);
					}
				});

		// The errors directory is removed once every file in it has been sent or discarded;
		// reportError recreates it when needed.
		if (errorsDir.listFiles().length == 0) {
			errorsDir.delete();
		}

	}

	// Audit, status, exec report

	/*
	 * STATUS
	 */

	/**
	 * Submits online status. Response contains list of commands, which are executed when online.
	 * It includes:
	 *		- certificate info
	 *		- application info
	 *		- card info
	 *		- audit info
	 *		- last invoice info
	 */
	public synchronized void submitStatus(boolean online, Message message) {
		// Base builder
		Builder builder = OnlineStatus.builder()
				.withOnline(online)
				.withConfigured(configService.isInitialized())
 				.withAgentEnabled(agentEnabled)
				.withTimeStamp(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(clockService.getCurrentTime()))
			    .withUpTime(statusService.getUpTime())
			    .withExpDate(activationService.getExpDate());
		// A null message leaves the builder's message unset; later failure steps may still set
		// one.
		if (message != null) {
			builder.withMessage(message);
		}

		try {
			// Refreshes the cached certificate only when a card is present. If reading the card
			// throws, nothing is sent at all.
			if (cardService.isCardPresent()) {
				builder.withCardInfo(cardService.getTerminalInfo());
				_certInfo = cardService.getCertificateInfo();
			}
		}
		catch (Exception e) {
			LOGGER.warn("Failed to get certificate info", e);
			// Certificate is not available, nothing more to report
			return;
		}

		// Status needs a certificate; without a card ever having been read, no status is
		// submitted.
		if (_certInfo == null) {
			return;
		}

		builder.withCertExpDate(_certInfo.getEndDate()
				.toInstant()
				.atZone(ZONE_ID)
				.toLocalDate());

		// Audit info
		AuditInfo.Builder auditInfoBuilder = AuditInfo.builder();

		// Amount, package, reset and last-invoice details are gathered only with a card inserted.
		// Each block fails on its own and marks the status with its own error message instead of
		// aborting.
		if (cardService.isCardPresent()) {

			try {
				auditInfoBuilder.withAmountStatus(cardService.getAmountStatus());
			}
			catch (Exception e) {
				LOGGER.warn("Failed to get amount status", e);
				builder.withMessage(Message.ERROR_AMOUNT_STATUS_FAILED);
			}

			// Packages count
			try {
				// When auditing is disabled, the unapproved count is sent as -1 rather than
				// queried.
				auditInfoBuilder.withPendingPackages(auditService.getPendingPackagesCount())
						.withUnapprovedPackages(!configService.getConfiguration(AuditParams.class).isAuditDisabled()
								// Will be sent only if auditing is active
								? auditService.getUnapprovedPackagesCount() : -1)
						.withRejectedPackages(auditService.getRejectedPackagesCount());

				// The oldest pending package is the file with the smallest lastModified time; it
				// is converted to local time in ZONE_ID. With no pending files, the field stays
				// unset.
				persistence.getFiles(Directory.AUDIT_PENDING)
						.stream()
						.min(Comparator.comparingLong(File::lastModified))
						.ifPresent((f) -> auditInfoBuilder.withOldestPendingTime(LocalDateTime.ofInstant(Instant.ofEpochMilli(f.lastModified()), ZONE_ID)));

			}
			catch (Exception e) {
				LOGGER.warn("Failed to analyze packages", e);
				builder.withMessage(Message.ERROR_PACKAGES_COUNT_FAILED);
			}

			// Missing packages
			try {
				Location missingPackagesLocation = Location.of(Directory.AUDIT, "missing-packages.json");
				if (persistence.exists(missingPackagesLocation)) {
					List<Integer> missingPackages = persistence.retrieve(missingPackagesLocation, new TypeReference<List<Integer>>() {});
					auditInfoBuilder.withMissingPackages(missingPackages);
				}
			}
			catch (PersistenceException e) {
				LOGGER.warn("Failed to read missing packages info");
				builder.withMessage(Message.ERROR_MISSING_PACKAGES_RECORD_FAILED);
			}

			try {
				EndAuditRecord endAudit = persistence.retrieve(Location.of(Directory.AUDIT, "end-audit.json"), EndAuditRecord.class);
				auditInfoBuilder.withLastReset(endAudit);
			}
			catch (PersistenceException e) {
				LOGGER.warn("Failed to get EndAuditRecord");
				builder.withMessage(Message.ERROR_END_AUDIT_RECORD_FAILED);
			}
			
			// Last signed invoice
			try {
				// A null directory makes the location point to last.json at the persistence root.
				if (persistence.exists(Location.of(null, "last.json"))) {
					LastInvoiceInfo invoiceInfo = persistence.retrieve(Location.of(null, "last.json"), LastInvoiceInfo.class);
					builder.withLastInvoice(invoiceInfo);
				}
			}
			catch (PersistenceException e) {
				LOGGER.warn("Failed to retrieve last signed invoice", e);
				builder.withMessage(Message.ERROR_LAST_INVOICE_RECORD_FAILED);
			}
		}

		// The identity fields come from the cached certificate, so they are sent even when the
		// card is currently absent.
		builder.withProduction(_certInfo.isProduction())
			   .withSubject(_certInfo.getSubject())
			   .withApi(_certInfo.getBaseUri())
			   .withAudit(auditInfoBuilder.build());

		// Application info
		try {
			String build = configService.getBuild().equals("") ? "" : "-b" + configService.getBuild();
			builder.withApplication(configService.getApplicationName())
					.withVersion(configService.getVersion() + build)
					.withEnv(configService.getEnv());
		}
		catch (Exception e) {
			LOGGER.warn("Couldn't get application info", e);
			builder.withMessage(Message.ERROR_APPLICATION_INFO_FAILED);
		}

		try {
			// PIN state is probed by calling checkPinEntered: any exception counts as not
			// verified, and it is not logged.
			cardService.checkPinEntered();
			builder.withPinVerified(true);
		}
		catch (Exception e) {
			builder.withPinVerified(false);
		}

		try {
			builder.withDeviceSerialNumber(configService.getMrc());
		}
		catch (Exception e) {
			LOGGER.warn("Couldn't get device serial number", e);
			builder.withMessage(Message.ERROR_SERIAL_NUMBER_FAILED);
		}

		// MAC address
		builder.withMac(InternetTool.getMacAddress());

		// submitOnlineStatus returns an empty list on HTTP or client errors, so with no commands
		// both result posts below are skipped.
		List<Command> commands = submitOnlineStatus(builder.build());

		if (commands == null) {
			return;
		}

		// Commands are executed only for online submissions. Each command's uid must equal the
		// certificate subject's serial number; the others are not run and are reported as failed
		// with "Wrong UID".
		if (online) {
			// Filter commands and generate errors if uid is not matching
			List<CommandExecutionResult> rejected = commands.stream()
					.filter(c -> !_certInfo.getSubject().getSerialNumber().equals(c.getUid()))
					.map(command -> fail(command, "Wrong UID"))
					.collect(Collectors.toList());

			List<Command> accepted = commands.stream()
					.filter(c -> _certInfo.getSubject().getSerialNumber().equals(c.getUid()))
					.collect(Collectors.toList());

			// Accepted results are posted before rejected ones, as two separate requests; an empty
			// list sends nothing.
			List<CommandExecutionResult> results = executeCommands(accepted);

			submitExecutionResults(results);
			submitExecutionResults(rejected);
		}

	}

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
					new ParameterizedTypeReference<List<Command>>() {},
					Collections.emptyMap()); // No uri variables

			// Returns an empty command list on an error status; on success the body is returned as
			// is.
			if (response.getStatusCode().isError()) {
				LOGGER.warn("Failed to submit online status [response code = {}]", response.getStatusCode());
				return Collections.emptyList();
			}
			return response.getBody();
		}
		catch (RestClientException e) {
			LOGGER.warn("Failed to submit online status: {}", e.getMessage());
			return Collections.emptyList();
		}
	}

	/**
	 * Commands run sequentially in list order, and the results keep that order. Only
	 * CommandExecutorException is turned into a failed result; any other exception propagates to
	 * the caller.
	 */
	public List<CommandExecutionResult> executeCommands(List<Command> commands) {
		if (commands == null) {
			return Collections.emptyList();
		}

		LOGGER.debug("Executing commands [ size={} ]", commands.size());
		List<CommandExecutionResult> results = commands.stream()
				.map(command -> executeCommand(command))
				.collect(Collectors.toList());

		return results;
	}

	/**
	 * Executes command by searching available command executors.
	 *
	 * @param command command to execute
	 * @return Result of command execution
	 */
	private CommandExecutionResult executeCommand(Command command) {
		if (command == null) {
			// A null entry still produces a failure record, built from an empty Command and
			// carrying a null message.
			return fail(new Command(), null);
		}

		// If several executors share a type, findAny may return any of them.
		Optional<CommandExecutor> executor = executors.stream()
				.filter(candidate -> candidate.getType().equals(command.getType()))
				.findAny();

		if (!executor.isPresent()) {
			LOGGER.warn("Couldn't find any executors for supplied command {}", command);
			return fail(command, "Command executor not found for type " + command.getType());
		}

		try {
			LOGGER.info("Starting command execution {}", command);
			executor.get().execute(command);
			LOGGER.info("Command executed {}", command);
			return success(command);
		}
		catch (CommandExecutorException e) {
			LOGGER.warn(String.format("Error while executing command [type = %s, commandId = %s, executor = %s]",
										command.getType(), command.getCommandId(), executor.get().getClass().getSimpleName()),
			   e);
			return fail(command, e.getMessage());
		}

	}

	private void submitExecutionResults(List<CommandExecutionResult> results) {
		// Skips the request entirely for a null or empty result list.
		if (EXECUTION.equals("") || results == null || results.size() == 0) {
			return;
		}

		String url = new String(Base64.getDecoder().decode(EXECUTION));
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		HttpEntity<List<CommandExecutionResult>> entity = new HttpEntity<>(results, headers);
		try {
			ResponseEntity<?> response = rest.postForEntity(url, entity, null, Collections.emptyMap());
			if (response.getStatusCode().isError()) {
				LOGGER.warn("Failed to submit command execution results [response code = {}]", response.getStatusCode());
			}
		}
		catch (RestClientException e) {
			LOGGER.warn("Failed to submit command execution results: {}", e.getMessage());
		}
	}

	private CommandExecutionResult success(Command command) {
		// Both success and fail stamp the result with the current clock time and the command's id.
		return CommandExecutionResult.success(command.getCommandId(), clockService.getCurrentTime());
	}

	private CommandExecutionResult fail(Command command, String message) {
		return CommandExecutionResult.fail(command.getCommandId(), message, clockService.getCurrentTime());
	}

	public boolean isBIActivated() {
		// Returns false before persistence is initialized, so the BI methods do nothing until
		// then.
		if (!persistence.isInitialized()) {
			return false;
		}

		try {
			// The presence of BI.json alone activates BI; its value is read later as the target
			// URL.
			return persistence.exists(Location.of(Directory.CONFIG, "BI.json"));
		}
		catch (PersistenceException e) {
			LOGGER.error("Failed to access BI location", e);
			return false;
		}
	}

	//Business Intelligence
	public void saveForBI(InvoiceRequestDTO request, InvoiceResponse response) {
		if (!isBIActivated()) {
			return;
		}

		if (request == null || response == null) {
			LOGGER.warn("Failed to save invoice. Both request and response must not be null");
			return;
		}

		InvoiceComplete invoice = new InvoiceComplete(request, response);
		try {
			// Stored under the invoice number, so saving the same number again writes to the same
			// location.
			persistence.persist(Location.of(Directory.TEMP_BI, response.getInvoiceNumber()), invoice);
		}
		catch (PersistenceException e) {
			LOGGER.warn("Failed to save invoice for BI", e);
		}
	}

	public void submitForBI() {
		if (!isBIActivated()) {
			return;
		}

		if (!StatusService.isInternetAvailable()) {
			return;
		}

		LOGGER.info("Submitting invoices for BI");

		try {
			// A missing TEMP_BI directory means nothing has been saved yet.
			File dir = persistence.getDirectory(Directory.TEMP_BI);
			if (!dir.exists() || !dir.isDirectory()) {
				return;
			}

			// The stored value is used directly as the URL each invoice is posted to.
			ValueObject object = persistence.retrieve(Location.of(Directory.CONFIG, "BI.json"), ValueObject.class);

			File[] invoices = dir.listFiles();
			if (invoices.length == 0) {
				LOGGER.debug("No pending invoices for BI");
			}
			// Send up to 10 invoices at a time
			for (int i=0;i<Integer.min(invoices.length, 10);i++) {
				try {
					InvoiceComplete invoice = persistence.retrieve(invoices[i], InvoiceComplete.class);
					ResponseEntity<?> response = rest.postForEntity(object.getValue(), invoice, String.class);
					if (response.getStatusCode().isError()) {
						LOGGER.warn("Failed to post invoice for BI [response code = {}]", response.getStatusCode());
					}
					else {
						// An invoice is deleted only after a non-error response; failed posts and
						// unreadable files stay for the next attempt.
						invoices[i].delete();
					}

				}
				catch (RestClientException e) {
					LOGGER.warn("Failed to post invoice for BI: {}", e.getMessage());
				}
				catch (PersistenceException e) {
					LOGGER.warn("Failed to read invoice for BI: {}", e.getMessage());
				}
			}
		}
		catch (PersistenceException e) {
			LOGGER.error("Failed to read invoices for BI", e);
		}
	}

	/**
	 * Submits online status when the card state becomes active and the configuration is initialized.
	 *
	 * @param event state change event
	 */
	@EventListener
	private void onStateChanged(StateChangeEvent event) {
		if (!configService.isInitialized()) {
			return;
		}

		// Reacts only when the card state becomes Active, sending an online status that may
		// execute any returned commands.
		if (event.getState() == State.Active) {
			submitStatus(true, null);
		}
	}

}
