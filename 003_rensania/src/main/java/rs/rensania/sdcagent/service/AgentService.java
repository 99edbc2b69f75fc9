/*
 * Spring service, created only when an AgentConfig bean exists, that ties together the tray menu,
 * calls to the SDC REST API, printing and receipt images. exchange and exchangeForReport send JSON
 * requests carrying locale and request-id headers to URLs built from the configured SDC URL. A
 * custom error handler returns 400, 404, 405 and 423 responses to callers instead of throwing.
 * Receipt images are rebuilt from persisted request/response pairs stored under a hash of the
 * request id. The pair is merged into a Velocity template to make a text journal, which the shared
 * ReceiptImageGenerator then draws. A scheduled task deletes temporary agent requests saved on
 * earlier days.
 */
package rs.rensania.sdcagent.service;

import com.google.zxing.WriterException;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;

import javax.annotation.PostConstruct;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Service;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.opensdc.model.report.Report;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.rest.LanguageInterceptor;
import rs.rensania.opensdc.service.ClockService;
import rs.rensania.opensdc.service.ConfigService;
import rs.rensania.opensdc.service.MessageService;
import rs.rensania.opensdc.service.PersistenceService;
import rs.rensania.opensdc.service.TrayService;
import rs.rensania.opensdc.util.Formatter;
import rs.rensania.opensdc.util.LocaleParser;
import rs.rensania.opensdc.util.QRCodeGenerator;
import rs.rensania.opensdc.util.StringUtil;
import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.model.InvoiceRequestAgent;
import rs.rensania.sdcagent.model.Journal;
import rs.rensania.sdcagent.model.ReportRequest;
import rs.rensania.sdcagent.model.ReportType;
import rs.rensania.sdcagent.receipt.ReceiptImageGenerator;
import rs.rensania.sdcagent.ui.AgentFrame;

@Service
@ConditionalOnBean(AgentConfig.class)
public class AgentService {

	private static final Logger LOGGER = LoggerFactory.getLogger(AgentService.class);

	private static final String TEMPLATES_DIR = "config" + File.separator + "templates";
	private static final String TEMPLATE_NAME = "agent-invoice.vm";

	private TrayService trayService;
	private AgentConfig agentConfig;
	private PrinterService printerService;
	private MessageService messageService;
	private ConfigService configService;
	private RestTemplate rest;
	private Formatter formatter;
	private VelocityEngine velocityEngine;
	private Template template;
	/**
	 * One generator is shared by both generateReceipt methods; each call overwrites its font size,
	 * spacing and QR limit before drawing.
	 */
	private ReceiptImageGenerator receiptGenerator = new ReceiptImageGenerator(20);
	private QRCodeGenerator qrCodeGenerator = new QRCodeGenerator(0, 3);

	private AgentFrame agentFrame;

	private PersistenceService persistence;
	private LocaleParser localeParser;

	@Autowired
	public AgentService(TrayService trayService, AgentConfig agentConfig,
			PrinterService printerService, MessageService messageService, ConfigService configService,
			PersistenceService persistence, LocaleParser localeParser) {
		this.trayService = trayService;
		this.agentConfig = agentConfig;
		this.printerService = printerService;
		this.messageService = messageService;
		this.configService = configService;
		this.persistence = persistence;
		this.localeParser = localeParser;
	}

	/**
	 * Each click on the tray item disposes any open agent window and builds a new one with the
	 * current printer list, so at most one window from this service is open.
	 */
	@PostConstruct
	private void addMenuItem() {
		trayService.addMenuItem(agentConfig.getMessage("agent.label"), 3, e -> {
			if (agentFrame != null)
				agentFrame.dispose();
			agentFrame = new AgentFrame(agentConfig, printerService.getPrinters());
			agentFrame.setTitle(agentConfig.getMessage("agent.label"));
			agentFrame.setIconImage(Toolkit.getDefaultToolkit()
					.getImage(getClass().getResource("/rs/rensania/sdcagent/ui/agent64x64.png")));
			agentFrame.setLocationRelativeTo(null);
			agentFrame.setSize(600, 500);
			agentFrame.setVisible(true);
		});
		LOGGER.debug("Agent MenuItem added");
	}

