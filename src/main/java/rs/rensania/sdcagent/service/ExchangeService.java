/*
 * Implements a file-based request exchange with the SDC, active only when the exchange setting is
 * true. At startup it creates "to-sdc" and "from-sdc" under the configured directory and registers
 * processFile with a watchdog on "to-sdc". Files already waiting are handled once the application
 * is ready, then deleted. Each .json or .xml request file name yields a command, an id and an
 * extension. The name selects a processor, the body is deserialized and sent through AgentService,
 * and the result is written to "from-sdc" in the request's format. The response goes to a
 * "<ResponseName>-<id>" file and failures go to an "Error-<id>" file.
 */
package rs.rensania.sdcagent.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;

import rs.rensania.opensdc.model.error.ModelErrors;
import rs.rensania.opensdc.model.status.StatusCode;
import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.AgentParameter;
import rs.rensania.sdcagent.exchange.ExchangeCommandContext;
import rs.rensania.sdcagent.exchange.ExchangeCommandProcessor;
import rs.rensania.sdcagent.exchange.FileNameParams;
import rs.rensania.sdcagent.exchange.RequestParams;
import rs.rensania.sdcagent.util.Watchdog;

@Service
@ConditionalOnBean(value = { AgentConfig.class })
public class ExchangeService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeService.class);

    // Agent-side status codes written into Error files as a StatusCode, next to codes and bodies
    // returned by the SDC.
    private static final String ERROR_INVALID_FILE_NAME = "3010";
    private static final String ERROR_FILE_READ_ERROR = "3020";
    private static final String ERROR_UNRECOGNIZED_FILE_TYPE = "3030";
    private static final String ERROR_UNPARSABLE_FILE = "3040";
    private static final String ERROR_SDC_UNREACHABLE = "3100";
    private static final String ERROR_REPORTS_NOT_ACTIVATED = "3200";
    // Matched against the whole file name, with each alternative case-insensitive. "Invoice-1.XML"
    // matches, while "x.json.bak" and ".json" do not, because at least one character must precede
    // the extension.
    private static final String FILE_FILTER = "(?i).+?\\.json|(?i).+?\\.xml";

    private AgentConfig agentConfig;
    private AgentService agentService;
    private ObjectMapper jsonMapper;
    private ObjectMapper xmlMapper;
    private List<ExchangeCommandProcessor<?, ?>> commandProcessors;

    private File toSdc;
    private File fromSdc;
    private Watchdog watchdog;

    @Autowired
    public ExchangeService(AgentConfig agentConfig, AgentService agentService, ObjectMapper jsontMapper,
            MappingJackson2XmlHttpMessageConverter converter, List<ExchangeCommandProcessor<?, ?>> commandProcessors) {
        this.agentConfig = agentConfig;
        this.agentService = agentService;
        this.jsonMapper = jsontMapper;
        // XML is read and written with the same mapper the HTTP XML converter uses, so both follow
        // one configuration.
        this.xmlMapper = converter.getObjectMapper();
        this.commandProcessors = commandProcessors;
    }

    public boolean isExchangeEnabled() {
        // Boolean.parseBoolean returns false for a missing value or anything other than "true" in
        // any case, which disables the whole exchange.
        return Boolean.parseBoolean(
                agentConfig.get(AgentParameter.PROP_EXCHANGE_ENABLED));
    }

    private String getExchangeDirectory() {
        return agentConfig.get(AgentParameter.PROP_EXCHANGE_DIRECTORY);
    }

    // Runs once after construction. When exchange is disabled it returns early and toSdc, fromSdc
    // and the watchdog stay null; the other lifecycle methods check for that.
    @PostConstruct
    private void initialize() {
        if (!isExchangeEnabled()) {
            return;
        }
        toSdc = new File(getExchangeDirectory() + File.separator + "to-sdc");
        if (!toSdc.exists()) {
            toSdc.mkdirs();
        }
        fromSdc = new File(getExchangeDirectory() + File.separator + "from-sdc");
        if (!fromSdc.exists()) {
            fromSdc.mkdirs();
        }        
        // The read timeout comes from configuration, and processFile is registered as the callback
        // for files the watchdog reports in "to-sdc".
        watchdog = new Watchdog(toSdc.getPath(),
                            FILE_FILTER,
                            agentConfig.getInt(AgentParameter.PROP_EXCHANGE_READ_TIMEOUT));
        watchdog.whenFileChanged(this::processFile);        
    }

    @PreDestroy
    private void stop() {
        // The watchdog is null when exchange was disabled at startup.
        if (watchdog != null) {
            watchdog.stop();
        }
    }

    // Runs after the application is fully started, so requests left in "to-sdc" beforehand are
    // handled once with every bean ready.
    @EventListener(ApplicationReadyEvent.class)
    private void processAwaitingFiles() {
        if (!isExchangeEnabled()) {
            return;
        }
        Arrays.asList(toSdc.listFiles()).stream()
                .filter(file -> file.getName().matches(FILE_FILTER))
                .forEach(file -> {
                    processFile(file);
                    try {
                        // Each matched file is deleted after processing whatever the outcome, and
                        // a failed delete is only logged.
                        Files.delete(file.toPath());
                    } catch (IOException e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                });
    }

    // Synchronized, so the startup sweep and watchdog callbacks handle one request at a time on
    // this instance.
    private synchronized void processFile(File file) {
        long startTime = System.currentTimeMillis();
        LOGGER.debug("Request recieved via exchange directory [file = {}] ", file.getPath());

        FileNameParams fileNameParams = null;
        try {
            // Without parsed name parts there is no id, so the error file takes id "0" and the
            // text after the last dot. "bad.json" gives Error-0.json holding status 3010. A name
            // with no dot keeps the whole name as the extension, and because that is not "json"
            // the error is written as XML.
            fileNameParams = FileNameParams.of(file.getName());
        } catch (ParseException e) {
            LOGGER.warn(e.getMessage());
            storeError(ERROR_INVALID_FILE_NAME, "0",
                    StatusCode.class, file.getName().substring(file.getName().lastIndexOf(".") + 1));
            return;
        }

        // The command name is compared case-insensitively with each processor's request name.
        ExchangeCommandContext commandCtx = getExchangeCommandContext(fileNameParams.getName());
        if (commandCtx == null) {
            LOGGER.warn("Unrecognized file type: " + file.getName());
            storeError(ERROR_UNRECOGNIZED_FILE_TYPE, fileNameParams.getId(),
                    StatusCode.class, fileNameParams.getExtension());
            return;
        }

        LOGGER.debug("Processing exchange request [command = {}, requestId = {}, format = {}]",
                fileNameParams.getName(),
                fileNameParams.getId(),
                fileNameParams.getExtension());

        Object request = null;
        String error = null;

        // Commands without a request type read no body; the processor still runs, with a null
        // request.
        if (commandCtx.getRequestType() != null) {
            try {
                request = readCommand(file, commandCtx);
            } catch (JsonParseException e) { 
                error = ERROR_UNPARSABLE_FILE;
                LOGGER.warn("Couldn't parse input: " + file.getPath(), e);
            } catch (JsonMappingException e) { 
                error = ERROR_UNPARSABLE_FILE;
                LOGGER.warn("Couldn't parse input: " + file.getPath(), e);
            } catch (IOException e) {
                error = ERROR_FILE_READ_ERROR;            
                LOGGER.warn("File read error: " + file.getPath(), e);
            }
        }

        if (error != null) {            
            storeError(error, fileNameParams.getId(), StatusCode.class, fileNameParams.getExtension());
            return;
        }        

        try {
            ExchangeCommandProcessor<Object, Object> commandProcessor = commandCtx.getProcessor();
            // A null result means the processor needs no SDC call, so no output file is written.
            RequestParams requestParams = commandProcessor.processRequest(request, fileNameParams);           
            if (requestParams != null) {
                String baseUri = 
                    requestParams.isProxyCall() ? agentConfig.getDefaultSdcUrl() : agentConfig.getSdcUrl();
                ResponseEntity<String> response = agentService.exchange(
                    baseUri, 
                    requestParams.getEndPoint(), 
                    requestParams.getHttpMethod(), 
                    request,
                    String.class,
                    requestParams.getHeaders());
                // Error responses map as follows: 400 stores the body as ModelErrors, 423 stores
                // the body as a StatusCode, and 404 writes a normal response file containing
                // "null". A 405 stores code 3200, and any other error status stores the raw body
                // unchanged. The early return also skips the timing log.
                if (response.getStatusCode().isError()) {
                    if (response.getStatusCode() == HttpStatus.BAD_REQUEST) {
                        storeError(
                                response.getBody(),
                                fileNameParams.getId(),
                                ModelErrors.class, 
                                fileNameParams.getExtension());
                    } else if (response.getStatusCode() == HttpStatus.LOCKED) {
                        storeError(
                                response.getBody(),
                                fileNameParams.getId(),
                                StatusCode.class, 
                                fileNameParams.getExtension());
                    } else if (response.getStatusCode() == HttpStatus.NOT_FOUND) {
                        storeResultAsString("null", commandCtx, fileNameParams);
                    } else if (response.getStatusCode() == HttpStatus.METHOD_NOT_ALLOWED) {
                        storeError(
                                ERROR_REPORTS_NOT_ACTIVATED,
                                fileNameParams.getId(),
                                StatusCode.class, 
                                fileNameParams.getExtension());
                    } else {
                        storeError(
                                response.getBody(),
                                fileNameParams.getId(),
                                null, 
                                fileNameParams.getExtension());
                    }
                    return;
                }
                storeResult(response.getBody(), commandCtx, fileNameParams, request);
            }
        } catch (RestClientException e) {
            storeError(ERROR_SDC_UNREACHABLE,
                    fileNameParams.getId(),
                    StatusCode.class, 
                    fileNameParams.getExtension());
        }
        LOGGER.debug("Command processing finished in {}ms", (System.currentTimeMillis() - startTime));
    }

    private ExchangeCommandContext getExchangeCommandContext(String requestName) {
        // Each lookup wraps the matching processor in a new context; null means no processor
        // handles this request name.
        return commandProcessors.stream()
                .filter(processor -> processor.getRequestName().equalsIgnoreCase(requestName))
                .findAny()
                .map(ExchangeCommandContext::of)                
                .orElse(null);
    }

    private Object readCommand(File file, ExchangeCommandContext commandCtx) throws JsonParseException, JsonMappingException, IOException {
        Object result = null;
        try (FileReader fileReader = new FileReader(file)) {
            ExchangeCommandProcessor<?, ?> commandProcessor = commandCtx.getProcessor();
            // A processor's own deserializer takes precedence. Otherwise the file suffix, compared
            // in lower case, chooses JSON, and every other suffix falls to the XML mapper.
            if (commandProcessor.getDeserializer() != null) {
                result = commandProcessor.getDeserializer().deserialize(fileReader);
            } else if (commandCtx.getRequestType() != null) {                
                if (file.getName().toLowerCase().endsWith(".json")) {
                    result = jsonMapper.readValue(fileReader, commandCtx.getRequestType());
                } else {
                    result = xmlMapper.readValue(fileReader, commandCtx.getRequestType());
                }
            }
        } catch (JsonParseException | JsonMappingException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
        return result;
    }

    private void storeResult(
            String result, 
            ExchangeCommandContext commandCtx,
            FileNameParams fileNameParams,
            Object request) {        
        // A null response type means the SDC body is dropped and no file is written.
        if (commandCtx.getResponseType() != null) {
            if (!String.class.equals(commandCtx.getResponseType())) {
                ExchangeCommandProcessor<Object, Object> commandProcessor = commandCtx.getProcessor();
                Object object = null;
                try {
                    // The SDC body is always parsed as JSON, even when the output file is XML.
                    object = jsonMapper.readValue(result, commandCtx.getResponseType());
                    // The processor may transform the parsed response, and returning null
                    // suppresses the output file.
                    object = commandProcessor.processResponse(request, object, fileNameParams, fromSdc);
                    if (object != null) {
                        File outputFile = new File(fromSdc.getPath() + File.separator + 
                                commandProcessor.getResponseName() + 
                                "-" + fileNameParams.getId() + "." + fileNameParams.getExtension());
                        // Only an extension exactly equal to "json" selects JSON; any other value,
                        // such as "JSON", produces XML.
                        ObjectWriter objectWriter = getObjectMapper(fileNameParams.getExtension()).writerWithDefaultPrettyPrinter();
                        try (FileWriter writer = new FileWriter(outputFile)) {
                            if (object != null) {
                                if (fileNameParams.getExtension().equals("json")) {
                                    objectWriter.writeValue(writer, object);
                                } else {
                                    // In XML, the root element is "status" for StatusCode
                                    // responses and "response" for all others.
                                    String rootName = StatusCode.class.equals(commandCtx.getResponseType()) ? "status" : "response";
                                    objectWriter.withRootName(rootName).writeValue(writer, object);
                                }
                                LOGGER.debug("Result exported to {}", outputFile.getAbsolutePath());
                            }
                        } catch (IOException e) {
                            LOGGER.error("Couldn't write result to file", e);
                        }
                    }
                } catch (JsonProcessingException e) {
                    // When the response cannot be parsed, the failure is only logged and no
                    // response file is written.
                    LOGGER.error("Failed to parse response", e);
                }            
            } else {
                storeResultAsString(result, commandCtx, fileNameParams);
            }
        } else {
            LOGGER.debug("Response not serialized because no response type has been defined");
        }
    }

    // Writes the text unchanged to "<ResponseName>-<id>.<ext>". It is used for String-typed
    // responses and for 404, which writes the literal "null". A null result leaves an empty file.
    private void storeResultAsString(
            String result,
            ExchangeCommandContext commandCtx,
            FileNameParams fileNameParams
    ) {
        LOGGER.debug("Storing empty response");
        ExchangeCommandProcessor<Object, Object> commandProcessor = commandCtx.getProcessor();
        File outputFile = new File(fromSdc.getPath() + File.separator + 
                commandProcessor.getResponseName() + 
                "-" + fileNameParams.getId() + "." + fileNameParams.getExtension());        
        try (FileWriter writer = new FileWriter(outputFile)) {
            if (result != null) {
                writer.append(result);
            }
        } catch (IOException e) {
            LOGGER.error("Failed to store empty response");
        }
    }

    private ObjectMapper getObjectMapper(String ext) {
        return ext.equals("json") ? jsonMapper : xmlMapper;
    }

    // Writes "Error-<id>.<ext>" into "from-sdc". A non-null type makes the value be parsed as JSON
    // into that type and re-serialized in the requested format. A null type writes the text as is.
    private void storeError(Object result, String id, Class<?> type, String ext) {
        File file = new File(fromSdc.getPath() + File.separator + "Error-" + id + "." + ext);        
        LOGGER.debug("Writing error to " + file.getPath());
        try (FileWriter writer = new FileWriter(file)) {            
            String output = result == null ? "" : result.toString();
            if (type != null) {
                // A status code is read as a JSON string, so it must be quoted
                if (type == StatusCode.class && (!output.startsWith("\"") || !output.endsWith("\""))) {
                    output = '"' + output + '"';
                }
                if (ext.equals("json")) {
                    jsonMapper.writerWithDefaultPrettyPrinter()
                            .writeValue(writer, jsonMapper.readValue(output, type));
                } else {
                    // The XML root name follows the payload type: "modelErrors", "status", or
                    // "response" for any other type.
                    String rootName = "response";
                    if (type == ModelErrors.class) {
                        rootName = "modelErrors";
                    } else if (type == StatusCode.class) {
                        rootName = "status";
                    }
                    Object o = jsonMapper.readValue(output, type);
                    xmlMapper.writerWithDefaultPrettyPrinter()
                            .withRootName(rootName)
                            .writeValue(writer, o);
                }
            } else {
                writer.append(output);
            }            
        } catch (IOException e) {
            // FileWriter has already created the file before parsing, so a value that fails to
            // parse leaves the error file empty or partly written, and the failure is only logged.
            LOGGER.error("Couldn't write error to file", e);            
        }
    }    
}
