/*
 * Exposes the agent's REST API under /agent/v3, registered only when an AgentConfig bean exists,
 * that is when enable-agent is "true". Most handlers pass the call to the matching SDC path
 * through agentService.exchange and copy the returned body and status into a new response.
 * createInvoice also builds a journal, stores the request under its RequestId and prints, and
 * getInvoice later finds that stored request by the same id to rebuild the journal. getReceipt
 * fetches the invoice from SDC and turns the image agentService draws into PNG bytes. Reports,
 * text printing, the drawer and configuration are calls on agentService, with reports first
 * checked for activation through reportService.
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
import java.util.Map;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.PropertySource;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpHeaders;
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

import rs.rensania.opensdc.exception.CardServiceException;
import rs.rensania.opensdc.exception.ConfigurationServiceException;
import rs.rensania.opensdc.exception.ModuleNotActivatedException;
import rs.rensania.opensdc.exception.ReportServiceException;
import rs.rensania.opensdc.exception.SDCException;
import rs.rensania.opensdc.exception.StatusServiceException;
import rs.rensania.opensdc.model.configuration.Environment;
import rs.rensania.opensdc.model.error.ModelErrors;
import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.opensdc.model.report.Report;
import rs.rensania.opensdc.model.security.SubjectResponse;
import rs.rensania.opensdc.model.status.StatusCode;
import rs.rensania.opensdc.model.status.StatusResponse;
import rs.rensania.opensdc.service.ReportService;
import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.model.InvoiceRequestAgent;
import rs.rensania.sdcagent.model.Text;
import rs.rensania.sdcagent.service.AgentService;

import springfox.documentation.annotations.ApiIgnore;

/**
 * Represents agent APIs.
 * 
 */
@Api(tags = "Agent API", consumes = "application/json")
@PropertySource("classpath:swagger.properties")
@ConditionalOnBean(AgentConfig.class)
@Controller
@RequestMapping("/agent/v3")
public class AgentController {

    public final static Logger LOGGER = LoggerFactory.getLogger(AgentController.class);

    /**
     * Performs the forwarding to SDC as well as journal building, request storage, printing,
     * receipts, reports and configuration for the handlers below.
     */
    private AgentService agentService;
    /**
     * Consulted only to check whether reports are activated; report content comes from
     * agentService.
     */
    private ReportService reportService;
    /**
     * Parses the SDC reply bodies that createInvoice receives as plain text.
     */
    private ObjectMapper objectMapper;

    @Autowired
    public AgentController(AgentService agentService, ReportService reportService, ObjectMapper objectMapper) {
        this.agentService = agentService;
        this.reportService = reportService;
        this.objectMapper = objectMapper;
    }

