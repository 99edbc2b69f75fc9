/*
 * Serves the /api/v3 REST endpoints for creating and fetching invoices, for the attention and
 * status checks, for PIN verification and for the environment parameters. Each handler logs the
 * request and hands the work to InvoiceService, StatusService, CardService or ConfigService. Some
 * handlers pass service exceptions on to the caller. Others catch them and put the error code into
 * a 200 response body. PIN failures that carry a code are also sent out as a Notification event.
 * The Swagger text in the annotations comes from placeholders in swagger.properties.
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

/**
 * Loading swagger.properties lets the ${operation...} placeholders in the annotations below
 * resolve to text.
 */
@Api(tags="E-SDC API", consumes = "application/json")
@PropertySource("classpath:swagger.properties")
@Controller
@RequestMapping("/api/v3")
public class SDCController {

    private static final Logger LOGGER = LoggerFactory.getLogger(SDCController.class);

    private InvoiceService invoiceService;
    private StatusService statusService;
    private CardService cardService;
    private ConfigService configService;

    /**
     * Used only by verifyPin, to send an error Notification when PIN verification fails with a
     * code.
     */
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    public SDCController(
            InvoiceService invoiceService, 
            StatusService statusService,
            CardService cardService,
            ConfigService configService, 
            ApplicationEventPublisher eventPublisher
    ) {
        this.invoiceService = invoiceService;
        this.statusService = statusService;
        this.cardService = cardService;
        this.configService = configService;
        this.eventPublisher = eventPublisher;
    }

    @ApiOperation(value = "${operation.create-invoice}", notes = "${operation.create-invoice.notes}")
    @ApiResponses({
        @ApiResponse(code = 200, message = "OK"),
        @ApiResponse(code = 400, message = "Invoice verification failed"),
        @ApiResponse(code = 406, message = "Language not supported"),
        @ApiResponse(code = 423, message = "Failed to sign invoice")
    })
    @RequestMapping(
            method = RequestMethod.POST, 
            value = "/invoices",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE},
            consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    @ResponseBody
    public ResponseEntity<InvoiceResponse> createInvoice(
            @ApiParam("${operation.create-invoice.param.body}")
            @RequestBody(required=true) InvoiceRequestDTO request,
            @ApiParam("${operation.create-invoice.param.request-id}")
            @RequestHeader(name = "RequestId", required = false) String requestId,
            @ApiParam("${operation.create-invoice.param.accept-language}")
            @RequestHeader(name = "Accept-Language", required = false) String lang
    ) throws SDCException {
        LOGGER.debug("Create Invoice request received [RequestId = {}]", requestId);
        HttpHeaders headers = new HttpHeaders();
        // The RequestId header is echoed back only when the client sent one; otherwise the
        // response has no RequestId header and the service receives null.
        if(requestId != null) {
            headers.add("RequestId", requestId);
        }
        ResponseEntity<InvoiceResponse> response = new ResponseEntity<InvoiceResponse>(invoiceService.createInvoice(request, requestId), headers, HttpStatus.OK);
        return response;
    }

