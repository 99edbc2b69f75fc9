/*
 * Extension endpoints under /extension/v3. They offer a plain-text list of every Status code, the
 * subject of the card certificate, daily and periodic reports from ReportService, and a
 * server-sent events stream fed by NotificationService. Both report handlers first require the
 * report module to be activated, throwing ModuleNotActivatedException otherwise. They map an
 * IllegalArgumentException from the service to an empty 400 response. The notification endpoint
 * registers each new emitter with NotificationService and arranges its removal when the stream
 * completes or times out.
 */
package rs.rensania.opensdc.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.PropertySource;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import rs.rensania.opensdc.exception.CardServiceException;
import rs.rensania.opensdc.exception.ModuleNotActivatedException;
import rs.rensania.opensdc.exception.ReportServiceException;
import rs.rensania.opensdc.model.report.Report;
import rs.rensania.opensdc.model.security.SubjectResponse;
import rs.rensania.opensdc.model.status.Status;
import rs.rensania.opensdc.service.CardService;
import rs.rensania.opensdc.service.NotificationService;
import rs.rensania.opensdc.service.ReportService;

@Api(tags = "Extension API")
@PropertySource("classpath:swagger.properties")
@Controller
@RequestMapping(value = "/extension/v3")
public class ExtensionController {

	private static final Logger LOGGER = LoggerFactory.getLogger(ExtensionController.class);
	
	private CardService cardService;
	private ReportService reportService;
	private NotificationService notificationService;
	
	@Autowired
	public ExtensionController(CardService cardService, ReportService reportService, NotificationService notificationService) {
		this.cardService = cardService;
		this.reportService = reportService;
		this.notificationService = notificationService;
	}
	
	@ApiOperation(value = "${extension.operation.get-status-codes}", 
				  notes = "${extension.operation.get-status-codes.notes}")
	@ApiResponses(value = { 
		@ApiResponse(code = 200, message = "OK")
	})
	@RequestMapping(value = "/status-codes", method = RequestMethod.GET, 
									   produces = MediaType.TEXT_PLAIN_VALUE)
	@ResponseBody
	public ResponseEntity<?> getStatusCodes() {
		// One line per Status in declaration order, as code, tab, level, two tabs, default
		// message, with lines joined by CRLF and no trailing separator.
		String statusCodes = Arrays.asList(Status.values())
				.stream()
				.map(status -> status.getCode() + "\t" + status.getLevel() + "\t\t" +  status.getDefaultMessage())
				.collect(Collectors.joining("\r\n"));
		return ResponseEntity.ok(statusCodes);
	}
	
	@ApiOperation(value = "${extension.operation.get-subject}", 
				  notes = "${extension.operation.get-subject.notes}")
	@ApiResponses(value = { 
		@ApiResponse(code = 200, message = "OK"),
		@ApiResponse(code = 423, message = "Failed to read certificate")
	})
	@RequestMapping(value = "/subject", method = RequestMethod.GET, 
										produces = { MediaType.APPLICATION_JSON_VALUE, 
													 MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	public ResponseEntity<SubjectResponse> getSubject() 
			throws CardServiceException 
	{		
		// A CardServiceException from reading the certificate escapes the handler.
		return ResponseEntity.ok(
				SubjectResponse.of(cardService.getCertificateInfo().getSubject()));
	}

	@ApiOperation(value = "${extension.operation.get-daily-report}", 
				  notes = "${extension.operation.get-daily-report.notes}")
	@ApiResponses(value = { 
		@ApiResponse(code = 200, message = "OK"),
		@ApiResponse(code = 400, message = "Bad request"),
		@ApiResponse(code = 405, message = "Reports not activated"),
		@ApiResponse(code = 406, message = "Language not supported")
	})
	@RequestMapping(value = "/reports/daily", method = RequestMethod.GET,
											  produces = { MediaType.APPLICATION_JSON_VALUE, 
													 	   MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	public ResponseEntity<Report> getDailyReport(
			@ApiParam(value = "${extension.operation.get-daily-report.param.close-day}")
			@RequestHeader(name = "CloseDay", required = false, defaultValue = "false") boolean clear,
			@ApiParam(value = "${operation.create-invoice.param.accept-language}")
			@RequestHeader(name = "Accept-Language", required = false) String lang)
			throws ReportServiceException, ModuleNotActivatedException
	{	
		LOGGER.debug("Get Daily Report request received");
		// The activation check comes before any service call, so an inactive module never builds
		// or closes a report.
		if (!reportService.isActivated()) {
			throw new ModuleNotActivatedException();
		}
		try {
			// A missing CloseDay header defaults to false; the flag is passed on unchanged as
			// clear.
			return ResponseEntity.ok(reportService.createDailyReport(clear));
		} catch (IllegalArgumentException e) {
			// Only IllegalArgumentException becomes 400 with an empty body; a
			// ReportServiceException escapes the handler.
			return ResponseEntity.badRequest().build();
		}		
	}
	
	@ApiOperation(value = "${extension.operation.get-periodic-report}", 
				  notes = "${extension.operation.get-periodic-report.notes}")
	@ApiResponses(value = { 
		@ApiResponse(code = 200, message = "OK"),
		@ApiResponse(code = 400, message = "Bad request"),
		@ApiResponse(code = 405, message = "Reports not activated"),
		@ApiResponse(code = 406, message = "Language not supported")
	})
	@RequestMapping(value = "/reports/periodic", method = RequestMethod.GET,
											  	 produces = { MediaType.APPLICATION_JSON_VALUE, 
													 	   MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	public ResponseEntity<Report> getPeriodicReport(
			@ApiParam(value = "${extension.operation.get-periodic-report.param.start-date}", example = "2021-12-31") 
			@RequestHeader(name = "StartDate", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate startDate,
			@ApiParam(value = "${extension.operation.get-periodic-report.param.end-date}", example = "2021-12-31") 
			@RequestHeader(name = "EndDate", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate endDate,
			@ApiParam(value = "${operation.create-invoice.param.accept-language}")
			@RequestHeader(name = "Accept-Language", required = false) String lang)
			throws ReportServiceException, ModuleNotActivatedException
	{	
		LOGGER.debug("Get Periodic Report request received");
		if (!reportService.isActivated()) {
			throw new ModuleNotActivatedException();
		}
		try {
			// Either date is null when its header is absent and is passed on as is. A value not in
			// ISO form such as 2021-12-31 fails during argument binding, before this method runs.
			return ResponseEntity.ok(reportService.createPeriodicReport(startDate, endDate));
		} catch (IllegalArgumentException e) {
			return ResponseEntity.badRequest().build();
		}		
	}
	
	@ApiOperation(value = "Receive Notifications", notes = "Receive push notifications via SSE")
    @RequestMapping(value = "/notifications", method = RequestMethod.GET)
    public ResponseEntity<SseEmitter> sse() {
		// A negative timeout reaches the servlet async context, where a value of zero or less
		// means the stream never times out.
		SseEmitter emitter = new SseEmitter(-1L);
		// The removal callbacks are attached before the emitter is registered, so it is dropped
		// from NotificationService whether the stream completes or times out.
		emitter.onCompletion(() -> notificationService.removeEmitter(emitter));
		emitter.onTimeout(() -> notificationService.removeEmitter(emitter));
		notificationService.addEmitter(emitter);
		return new ResponseEntity<>(emitter, HttpStatus.OK);
    } 
	
}
