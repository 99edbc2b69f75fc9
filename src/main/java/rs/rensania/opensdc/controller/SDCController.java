/*
 * Exposes the E-SDC REST endpoints under /api/v3, accepting and producing JSON or XML, and hands
 * each request to one of the injected services. Invoice creation and lookup go to InvoiceService,
 * status to StatusService, and PIN and readiness checks to CardService and ConfigService. The
 * controller keeps no request state: it adapts headers, path variables and bodies, then maps
 * results or service error codes onto HTTP responses. PIN failures that carry a code are also
 * published as error notifications through the application event publisher.
 */
package rs.rensania.opensdc.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.PropertySource;
import org.springframework.http.HttpHeaders;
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

import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.exception.CardServiceException;
import rs.rensania.opensdc.exception.ConfigurationServiceException;
import rs.rensania.opensdc.exception.SDCException;
import rs.rensania.opensdc.exception.StatusServiceException;
import rs.rensania.opensdc.model.invoice.InvoiceRequestDTO;
import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.opensdc.model.status.StatusCode;
import rs.rensania.opensdc.model.status.StatusResponse;
import rs.rensania.opensdc.service.CardService;
import rs.rensania.opensdc.service.ConfigService;
import rs.rensania.opensdc.service.InvoiceService;
import rs.rensania.opensdc.service.StatusService;

@Api(tags = "E-SDC API", consumes = MediaType.APPLICATION_JSON_VALUE)
@PropertySource("classpath:swagger.properties")
@Controller
@RequestMapping(value="/api/v3")
public class SDCController 
{
	private static final Logger LOGGER = LoggerFactory.getLogger(SDCController.class);
	
	private InvoiceService invoiceService;
	private StatusService statusService;
	private CardService cardService;
	private ConfigService configService;
	
	private ApplicationEventPublisher eventPublisher;
	
	@Autowired
	public SDCController(InvoiceService invoiceService, StatusService statusService, CardService cardService, ConfigService configService, ApplicationEventPublisher eventPublisher)
	{
		this.invoiceService = invoiceService;
		this.statusService = statusService;
		this.cardService = cardService;
		this.configService = configService;
		this.eventPublisher = eventPublisher;
	}

	
	
