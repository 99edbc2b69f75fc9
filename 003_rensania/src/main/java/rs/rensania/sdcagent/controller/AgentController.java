/*
 * Exposes the agent's REST endpoints under /agent/v3 and relays invoice calls through
 * AgentService.exchange, then adds local work to successful results. A created invoice is
 * forwarded, its response parsed, given a journal, stored by RequestId when one is sent, and
 * printed. A later lookup by the same RequestId reuses the stored request to rebuild and print the
 * journal, or renders a PNG receipt. Report endpoints skip the relay, call ReportService directly
 * and print each report before returning it. The controller is registered only when an AgentConfig
 * bean is present.
 */
package rs.rensania.sdcagent.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.PropertySource;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

import rs.rensania.opensdc.exception.ModuleNotActivatedException;
import rs.rensania.opensdc.exception.ReportServiceException;
import rs.rensania.opensdc.exception.SDCException;
import rs.rensania.opensdc.model.error.ModelErrors;
import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.opensdc.model.report.Report;
import rs.rensania.opensdc.model.status.StatusCode;
import rs.rensania.opensdc.service.ReportService;
import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.model.InvoiceRequestAgent;
import rs.rensania.sdcagent.service.AgentService;
import rs.rensania.sdcagent.service.PrinterService;

@Api(tags = "Agent API", consumes = "application/json")
@PropertySource("classpath:swagger.properties")
@ConditionalOnBean(AgentConfig.class)
@Controller
@RequestMapping("/agent/v3")
public class AgentController {

	/**
	 * Only the GET handlers use it, logging at debug level when a request arrives.
	 */
	public final static Logger LOGGER = LoggerFactory.getLogger(AgentController.class);

	private AgentService agentService;
	private ReportService reportService;
	private PrinterService printerService;
	private ObjectMapper objectMapper;

	/**
	 * Dependencies are injected once through this constructor, and the fields are not reassigned
	 * anywhere else in the class, so every handler shares the same service instances.
	 */
	@Autowired
	public AgentController(AgentService agentService, ReportService reportService, PrinterService printService, ObjectMapper objectMapper) {
		this.agentService = agentService;
		this.reportService = reportService;
		this.printerService = printService;
		this.objectMapper = objectMapper;
	}