	/**
	 * The UTF-8 String converter is inserted at index 0 so it is chosen before the default
	 * converters for String bodies.
	 */
	@PostConstruct
	private void initRestTemplate() {
		rest = new RestTemplate();
		rest.setErrorHandler(new LocalResponseErrorHandler());
		rest.getMessageConverters().add(0, new StringHttpMessageConverter(StandardCharsets.UTF_8));
	}

	/**
	 * Sends a JSON request to the SDC and returns the response entity; statuses the local error
	 * handler ignores come back as normal responses. The RequestId header and the {requestId}
	 * placeholder both take the given id.
	 */
	public <T> ResponseEntity<T> exchange(String endpoint, HttpMethod method, Object request, Class<T> requestType, String requestId) {
		HttpHeaders headers = new HttpHeaders();
		headers.add("Content-Type", "application/json");
		headers.add("Accept", "application/json");
		headers.add("RequestId", requestId);
		headers.add("Accept-Language", localeParser.localeToTag(LanguageInterceptor.getLocale()));
		HttpEntity<Object> entity = new HttpEntity<Object>(request, headers);
		ResponseEntity<T> response;
		String path = endpoint.startsWith("/extension") ? endpoint : "/v3" + (requestId != null ? endpoint.replace("{requestId}", requestId) : endpoint);
		String url = path.startsWith("/extension")
			? agentConfig.getSdcUrl().replace("/api", path)
			: agentConfig.getSdcUrl() + path;
		response = rest.exchange(url, method, entity, requestType, Collections.emptyMap());
		return response;
	}