	@ApiOperation(
			value= "${operation.create-invoice}", 
			notes = "${operation.create-invoice.notes}"
			)
	@ApiResponses({
		@ApiResponse(code = 200, message = "OK"),
		@ApiResponse(code = 400, message = "Invoice verification failed"),
		@ApiResponse(code = 406, message = "Language not supported"),
		@ApiResponse(code = 423, message = "Failed to sign invoice")
		})
	@RequestMapping(value="/invoices", method=RequestMethod.POST, 
			consumes={MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}, 
			produces={MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	@ResponseBody
	public ResponseEntity<InvoiceResponse> createInvoice(@ApiParam(value="${operation.create-invoice.param.body}")
														@RequestBody(required=true) InvoiceRequestDTO request, 
														@ApiParam(value="${operation.create-invoice.param.request-id}")
														@RequestHeader(name="RequestId", required=false) String requestId, 
														@ApiParam(value="${operation.create-invoice.param.accept-language}")
														@RequestHeader(name="Accept-Language", required=false) String lang) throws SDCException {
		
		LOGGER.debug("Create Invoice request received [RequestId = {}]", requestId);
		
		HttpHeaders headers = new HttpHeaders();
		// The RequestId header is optional; when present it is copied onto the response so the
		// client can match the reply to its request, and the same value, or null, is passed to the
		// service.
		if(null != requestId) {
			headers.add("RequestId", requestId);
		}
		
		// Exceptions from the service propagate out of the method; a returned invoice is always
		// sent with status 200.
		return new ResponseEntity<InvoiceResponse>(invoiceService.createInvoice(request, requestId), headers, HttpStatus.OK);
	}
	
	@ApiOperation(value= "${operation.get-invoice}", 
			notes = "${operation.get-invoice.notes}")
	@ApiResponses(value={
		@ApiResponse(code = 200, message = "OK"),
		@ApiResponse(code = 404, message = "Invoice with the supplied RequestId doesn't exist or has been deleted")
	})
	@RequestMapping(value = "/invoices/{requestId}", method = RequestMethod.GET, 
			produces={MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	@ResponseBody
	public ResponseEntity<?> getInvoice(@PathVariable(name = "requestId", required = true) String requestId) throws SDCException, UnsupportedEncodingException {
		
		// Decodes percent-escapes in the id, so abc%2F1 becomes abc/1; because URLDecoder uses
		// form encoding, a plus sign also becomes a space, and a malformed escape raises
		// IllegalArgumentException.
		String requestIdDecoded = URLDecoder.decode(requestId, StandardCharsets.US_ASCII.name());
		LOGGER.debug("Get Last Invoice request received [RequestId = {}]", requestIdDecoded);
		
		InvoiceResponse response = invoiceService.getInvoice(requestIdDecoded);
		
		// A null from the service means no invoice exists for that id, and is answered as 404 with
		// an empty body.
		if(response == null) {
			return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
		}
		
		return ResponseEntity.ok(response);
	
	}
	
	
	@ApiOperation(value= "${operation.attention}", 
			notes = "${operation.attention.notes}")
	@ApiResponses(value={
		@ApiResponse(code = 200, message = "OK")
	})
	@RequestMapping(value = "/attention", method = RequestMethod.GET, 
			produces={MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> attention() {
		LOGGER.debug("Attention request received");
		
		try {
			cardService.checkPinEntered();
			configService.checkConfig();
		}catch(CardServiceException | ConfigurationServiceException e) {
			return ResponseEntity.ok(e.getCode());
		}
		
		return ResponseEntity.ok().build();
	}
	
	
	@ApiOperation(value= "${operation.get-status}", 
			notes = "${operation.get-status.notes}")
	@ApiResponses(value={
		@ApiResponse(code = 200, message = "OK")
	})
	@RequestMapping(value = "/status", method = RequestMethod.GET, 
			produces={MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	@ResponseBody
	public ResponseEntity<StatusResponse> getStatus() throws CardServiceException, StatusServiceException {
		
		LOGGER.debug("Get Status request received");
		// Delegates entirely to StatusService; card or status failures propagate as exceptions.
		return ResponseEntity.ok(statusService.getStatus());
	}
	
	@ApiOperation(value= "${operation.verify-pin}", 
			notes = "${operation.verify-pin.notes}")
	@ApiResponses(value={
		@ApiResponse(code = 200, message = "OK")
	})
	@RequestMapping(value = "/pin", method = RequestMethod.POST, 
			consumes={MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}, 
			produces={MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	@ResponseBody
	public ResponseEntity<?> verifyPin(@RequestBody(required = true) String pin) throws CardServiceException {
		
		LOGGER.debug("Verify PIN request received");
		
		// Code returned when the PIN verifies without an exception.
		String returnCode = "0100";
		
		try {
			// The body is trimmed before quote stripping, so a body such as "1234" followed by a
			// newline still reduces to 1234.
			String stripped = stripPin(pin.trim());
			cardService.verifyPIN(stripped);
		}catch(CardServiceException e) {
			// An exception without a code is rethrown to the caller. One that carries a code
			// becomes the response code and is also published as an error Notification for
			// listeners.
			if(null==e.getCode()) {
				throw e;
			}else {
				returnCode = e.getCode();
				
				eventPublisher.publishEvent(Notification.error(returnCode, this));
			}
			
		}
		
		return ResponseEntity.ok(new StatusCode(returnCode));
	}
	
	// Removes the surrounding quotes when the PIN was sent as a quoted number
	private String stripPin(String pin) 
	{
		// Only a string made entirely of quotes around digits is stripped: "1234" or ""1234""
		// becomes 1234, while 12"34 or "12a4" passes through unchanged.
		String stripped = pin.matches("\"+\\d+\"+") ? pin.replaceAll("\"*", "") : pin;
		return stripped.trim();
	}
	
	@ApiOperation(value= "${operation.get-env-params}", 
			notes = "${operation.get-env-params.notes}")
	@ApiResponses(value={
		@ApiResponse(code = 200, message = "OK")
	})
	@RequestMapping(value = "/environment-parameters", method = RequestMethod.GET, 
			produces={MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	@ResponseBody
	public ResponseEntity<?> getEnvironmentParameters() throws ConfigurationServiceException 
	{
		LOGGER.debug("Get Environment Parameters request received");
		
		// Returns whatever ConfigService reports as the environment configuration; a configuration
		// failure propagates as an exception.
		return ResponseEntity.ok(configService.getEnvironmentConfig());
	}
	

}