    @RequestMapping(
            method = RequestMethod.GET, 
            value = "/invoices/{requestId}",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    @ApiOperation(value = "${operation.get-invoice}", notes = "${operation.get-invoice.notes}")
    @ApiResponses({
        @ApiResponse(code = 200, message = "OK"),
        @ApiResponse(code = 404, message = "Invoice with the supplied RequestId doesn't exist or has been deleted")
    })
    @ResponseBody
    public ResponseEntity<?> getInvoice(
            @PathVariable(name = "requestId", required = true) String requestId
    ) throws SDCException, UnsupportedEncodingException {
        // Spring has already decoded the path variable, and this decodes it again, so "a+b"
        // reaches the service as "a b" and "%2541" becomes "A"; a malformed escape such as "%zz"
        // makes URLDecoder throw IllegalArgumentException.
        String requestIdDecoded = URLDecoder.decode(requestId, StandardCharsets.US_ASCII.name());
        LOGGER.debug("Get Last Invoice request received [RequestId = {}]", requestIdDecoded);
        InvoiceResponse response = invoiceService.getInvoice(requestIdDecoded);
        // The service returns null for an unknown or deleted RequestId, which becomes a 404 with
        // an empty body.
        if(response == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
        }
        return ResponseEntity.ok(response);
    }

    @RequestMapping(
            method = RequestMethod.GET, 
            value = "/attention",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    @ApiOperation(value = "${operation.attention}", notes = "${operation.attention.notes}")
    @ApiResponses({
        @ApiResponse(code = 200, message = "OK")
    })
    public ResponseEntity<?> attention() {
        LOGGER.debug("Attention request received");
        // The card check runs first, so when both the card and the configuration fail, the card's
        // code is the one reported.
        try {
            cardService.checkPinEntered();
            configService.checkConfig();
            return ResponseEntity.ok().build();
        } catch (CardServiceException | ConfigurationServiceException e) {
            // Failures still answer 200, with the exception's code as the body, while success
            // answers 200 with no body, so callers tell the two apart by the body.
            return ResponseEntity.ok(e.getCode());
        }
    }

    @RequestMapping(
            method = RequestMethod.GET, 
            value = "/status",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    @ApiOperation(value = "${operation.get-status}", notes = "${operation.get-status.notes}")
    @ApiResponses({
        @ApiResponse(code = 200, message = "OK")
    })
    @ResponseBody
    public ResponseEntity<StatusResponse> getStatus() throws CardServiceException, StatusServiceException { 
        LOGGER.debug("Get Status request received");
        // Card and status exceptions are not caught here and propagate to whatever exception
        // handling the application has.
        return ResponseEntity.ok(statusService.getStatus());
    }

    @RequestMapping(
            method = RequestMethod.POST, 
            value = "/pin",
            consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE},
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    @ApiOperation(value = "${operation.verify-pin}", notes = "${operation.verify-pin.notes}")
    @ApiResponses({
        @ApiResponse(code = 200, message = "OK")
    })
    @ResponseBody
    public ResponseEntity<?> verifyPin(
        @RequestBody(required=true) String pin
    ) throws CardServiceException { 
        LOGGER.debug("Verify PIN request received");
        // Each later step can overwrite this default; whatever value is left at the end is
        // returned.
        String returnCode = "0100"; // Correct PIN
        try {
            // When applet selection fails, "2220" is recorded, but PIN verification is still
            // attempted, and a successful verify leaves "2220" as the result.
            cardService.selectSEApplet();   
        } catch (CardServiceException e1) {
            returnCode = "2220";
        }

        try {
            // A PIN sent as a JSON string arrives with its quotes in the raw body, e.g.
            // "\"1234\"", which is stripped to 1234 before verification.
            String stripped = stripPin(pin.trim());
            cardService.verifyPIN(stripped);
        } catch (CardServiceException e) {
            // Exceptions without a code are rethrown as errors, while coded ones are turned into a
            // normal StatusCode reply and also published as an error Notification.
            if(e.getCode() == null) {
                throw e;
            }
            returnCode = e.getCode();
            eventPublisher.publishEvent(Notification.error(returnCode, this));
        }
        // Always 200; the outcome is carried only by the code in the body.
        return ResponseEntity.ok(new StatusCode(returnCode));
    }
    
    /**
     * Strips redundant '"' characters
     */
    private String stripPin(String pin) {
        // Quotes are removed only when the whole trimmed string is one or more quotes, then
        // digits, then one or more quotes, so "\"1234\"" gives 1234 while "\"12a4\"" or "\"12
        // 34\"" pass through unchanged.
        String stripped =  pin.matches("\"+\\d+\"+") ? pin.replaceAll("\"*", "") : pin;
        return stripped.trim();
    }
    
    @RequestMapping(
            method = RequestMethod.GET, 
            value = "/environment-parameters",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    @ApiOperation(value = "${operation.get-env-params}", notes = "${operation.get-env-params.notes}")
    @ApiResponses({
        @ApiResponse(code = 200, message = "OK")
    })
    @ResponseBody
    public ResponseEntity<?> getEnvironmentParameters() throws ConfigurationServiceException { 
        LOGGER.debug("Get Environment Parameters request received");
        return ResponseEntity.ok(configService.getEnvironmentConfig()); 
    }
}