	/**
	 * Report calls always use the extension reports path. Daily reports send the CloseDay flag as
	 * a header; periodic ones send StartDate and EndDate headers, in their toString form, only
	 * when set.
	 */
	public ResponseEntity<String> exchangeForReport(ReportRequest request) {
		ResponseEntity<String> response;
		String url = agentConfig.getSdcUrl().replace("/api", "/extension/v3/reports");
		HttpHeaders headers = new HttpHeaders();
		headers.add("Content-Type", "application/json");
		headers.add("Accept", "application/json");
		headers.add("Accept-Language", localeParser.localeToTag(LanguageInterceptor.getLocale()));

		if (request.getReportType() == ReportType.Daily) {
			url += "/daily";
			headers.add("CloseDay", String.valueOf(request.isCloseDay()));
			response = rest.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class,
				new Object[0]);
		} else {
			url += "/periodic";
			if (request.getStartDate() != null) {
				headers.add("StartDate", request.getStartDate().toString());
			}
			if (request.getEndDate() != null) {
				headers.add("EndDate", request.getEndDate().toString());
			}
			response = rest.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class,
					new Object[0]);
		}

		return response;
	}

	public void print(InvoiceRequestAgent requestDTO, InvoiceResponse response) {
		// Printing stays off unless "printer.printing-enabled" reads as "true" in any case. A null
		// request or missing journal options counts as a request to print.
		if (!Boolean.valueOf(agentConfig.get("printer.printing-enabled", "false")))
			return;
		if (requestDTO == null || requestDTO.getJournalOptions() == null || requestDTO.getJournalOptions().isPrint())
			printerService.print(requestDTO, response);
	}

	public void print(ReportRequest request, Report response) {
		// Prints only when printing is enabled and the request asks for it; a null report is
		// skipped.
		if (Boolean.valueOf(agentConfig.get("printer.printing-enabled", "false")) && request.isPrint()) {
			if (response == null) {
				return;
			}
			printerService.print(response);
		}
	}

	/**
	 * Rebuilds a receipt from the invoice response and request persisted under the hashed id.
	 * Returns null for a null id, a missing or unreadable record, or a QR encoding failure. Font
	 * size defaults to 20 and spacing to 0.
	 */
	public BufferedImage generateReceipt(String requestId, Integer fontSize, Integer lineSpacing) {
		if (requestId == null) {
			return null;
		}

		InvoiceResponse response = null;
		try {
			response = persistence.retrieve(Location.of(Directory.INVOICE_POS_RESPONSE, hashRequestId(requestId)), InvoiceResponse.class);
		} catch (PersistenceException e) {
			LOGGER.warn("Failed to get InvoiceResponse [{}], {}", requestId, e.getMessage());
		}
		if (response == null) {
			return null;
		}
		InvoiceRequestAgent request = null;
		try {
			request = persistence.retrieve(Location.of(Directory.INVOICE_POS_REQUEST, hashRequestId(requestId)), InvoiceRequestAgent.class);
		} catch (PersistenceException e) {
			LOGGER.warn("Failed to get InvoiceRequest [{}], {}", requestId, e.getMessage());
		}
		if (request == null) {
			return null;
		}

		if (fontSize != null)
			receiptGenerator.setFontSize(fontSize);
		else
			receiptGenerator.setFontSize(20);

		if (lineSpacing != null)
			receiptGenerator.setLineSpacing(lineSpacing);
		else
			receiptGenerator.setLineSpacing(0);

		// With the limit off, the QR code takes the text width minus 30 px rather than at most 350
		// px.
		receiptGenerator.setLimitQrCode(false);
		try {
			return receiptGenerator.drawReceipt(
				createJournal(request, response),
				qrCodeGenerator.createImage(response.getVerificationUrl()));
		} catch (WriterException e) {
			LOGGER.warn("Failed to generate QR code", e);
			return null;
		}
	}

	/**
	 * Unlike the other variant, the response is supplied by the caller and the request is read
	 * from the temporary agent store written by saveRequest.
	 */
	public BufferedImage generateReceipt(String requestId, InvoiceResponse response, Integer fontSize, Integer lineSpacing) {
		InvoiceRequestAgent request = getRequestById(requestId);
		if (request == null)
			return null;

		if (fontSize != null)
			receiptGenerator.setFontSize(fontSize);
		else
			receiptGenerator.setFontSize(20);

		if (lineSpacing != null)
			receiptGenerator.setLineSpacing(lineSpacing);
		else
			receiptGenerator.setLineSpacing(0);

		receiptGenerator.setLimitQrCode(false);
		try {
			return receiptGenerator.drawReceipt(
				createJournal(request, response),
				qrCodeGenerator.createImage(response.getVerificationUrl()));
		} catch (WriterException e) {
			LOGGER.warn("Failed to generate QR code", e);
			return null;
		}
	}

	/**
	 * Formatter, Velocity engine and template are created on first use and then reused. The
	 * template path is relative: config/templates/agent-invoice.vm. The template sees the message
	 * service as "m", the formatter as "f" and the journal model as "invoice". Any failure is
	 * logged and yields null.
	 */
	public String createJournal(InvoiceRequestAgent request, InvoiceResponse response) {
		if (formatter == null)
			formatter = new Formatter(
					configService.getRowLength(),
					configService.getPriceFormat(),
					configService.getQtyFormat(),
					configService.getAmountFormat(),
					configService.getDateTimeFormat());
		if (velocityEngine == null) {
			velocityEngine = new VelocityEngine();
			velocityEngine.init();
		}
		try {
			if (template == null)
				template = velocityEngine.getTemplate(TEMPLATES_DIR + File.separator + TEMPLATE_NAME, "UTF-8");
			VelocityContext context = new VelocityContext();
			context.put("m", messageService);
			context.put("f", formatter);
			context.put("invoice", new Journal(request, response));

			StringWriter writer = new StringWriter();
			template.merge(context, writer);
			String journal = writer.getBuffer().toString();
			return journal;
		} catch (Exception e) {
			LOGGER.error("Failed to create journal", e);
			return null;
		}
	}

	/**
	 * Stores the request under its hashed id in the temporary agent directory, where
	 * getRequestById reads it and the purge task later removes it. Failures are only logged.
	 */
	public void saveRequest(InvoiceRequestAgent request, String requestId) {
		try {
			persistence.persist(Location.of(Directory.TEMP_AGENT, hashRequestId(requestId)), request);
		} catch (Exception e) {
			LOGGER.warn(String.format("Couldn't save InvoiceRequest [%s]", requestId), e);
		}
	}

	public InvoiceRequestAgent getRequestById(String requestId) {
		try {
			return persistence.retrieve(Location.of(Directory.TEMP_AGENT, hashRequestId(requestId)), InvoiceRequestAgent.class);
		} catch (Exception e) {
			LOGGER.warn(String.format("Couldn't load InvoiceRequest [%s]", requestId), e);
		}
		return null;
	}

	/**
	 * Builds a file-safe key. A null id maps to the literal "null", so all null ids share one
	 * entry. If hashing is unavailable, the id is URL-encoded instead, e.g. "a/b" becomes "a%2Fb".
	 * If that also fails, characters other than letters, digits, dot and dash become underscores.
	 */
	private String hashRequestId(String requestId) {
		if (requestId == null)
			return "null";
		try {
			return StringUtil.hashToHexString(requestId);
		} catch (NoSuchAlgorithmException e) {
			try {
				return URLEncoder.encode(requestId, StandardCharsets.US_ASCII.toString());
			} catch (UnsupportedEncodingException e1) {
				return requestId.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
			}
		}
	}

	/**
	 * The cleanup first runs 300 s after startup, then every 3000 s. It does nothing until
	 * persistence is initialized. It removes temporary agent files whose last-modified date, taken
	 * in ClockService.ZONE_ID, falls before today's date.
	 */
	@Bean
	private ThreadPoolTaskScheduler purgeTempData() {
		Runnable run = () -> {
			if (!persistence.isInitialized())
				return;

			try {
				File responseDir = persistence.getDirectory(Directory.TEMP_AGENT);
				File[] purgeCandidates = responseDir.listFiles();
				if (purgeCandidates.length <= 0)
					return;

				LOGGER.debug("Starting cleanup");
				Arrays.asList(purgeCandidates).stream()
					.filter(file -> {
						Instant instant = Instant.ofEpochMilli(file.lastModified());
						LocalDateTime time = LocalDateTime.ofInstant(instant, ClockService.ZONE_ID);
						return time.toLocalDate().compareTo(LocalDate.now()) < 0;
					})
					.forEach(file -> {
						try {
							persistence.remove(Location.of(Directory.TEMP_AGENT, file.getName()));
						} catch (PersistenceException e) {
							LOGGER.warn("Failed to purge temp file " + file.getAbsolutePath(), e);
						}
					});
				} catch (PersistenceException e) {
					LOGGER.warn("Failed to access directory for cleanup", e);
				}
		};
		ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
		threadPoolTaskScheduler.setThreadNamePrefix("AgentCleanUp");
		threadPoolTaskScheduler.initialize();
		threadPoolTaskScheduler.setDaemon(true);
		threadPoolTaskScheduler.scheduleAtFixedRate(run,
			Instant.now().plusSeconds(300),
			Duration.ofSeconds(3000));
		return threadPoolTaskScheduler;
	}

	/**
	 * Marks 400, 404, 405 and 423 as non-errors, so RestTemplate returns those responses with
	 * their bodies instead of throwing. All other statuses use the default check.
	 */
	private static class LocalResponseErrorHandler extends DefaultResponseErrorHandler {
		@Override
		protected boolean hasError(HttpStatus statusCode) {
			if (Arrays.asList(HttpStatus.BAD_REQUEST, HttpStatus.LOCKED, HttpStatus.NOT_FOUND, HttpStatus.METHOD_NOT_ALLOWED).contains(statusCode))
				return false;
			else
				return super.hasError(statusCode);
		}
	}

}