    /**
     * Forwards the invoice to SDC, then attaches the journal, saves the request and prints it.
     * 
     * @param request   Create Invoice Request.
     * @param requestId Request Id.
     * @return Invoice Response.
     * @throws JsonProcessingException 
     * @throws JsonMappingException 
     */
    @ApiOperation(
            value = "${agent.operation.create-invoice}",
            notes = "${agent.operation.create-invoice.notes}",
            response = InvoiceResponse.class)
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "Invoice verification failed"),
            @ApiResponse(code = 406, message = "Language not supported"),
            @ApiResponse(code = 423, message = "Failed to sign invoice") })
    @RequestMapping(value = "/invoices",
            method = RequestMethod.POST,
            consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE },
            produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    @ResponseBody
    public ResponseEntity<?> createInvoice(
            @ApiParam("${operation.create-invoice.param.body}")
            @RequestBody(required = true) InvoiceRequestAgent request,

            @ApiParam("${operation.create-invoice.param.request-id}")
            @RequestHeader(name = "RequestId", required = false)
            String requestId,

            @ApiParam("${operation.create-invoice.param.accept-language}")
            @RequestHeader(name = HttpHeaders.ACCEPT_LANGUAGE, required = false)
            String lang) throws JsonMappingException, JsonProcessingException {
        LOGGER.debug("(AGENT) Create Invoice request received");

        // The client's RequestId is passed on to SDC in a header of the same name.
        HttpHeaders headers = new HttpHeaders();
        headers.add("RequestId", requestId);

        // The body is requested as a String, not InvoiceResponse, because its shape depends on the
        // status: an invoice on 200, a StatusCode on 423 and ModelErrors on 400, each parsed below
        // once the status is known.
        final ResponseEntity<String> response = agentService.exchange(
                "/api/v3/invoices",
                HttpMethod.POST,
                request, String.class, headers);

        // HttpStatus is an enum, so != and == test the exact status. Any status other than 200,
        // 423 and 400 goes back with an empty body, e.g. a 500 from SDC reaches the client as a
        // bare 500.
        if (response.getStatusCode() != HttpStatus.OK) {
            if (response.getStatusCode() == HttpStatus.LOCKED) {
                return new ResponseEntity<>(objectMapper.readValue(response.getBody(), StatusCode.class), response.getStatusCode());
            } else if (response.getStatusCode() == HttpStatus.BAD_REQUEST) {
                return new ResponseEntity<>(objectMapper.readValue(response.getBody(), ModelErrors.class), response.getStatusCode());
            }
            return new ResponseEntity<>(response.getStatusCode());
        }
        // A 200 body that does not parse as InvoiceResponse throws JsonProcessingException out of
        // the handler, before any journal, save or print.
        final InvoiceResponse invoiceResponse = objectMapper.readValue(response.getBody(), InvoiceResponse.class);

        // The journal is derived from both the request and SDC's reply and set on the reply first.
        // That way print receives the reply with its journal already set, and the client gets the
        // same object.
        String journal = agentService.createJournal(request, invoiceResponse);

        invoiceResponse.setJournal(journal);

        // The request is stored only when the client supplied a RequestId. getInvoice looks it up
        // by that id, so without one no journal can be rebuilt later.
        if (requestId != null) {
            agentService.saveRequest(request, requestId);
        }

        agentService.print(request, invoiceResponse);

        return ResponseEntity.ok(invoiceResponse);
    }

    /**
     * Fetches the invoice from SDC; if the request was saved, attaches the journal and optionally prints it.
     * 
     * @param print     Print the invoice.
     * @param requestId Request Id.
     * @return Invoice Response.
     * @throws UnsupportedEncodingException 
     */
    @ApiOperation(
            value = "${agent.operation.get-invoice}",
            notes = "${agent.operation.get-invoice.notes}")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 404, message = "Invoice with the supplied RequestId doesn't exist or has been deleted") })
    @RequestMapping(value = "/invoices/{requestId}",
            method = RequestMethod.GET,
            produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    @ResponseBody
    public ResponseEntity<InvoiceResponse> getInvoice(
            @ApiParam("${operation.get-invoice.param.print}")
            @RequestHeader(name = "Print", required = false, defaultValue = "true")
            Boolean print,

            @ApiParam("${agent.operation.create-invoice.param.request-id}")
            @PathVariable(name = "requestId", required = true)
            String requestId) throws UnsupportedEncodingException {
        LOGGER.debug("(AGENT) Get Last Invoice request received");

        // Encoding keeps the id a single path segment of the SDC URL, e.g. "a b/c" becomes
        // "a+b%2Fc". The raw, unencoded id is still used for the local lookup below.
        String requestIdEncoded = URLEncoder.encode(requestId, StandardCharsets.US_ASCII.name());

        final ResponseEntity<InvoiceResponse> response = agentService.exchange(
                "/api/v3/invoices/" + requestIdEncoded,
                HttpMethod.GET,
                null,
                InvoiceResponse.class, null);

        // Stays null for any non-200 reply, so SDC's status is passed on with an empty body.
        InvoiceResponse invoiceResponse = null;

        if (response.getStatusCode() == HttpStatus.OK) {
            invoiceResponse = response.getBody();
            // A 200 without a body is reported to the client as 404.
            if (invoiceResponse == null) {
                return ResponseEntity.notFound().build();
            }

            // Only a request stored by createInvoice under this id yields a journal. Otherwise
            // SDC's invoice is returned without one and nothing is printed.
            InvoiceRequestAgent request = agentService.getRequestById(requestId);
            if (request != null) {
                String journal = agentService.createJournal(request, invoiceResponse);
                invoiceResponse.setJournal(journal);

                // The Print header defaults to true, so a GET without it prints the invoice.
                if (print) {
                    agentService.print(request, invoiceResponse);
                }
            }
        }

        return new ResponseEntity<>(invoiceResponse, response.getStatusCode());
    }

    /**
     * Forwards the attention request to SDC.
     * 
     * @return SDC response.
     */
    @ApiOperation(
            value = "${operation.attention}",
            notes = "${agent.operation.attention.notes}")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK") })
    @RequestMapping(value = "/attention",
            method = RequestMethod.GET,
            produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    public ResponseEntity<?> attention() {
        LOGGER.debug("(AGENT) Attention request received");

        // Read as a String so SDC's body is passed back whatever its content, together with SDC's
        // status.
        ResponseEntity<?> response = agentService.exchange(
                "/api/v3/attention",
                HttpMethod.GET,
                null,
                String.class, null);

        return new ResponseEntity<>(response.getBody(), response.getStatusCode());
    }

    /**
     * Forwards the status request to SDC.
     * 
     * @return Status Response.
     */
    @ApiOperation(
            value = "${operation.get-status}",
            notes = "${agent.operation.get-status.notes}")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK") })
    @RequestMapping(value = "/status",
            method = RequestMethod.GET,
            produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    @ResponseBody
    public ResponseEntity<StatusResponse> getStatus() throws CardServiceException, StatusServiceException {
        LOGGER.debug("(AGENT) Get Status request received");

        // No status is mapped here: the body and status from SDC are copied into a new response as
        // they came.
        ResponseEntity<StatusResponse> response = agentService.exchange(
                "/api/v3/status",
                HttpMethod.GET,
                null,
                StatusResponse.class, null);

        return new ResponseEntity<>(response.getBody(), response.getStatusCode());
    }

    /**
     * Forwards the PIN verification request to SDC.
     * 
     * @param pin PIN.
     * @return Status code.
     */
    @ApiOperation(
            value = "${operation.verify-pin}",
            notes = "${agent.operation.verify-pin.notes}")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK") })
    @RequestMapping(value = "/pin",
            method = RequestMethod.POST,
            consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE },
            produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    @ResponseBody
    public ResponseEntity<StatusCode> verifyPin(
            @RequestBody(required = true) String pin) throws CardServiceException {
        LOGGER.debug("(AGENT) Verify PIN request received");

        // The raw request body text is forwarded as the PIN without parsing or checking.
        ResponseEntity<StatusCode> response = agentService.exchange(
                "/api/v3/pin",
                HttpMethod.POST,
                pin,
                StatusCode.class, null);

        return new ResponseEntity<>(response.getBody(), response.getStatusCode());
    }

    /**
     * Forwards the environment parameters request to SDC.
     * 
     * @return Environment parameters.
     * @throws ConfigurationServiceException 
     */
    @ApiOperation(
            value = "${operation.get-env-params}",
            notes = "${agent.operation.get-env-params.notes}")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK") })
    @RequestMapping(value = "/environment-parameters",
            method = RequestMethod.GET,
            produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    @ResponseBody
    public ResponseEntity<Environment> getEnvironmentParameters() throws ConfigurationServiceException {
        LOGGER.debug("(AGENT) Get Environment Parameters request received");

        // Pass-through like the status handler; SDC's status is kept, so an SDC error reaches the
        // client with the same code.
        ResponseEntity<Environment> response = agentService.exchange(
                "/api/v3/environment-parameters",
                HttpMethod.GET,
                null,
                Environment.class, null);

        return new ResponseEntity<>(response.getBody(), response.getStatusCode());
    }

    /**
     * This API generates temporary PNG image object containing receipt for invoice <code>requestId</code>.
     * Invoice data is fetched from SDC using <code>/api/v3/invoices/{requestId}</code>.
     * 
     * @param requestId   Request Id
     * @param fontSize    Receipt font size.
     * @param lineSpacing Vertical spacing between each line.
     * @return PNG image.
     * @throws SDCException
     * @throws UnsupportedEncodingException 
     */
    @ApiOperation(
            value = "${agent.operation.get-receipt}",
            notes = "${agent.operation.get-receipt.notes}")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 404, message = "Invoice with the supplied RequestId doesn't exist or has been deleted") })
    @RequestMapping(value = "/receipts/{requestId}",
            method = RequestMethod.GET,
            produces = MediaType.IMAGE_PNG_VALUE)
    @ResponseBody
    public ResponseEntity<?> getReceipt(
            @ApiParam("${operation.create-invoice.param.request-id}")
            @PathVariable(name = "requestId", required = true)
            String requestId,

            @ApiParam("${agent.operation.get-receipt.param.font-size}")
            @RequestHeader(name = "FontSize", required = false, defaultValue = "20")
            Integer fontSize,

            @ApiParam("${agent.operation.get-receipt.param.line-spacing}")
            @RequestHeader(name = "LineSpacing", required = false, defaultValue = "0")
            Integer lineSpacing) throws SDCException, UnsupportedEncodingException {
        LOGGER.debug("(AGENT) Get Receipt request received");

        // Encoded the same way as in getInvoice so the id forms one path segment of the SDC URL.
        final String requestIdEncoded = URLEncoder.encode(
                requestId, StandardCharsets.US_ASCII.name());

        final ResponseEntity<InvoiceResponse> response = agentService.exchange(
                "/api/v3/invoices/" + requestIdEncoded,
                HttpMethod.GET,
                null,
                InvoiceResponse.class, null);

        if (response.getStatusCode() == HttpStatus.OK) {
            final InvoiceResponse invoiceResponse = response.getBody();
            // As in getInvoice, a 200 without a body becomes 404.
            if (invoiceResponse == null) {
                return ResponseEntity.notFound().build();
            }

            // FontSize and LineSpacing default to 20 and 0 when their headers are absent and are
            // passed on unchanged. A null image is answered with 204.
            final BufferedImage receipt = agentService.generateReceipt(
                    requestId, invoiceResponse, fontSize, lineSpacing);
            if (receipt == null) {
                return ResponseEntity.noContent().build();
            }

            // The image is encoded into memory as PNG and the bytes become the 200 body, matching
            // the image/png type this handler produces. An encoding error gives 204 instead of a
            // failure.
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                ImageIO.write(receipt, "png", out);
                return ResponseEntity.ok(out.toByteArray());
            } catch (IOException e) {
                LOGGER.warn("Failed to read receipt image", e);
                return ResponseEntity.noContent().build();
            }
        }

        // Non-200 replies from SDC are returned exactly as received, status and body included.
        return response;
    }

    /**
     * Creates the daily report.
     * 
     * @param clear Clear daily data after report is generated.
     * @param lang  Report language.
     * @return Report object.
     * @throws ReportServiceException 
     * @throws ModuleNotActivatedException 
     */
    @ApiOperation(
            value = "${agent.operation.get-daily-report}",
            notes = "${agent.operation.get-daily-report.notes}")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "Bad request"),
            @ApiResponse(code = 405, message = "Reports not activated"),
            @ApiResponse(code = 406, message = "Language not supported") })
    @RequestMapping(value = "/reports/daily",
            method = RequestMethod.GET,
            produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    @ResponseBody
    public ResponseEntity<Report> getDalyReport(
            @ApiParam("${extension.operation.get-daily-report.param.close-day}")
            @RequestHeader(name = "CloseDay", required = false, defaultValue = "false")
            boolean clear,

            @ApiParam("${operation.create-invoice.param.accept-language}")
            @RequestHeader(name = HttpHeaders.ACCEPT_LANGUAGE, required = false)
            String lang)
            throws ReportServiceException, ModuleNotActivatedException {
        LOGGER.debug("(AGENT) Get Daily Report request received");

        // The activation check runs first, so with reports off a ModuleNotActivatedException is
        // thrown before anything is built or cleared.
        if (!reportService.isActivated()) {
            throw new ModuleNotActivatedException();
        }

        try {
            // The CloseDay header, false when absent, is passed as the clear flag. An
            // IllegalArgumentException from agentService becomes a bare 400.
            Report report = agentService.createDailyReport(clear);
            return ResponseEntity.ok(report);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().build();
        }
    }

    /**
     * Creates the report for the given period.
     * 
     * @param startDate Start of the period.
     * @param endDate   End of the period.
     * @param lang      Report language.
     * @return Report object.
     * @throws ReportServiceException 
     * @throws ModuleNotActivatedException 
     */
    @ApiOperation(
            value = "${agent.operation.get-periodic-report}",
            notes = "${agent.operation.get-periodic-report.notes}")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "Bad request"),
            @ApiResponse(code = 405, message = "Reports not activated"),
            @ApiResponse(code = 406, message = "Language not supported") })
    @RequestMapping(value = "/reports/periodic",
            method = RequestMethod.GET,
            produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    @ResponseBody
    public ResponseEntity<Report> getPeriodicReport(
            @ApiParam(
                    value = "${extension.operation.get-periodic-report.param.start-date}",
                    example = "2021-12-31")
            @RequestHeader(name = "StartDate", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
            LocalDate startDate,

            @ApiParam(
                    value = "${extension.operation.get-periodic-report.param.end-date}",
                    example = "2021-12-31")
            @RequestHeader(name = "EndDate", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
            LocalDate endDate,

            @ApiParam("${operation.create-invoice.param.accept-language}")
            @RequestHeader(name = HttpHeaders.ACCEPT_LANGUAGE, required = false)
            String lang)
            throws ReportServiceException, ModuleNotActivatedException {
        LOGGER.debug("(AGENT) Get Periodic Report request received");

        if (!reportService.isActivated()) {
            throw new ModuleNotActivatedException();
        }

        try {
            // StartDate and EndDate are optional ISO dates such as 2021-12-31, so either may be
            // null when passed on. An IllegalArgumentException from agentService becomes a bare
            // 400.
            Report report = agentService.createPeriodicReport(startDate, endDate);
            return ResponseEntity.ok(report);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().build();
        }
    }

    /**
     * Print provided text using printer settings.
     * 
     * @param text Text object.
     * @return OK response.
     */
    @ApiOperation(
            value = "${agent.operation.print-text}",
            notes = "${agent.operation.print-text.notes}")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "Bad request") })
    @RequestMapping(value = "/print-text",
            method = RequestMethod.POST,
            produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    public ResponseEntity<?> print(
            @RequestBody(required = true) Text text) {
        LOGGER.debug("(AGENT) Print Text request received");

        // Only the text's value is passed on; the reply is 200 with no body unless print throws.
        agentService.print(text.getValue());

        return ResponseEntity.ok().build();
    }

    /**
     * Open drawer.
     * 
     * @return OK response.
     */
    @ApiOperation(
            value = "${agent.operation.open-drawer}",
            notes = "${agent.operation.open-drawer.notes}")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK") })
    @RequestMapping(value = "/open-drawer",
            method = RequestMethod.POST,
            produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    public ResponseEntity<?> openDrawer() {
        LOGGER.debug("(AGENT) Open Drawer request received");

        // Answers 200 with no body unless openDrawer throws.
        agentService.openDrawer();

        return ResponseEntity.ok().build();
    }

    /**
     * Forwards the subject request to the SDC extension API.
     * 
     * @return SubjectResponse object.
     * @throws CardServiceException 
     */
    @ApiOperation(
            value = "${extension.operation.get-subject}",
            notes = "${agent.operation.get-subject.notes}")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 423, message = "Failed to read certificate"), })
    @RequestMapping(value = "/subject",
            method = RequestMethod.GET,
            produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    @ResponseBody
    public ResponseEntity<SubjectResponse> getSubject() throws CardServiceException {
        LOGGER.debug("(AGENT) Get Subject request received");

        // This call targets SDC's extension path, /extension/v3, not the /api/v3 paths the other
        // handlers use.
        final ResponseEntity<SubjectResponse> response = agentService.exchange(
                "/extension/v3/subject",
                HttpMethod.GET,
                null, SubjectResponse.class, null);

        return new ResponseEntity<>(response.getBody(), response.getStatusCode());
    }

    @ApiIgnore
    @RequestMapping(value = "/configure",
            method = RequestMethod.PUT,
            consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE },
            produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    public ResponseEntity<?> configureAgent(
            @RequestBody(required = true) Map<String, String> request) {
        LOGGER.debug("(AGENT) Update Configuration request recieved");

        // The whole map goes to agentService.configure; the reply is 200 with no body unless that
        // call throws.
        agentService.configure(request);

        return ResponseEntity.ok().build();
    }
}