	@ApiOperation(value = "${agent.operation.create-invoice}", notes = "${agent.operation.create-invoice.notes}")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 400, message = "Invoice verification failed"),
			@ApiResponse(code = 406, message = "Language not supported"),
			@ApiResponse(code = 423, message = "Failed to sign invoice") })
	@RequestMapping(value = "/invoices", method = RequestMethod.POST, consumes = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE }, produces = { MediaType.APPLICATION_JSON_VALUE,
					MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	public ResponseEntity<?> createInvoice(
			@ApiParam(value = "${operation.create-invoice.param.body}") @RequestBody(required = true) InvoiceRequestAgent request,
			@ApiParam(value = "${operation.create-invoice.param.request-id}") @RequestHeader(name = "RequestId", required = false) String requestId,
			@ApiParam(value = "${operation.create-invoice.param.accept-language}") @RequestHeader(name = "Accept-Language", required = false) String lang) throws JsonMappingException, JsonProcessingException {

		// The request is relayed as a POST and the body is kept as a raw String. Its shape depends
		// on the status: the code parses it as an invoice on 200, a status code object on 423 and
		// validation errors on 400.
		ResponseEntity<String> response = agentService.exchange("/invoices", HttpMethod.POST, request, String.class, requestId);
		if (response.getStatusCode() != HttpStatus.OK) {
			// A 423 Locked or 400 Bad Request body is parsed into its model and returned with the
			// same status. Any other non-OK status, including a 2xx code such as 201, is returned
			// with no body.
			if (response.getStatusCode() == HttpStatus.LOCKED) {
				return new ResponseEntity<StatusCode>(objectMapper.readValue(response.getBody(), StatusCode.class), response.getStatusCode());
			} else if (response.getStatusCode() == HttpStatus.BAD_REQUEST) {
				return new ResponseEntity<ModelErrors>(objectMapper.readValue(response.getBody(), ModelErrors.class), response.getStatusCode());
			}
			return new ResponseEntity<>(response.getStatusCode());
		}
		// A body that cannot be mapped throws JsonProcessingException, which propagates out of the
		// handler as declared.
		InvoiceResponse invoiceResponse = objectMapper.readValue(response.getBody(), InvoiceResponse.class);

		// The journal is attached before the request is saved and printed, so print receives a
		// response that already carries it.
		String journal = agentService.createJournal(request, invoiceResponse);
		invoiceResponse.setJournal(journal);

		// Only requests sent with a RequestId header are stored. getInvoice looks them up by that
		// same id, so without one a later GET returns the invoice without a journal and without
		// printing.
		if (requestId != null) {
			agentService.saveRequest(request, requestId);
		}

		agentService.print(request, invoiceResponse);

		return ResponseEntity.ok(invoiceResponse);
	}

	@ApiOperation(value = "${agent.operation.get-invoice}", notes = "${agent.operation.get-invoice.notes}")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 404, message = "Invoice with the supplied RequestId doesn't exist or has been deleted") })
	@RequestMapping(value = "/invoices/{requestId}", method = RequestMethod.GET, produces = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	public ResponseEntity<InvoiceResponse> getInvoice(
			@ApiParam(value = "${agent.operation.create-invoice.param.request-id}") @PathVariable(name = "requestId", required = true) String requestId)
			throws UnsupportedEncodingException {
		LOGGER.debug("Get Last Invoice request received");
		// Percent-encoding stops characters in the id from changing the forwarded path. For
		// example, "a b/c" becomes "a+b%2Fc".
		String requestIdEncoded = URLEncoder.encode(requestId, StandardCharsets.US_ASCII.name());
		ResponseEntity<InvoiceResponse> response = agentService.exchange("/invoices/" + requestIdEncoded,
				HttpMethod.GET, null, InvoiceResponse.class, null);
		InvoiceResponse invoiceResponse = null;
		// On any non-OK status, such as 404, the body stays null and the upstream status is passed
		// through.
		if (response.getStatusCode() == HttpStatus.OK) {
			invoiceResponse = response.getBody();
			// The lookup uses the raw, unencoded id, the same value saveRequest received in
			// createInvoice.
			InvoiceRequestAgent request = agentService.getRequestById(requestId);
			if (request != null) {
				String journal = agentService.createJournal(request, invoiceResponse);
				invoiceResponse.setJournal(journal);
				// The invoice is printed again on each successful GET for which a stored request
				// exists.
				agentService.print(request, invoiceResponse);
			}
		}

		return new ResponseEntity<>(invoiceResponse, response.getStatusCode());
	}

	@ApiOperation(value = "${agent.operation.get-receipt}", notes = "${agent.operation.get-receipt.notes}")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 404, message = "Invoice with the supplied RequestId doesn't exist or has been deleted") })
	@RequestMapping(value = "/receipts/{requestId}", method = RequestMethod.GET, produces = {
			MediaType.IMAGE_PNG_VALUE })
	@ResponseBody
	public ResponseEntity<?> getReceipt(
			@ApiParam(value = "${operation.create-invoice.param.request-id}") @PathVariable(name = "requestId", required = true) String requestId,
            @ApiParam(value = "${agent.operation.get-receipt.param.font-size}") @RequestHeader(name="FontSize", required = false, defaultValue = "20") Integer fontSize,
            @ApiParam(value = "${agent.operation.get-receipt.param.line-spacing}") @RequestHeader(name="LineSpacing", required = false, defaultValue = "0") Integer lineSpacing) throws SDCException, UnsupportedEncodingException {
		LOGGER.debug("Get Receipt request received");
		// The id is encoded the same way as in getInvoice.
		String requestIdEncoded = URLEncoder.encode(requestId, StandardCharsets.US_ASCII.name());
		ResponseEntity<InvoiceResponse> response = agentService.exchange("/invoices/" + requestIdEncoded,
				HttpMethod.GET, null, InvoiceResponse.class, null);
		if (response.getStatusCode() == HttpStatus.OK) {
			InvoiceResponse invoiceResponse = response.getBody();
			// FontSize defaults to 20 and LineSpacing to 0 when those headers are absent. Both are
			// passed straight to generateReceipt together with the raw id.
			BufferedImage receipt = agentService.generateReceipt(requestId, invoiceResponse, fontSize, lineSpacing);
			// A missing image yields 204 No Content rather than an error.
			if (receipt == null) {
				return ResponseEntity.noContent().build();
			}
			// The PNG is encoded in memory. If encoding fails, the error is logged and 204 is
			// returned instead of letting the exception escape.
			try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				ImageIO.write(receipt, "png", out);
				return ResponseEntity.ok(out.toByteArray());
			} catch (IOException e) {
				LOGGER.warn("Failed to read receipt image", e);
				return ResponseEntity.noContent().build();
			}
		}

		// On a non-OK status the upstream response is returned unchanged, status and any body; the
		// wildcard return type allows this.
		return response;
	}

	@ApiOperation(value = "${agent.operation.get-daily-report}", notes = "${agent.operation.get-daily-report.notes}")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 400, message = "Bad request"),
			@ApiResponse(code = 405, message = "Reports not activated"),
			@ApiResponse(code = 406, message = "Language not supported") })
	@RequestMapping(value = "/reports/daily", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE})
	@ResponseBody
	public ResponseEntity<Report> getDalyReport(
			@ApiParam(value = "${extension.operation.get-daily-report.param.close-day}") @RequestHeader(name="CloseDay", required = false, defaultValue = "false") boolean clear,
			@ApiParam(value = "${operation.create-invoice.param.accept-language}") @RequestHeader(name = "Accept-Language", required = false) String lang)
			throws ReportServiceException, ModuleNotActivatedException {
		LOGGER.debug("Get Daily Report request received");
		// The activation check runs before any report work, and the exception propagates to the
		// caller.
		if (!reportService.isActivated()) {
			throw new ModuleNotActivatedException();
		}
		try {
			// The CloseDay header binds to clear and defaults to false. An
			// IllegalArgumentException from creating or printing the report yields 400 with an
			// empty body.
			Report report = reportService.createDailyReport(clear);
			// The report is printed before it is returned, so a print failure other than
			// IllegalArgumentException stops the response.
			printerService.print(report);
			return ResponseEntity.ok(report);
		} catch (IllegalArgumentException e) {
			return ResponseEntity.badRequest().build();
		}
	}

	@ApiOperation(value = "${agent.operation.get-periodic-report}", notes = "${agent.operation.get-periodic-report.notes}")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 400, message = "Bad request"),
			@ApiResponse(code = 405, message = "Reports not activated"),
			@ApiResponse(code = 406, message = "Language not supported") })
	@RequestMapping(value = "/reports/periodic", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE})
	@ResponseBody
	public ResponseEntity<Report> getPeriodicReport(
            @ApiParam(value = "${extension.operation.get-periodic-report.param.start-date}", example = "2021-12-31") @RequestHeader(name="StartDate", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate startDate,
			@ApiParam(value = "${extension.operation.get-periodic-report.param.end-date}", example = "2021-12-31") @RequestHeader(name="EndDate", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate endDate,
			@ApiParam(value = "${operation.create-invoice.param.accept-language}") @RequestHeader(name = "Accept-Language", required = false) String lang)
			throws ReportServiceException, ModuleNotActivatedException {
		LOGGER.debug("Get Periodic Report request received");
		// This is the same activation gate as the daily report.
		if (!reportService.isActivated()) {
			throw new ModuleNotActivatedException();
		}
		try {
			// Both dates are optional ISO values such as 2021-12-31 and are null when their
			// headers are missing. Any IllegalArgumentException here or in print yields 400.
			Report report = reportService.createPeriodicReport(startDate, endDate);
			printerService.print(report);
			return ResponseEntity.ok(report);
		} catch (IllegalArgumentException e) {
			return ResponseEntity.badRequest().build();
		}
	}

}
