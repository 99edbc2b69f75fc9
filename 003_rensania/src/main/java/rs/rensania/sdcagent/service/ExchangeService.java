/*
 * Turns request files dropped into an exchange directory into calls to the agent service, and
 * writes the answers back as files. At startup it creates the to-sdc and from-sdc subdirectories
 * and handles any files already waiting in to-sdc. After that, a watchdog calls processFile for
 * each matching file that changes there. Each file name gives a command, a request id and a
 * format; the command selects a Type, whose endpoint, method and request class drive
 * deserialization and the service call. Results and errors go to from-sdc under the same id and
 * extension, and invoice and report results may also be exported as TXT, journal, QR code or
 * receipt images, depending on configuration.
 */
package rs.rensania.sdcagent.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.zxing.WriterException;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;

import rs.rensania.opensdc.model.configuration.Environment;
import rs.rensania.opensdc.model.error.ModelErrors;
import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.opensdc.model.report.Report;
import rs.rensania.opensdc.model.security.SubjectResponse;
import rs.rensania.opensdc.model.status.StatusCode;
import rs.rensania.opensdc.model.status.StatusResponse;
import rs.rensania.opensdc.util.JournalUtil;
import rs.rensania.opensdc.util.QRCodeGenerator;
import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.model.InvoiceRequestAgent;
import rs.rensania.sdcagent.model.ReportRequest;
import rs.rensania.sdcagent.receipt.ReceiptImageGenerator;
import rs.rensania.sdcagent.util.TxtResponseExporter;
import rs.rensania.sdcagent.util.Watchdog;

/**
 * The bean exists only when an AgentConfig bean exists; every setting below is read from that
 * config, with the paired DEFAULT_ value as fallback.
 */
@Service
@ConditionalOnBean(AgentConfig.class)
public class ExchangeService {

  private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeService.class);

  public static final String PROP_EXCHANGE_ENABLED = "exchange-directory.enabled";
  public static final String PROP_EXCHANGE_DIRECTORY = "exchange-directory.path";
  public static final String PROP_EXCHANGE_EXPORT_METHOD = "exchange-directory.export-method";
  public static final String PROP_EXCHANGE_EXPORT_QR_CODE_FORMAT = "exchange-directory.export-qr-code.format";
  public static final String PROP_EXCHANGE_EXPORT_DIRECTIVES = "exchange-directory.export-directives";

  public static final String DEFAULT_EXCHANGE_ENABLED = "true";
  public static final String DEFAULT_EXCHANGE_DIRECTORY = "exchange";
  public static final String DEFAULT_EXCHANGE_EXPORT_METHOD = InvoiceExportType.Original.name();
  public static final String DEFAULT_EXCHANGE_EXPORT_QR_CODE_FORMAT = "GIF";
  public static final String DEFAULT_EXCHANGE_EXPORT_DIRECTIVES = "true";

  private static final String ERROR_INVALID_FILE_NAME = "3010";
  private static final String ERROR_FILE_READ_ERROR = "3020";
  private static final String ERROR_UNRECOGNIZED_FILE_TYPE = "3030";
  private static final String ERROR_UNPARSABLE_FILE = "3040";
  private static final String ERROR_SDC_UNREACHABLE = "3100";
  private static final String ERROR_REPORTS_NOT_ACTIVATED = "3200";

  /**
   * Used with matches(), so the whole name must end in .json or .xml, ignoring case: "a.JSON"
   * passes, "c.json.bak" does not.
   */
  private static final String FILE_FILTER = "(?i).+?\\.json|(?i).+?\\.xml";

  private AgentConfig agentConfig;

  private AgentService agentService;

  private ObjectMapper jsonMapper;

  private ObjectMapper xmlMapper;

  private ReceiptImageGenerator receiptImageGenerator;

  private QRCodeGenerator qrCodeGenerator;

  /**
   * Assigned only in initialize when exchange is enabled, so it stays null otherwise.
   */
  private File toSdc;

  private File fromSdc;

  private Watchdog watchdog;

  @Autowired
  public ExchangeService(AgentConfig agentConfig, AgentService agentService, ObjectMapper jsontMapper, MappingJackson2XmlHttpMessageConverter converter) {
    this.agentConfig = agentConfig;
    this.agentService = agentService;
    this.jsonMapper = jsontMapper;
    this.xmlMapper = converter.getObjectMapper();
    this.receiptImageGenerator = new ReceiptImageGenerator(20);
    this.qrCodeGenerator = new QRCodeGenerator(0, 3);
  }

  public boolean isExchangeEnabled() {
    // Boolean.parseBoolean returns true only for "true" in any case, so any other configured value
    // disables exchange.
    return Boolean.parseBoolean(agentConfig.get(PROP_EXCHANGE_ENABLED, DEFAULT_EXCHANGE_ENABLED));
  }

  private String getExchangeDirectory() {
    return agentConfig.get(PROP_EXCHANGE_DIRECTORY, DEFAULT_EXCHANGE_DIRECTORY);
  }

  private InvoiceExportType getExportMethod() {
    // valueOf is case-sensitive and throws IllegalArgumentException for names outside
    // InvoiceExportType, e.g. "original".
    return InvoiceExportType.valueOf(agentConfig.get(PROP_EXCHANGE_EXPORT_METHOD, DEFAULT_EXCHANGE_EXPORT_METHOD));
  }

  @PostConstruct
  private void initialize() {
    // When disabled, no directories or watchdog are created, and stop and processAwaitingFiles
    // rely on the same check or on the null watchdog.
    if(!isExchangeEnabled()) {
      return;
    }

    // mkdirs also creates missing parents, so the default "exchange" setting yields
    // exchange/to-sdc relative to the working directory.
    toSdc = new File(getExchangeDirectory() + File.separator + "to-sdc");
    if(!toSdc.exists()) {
      toSdc.mkdirs();
    }

    fromSdc = new File(getExchangeDirectory() + File.separator + "from-sdc");
    if(!fromSdc.exists()) {
      fromSdc.mkdirs();
    }

    // The watchdog uses the same filter as the startup pass and calls processFile for each file it
    // reports.
    watchdog = new Watchdog(toSdc.getPath(), FILE_FILTER);
    watchdog.whenFileChanged(this::processFile);
  }

  @PreDestroy
  private void stop() {
    // The watchdog is null when exchange was disabled at startup.
    if(watchdog != null) {
      watchdog.stop();
    }
  }

  @EventListener(ApplicationReadyEvent.class)
  private void processAwaitingFiles() {
    if(!isExchangeEnabled()) {
      return;
    }

    // process all files waiting in directory
    Arrays.asList(toSdc.listFiles()).stream().filter(file -> file.getName().matches(FILE_FILTER)).forEach(file -> { processFile(file); try { Files.delete(file.toPath()); } catch (IOException e) { LOGGER.error(e.getMessage(), e); } });
  }

  /**
   * Synchronized, so the watchdog callback and the startup pass handle one file at a time while
   * sharing the mappers and output directory.
   */
  private synchronized void processFile(File file) {
    LOGGER.debug("Request recieved via exchange directory [file = {}] ", file.getPath());
    Object result = null;
    NameParams params = null;
    try {
      // For example, "CreateInvoice-42.json" gives name CreateInvoice, id 42 and extension json.
      params = NameParams.of(file.getName());
    } catch(ParseException e) {
      LOGGER.warn(e.getMessage());
      // With no parsed id, the error uses id "0" and the text after the last dot, so
      // "invoice.json" produces Error-0.json.
      storeError(ERROR_INVALID_FILE_NAME, "0", StatusCode.class, file.getName().substring(file.getName().lastIndexOf(".") + 1));
      return;
    }
    Optional<Type> typeOpt = Type.forName(params.name);
    if(!typeOpt.isPresent()) {
      LOGGER.warn("Unrecognized file type: " + file.getName());
      storeError(ERROR_UNRECOGNIZED_FILE_TYPE, params.id, StatusCode.class, params.extension);
      return;
    }

    Type type = typeOpt.get();
    LOGGER.debug("Processing exchange request [command = {}, requestId = {}, format = {}]", params.name, params.id, params.extension);
    Object request = null;
    // Types with a null requestType send no body, so request stays null and the file content is
    // ignored.
    if(type.requestType != null) {
      try {
        request = deserialize(file, type);
      } catch(JsonParseException e) {
        result = ERROR_UNPARSABLE_FILE;
        LOGGER.warn("Couldn't parse file: " + file.getPath(), e);
      } catch(JsonMappingException e) {
        result = ERROR_UNPARSABLE_FILE; 
        LOGGER.warn("Couldn't parse file: " + file.getPath(), e);
      } catch(IOException e) {
        result = ERROR_FILE_READ_ERROR;
        LOGGER.warn("File read error: " + file.getPath(), e);
      }
    }

    // Here result holds only an error code from deserialization; on error, no service call is
    // made.
    if(result != null) {
     storeError(result, params.id, StatusCode.class, params.extension);
     return;
    } else {
      try {
        ResponseEntity<?> response = null;
        if(type == Type.ReportRequest) {
          // regular agent service report exchange
          response = agentService.exchangeForReport((ReportRequest)request);
        } else {
          // regular agent service or simple command
          response = agentService.exchange(type.endpoint, type.requestMethod, request, String.class, params.id);
        }

        // Error statuses map as follows: 400 carries model errors, 423 a status code, 404 means
        // "no invoice" for GetLastSignedInvoice and 3100 otherwise, 405 becomes 3200, and anything
        // else writes the raw body.
        if(response.getStatusCode().isError()) {
          if(response.getStatusCode() == HttpStatus.BAD_REQUEST) { // model errors
            storeError(response.getBody(), params.id, ModelErrors.class, params.extension);
            return;
          } else if(response.getStatusCode() == HttpStatus.LOCKED) { // OSDC error
            storeError(response.getBody(), params.id, StatusCode.class, params.extension);
            return;
          } else if(response.getStatusCode() == HttpStatus.NOT_FOUND && type == Type.LastInvoiceRequest) {
            // for last invoice request, 404 (Not Found) means there is no such invoice, it's a valid case
            storeResult(null, params.id, type, params.extension, request);
            return;
          } else if(response.getStatusCode() == HttpStatus.NOT_FOUND) { // SDC unreachable
            storeError(ERROR_SDC_UNREACHABLE, params.id, StatusCode.class, params.extension);
            return;
          } else if(response.getStatusCode() == HttpStatus.METHOD_NOT_ALLOWED) { // SDC Method Not Allowed is for reports - not activated on SDC 
            storeError(ERROR_REPORTS_NOT_ACTIVATED, params.id, StatusCode.class, params.extension);
            return;
          } else { // other errors, no specific response type
            storeError(response.getBody(), params.id, null, params.extension);
            return;
          }
        } else { // store result of successful processing
          storeResult(response.getBody(), params.id, type, params.extension, request);
        }
      } catch(RestClientException e) {
        // Client-side failures such as connection errors are reported with the same 3100 code as a
        // 404.
        storeError(ERROR_SDC_UNREACHABLE, params.id, StatusCode.class, params.extension);
      }
    }
  }

  private Object deserialize(File file, Type type) throws JsonParseException, JsonMappingException, IOException {
    Object result = null;
    try(FileReader fileReader = new FileReader(file)) {
      if(type == Type.Pin) {
        // verify pin request is plain text, not JSON/XML; lines are joined and the result trimmed
        BufferedReader reader = new BufferedReader(fileReader);
        StringBuffer buffer = new StringBuffer();
        String line = reader.readLine();
        while(line != null) {
          buffer.append(line);
          line = reader.readLine();
        }
        reader.close();
        result = buffer.toString().trim();
      } else {
        // The extension is compared case-insensitively here, and any name not ending in .json is
        // read as XML.
        if(file.getName().toLowerCase().endsWith(".json")) {
          result = jsonMapper.readValue(fileReader, type.requestType);
        } else {
          result = xmlMapper.readValue(fileReader, type.requestType);
        }
      }
    } catch(JsonParseException|JsonMappingException e) {
      throw e;
    } catch(IOException e) {
      throw e;
    } 
    return result;
  }

  private void storeResult(Object result, String id, Type type, String ext, Object request) {
    // For example, a CreateInvoice request with id 42 in json writes
    // from-sdc/InvoiceResponse-42.json; FileWriter replaces an existing file of that name.
    File outputFile = new File(fromSdc.getPath() + File.separator + type.responseName + "-" + id + "." + ext);
    String output = result == null ? "" : result.toString();

    // serialize/deserialize response entity if typed, store as provided by payload for other types
    if(type.responseType != null) {
      try {
        if(result != null) {
          // The response body is parsed as JSON whatever the request format; writeObject then
          // serializes it in the request's format, so an XML request gets an XML response.
          Object object = jsonMapper.readValue(output, type.responseType);
          if(type == Type.InvoiceRequest || type == Type.LastInvoiceRequest) {
            // invoice responses get a journal attached and an optional export
            InvoiceResponse invoiceResponse = (InvoiceResponse)object;
            String journal = null;
            InvoiceRequestAgent invoiceRequest = (InvoiceRequestAgent) request;
            // GetLastSignedInvoice has no request body, so its journal comes from the response;
            // CreateInvoice builds the journal from request and response.
            if(request != null) {
              journal = agentService.createJournal(invoiceRequest, invoiceResponse);
            } else {
              // no request body (last invoice request) - take the journal from the response
              journal = invoiceResponse.getJournal();
            }
            
            invoiceResponse.setJournal(journal);
            InvoiceExportType exportMethod = getExportMethod();

            // based on method perform response invoice export
            switch(exportMethod) {
              case Original: { writeObject(invoiceResponse, ext, outputFile); } break;

              case OriginalAndImage: { 
                writeObject(invoiceResponse, ext, outputFile);
                exportReceiptImage(journal, "Receipt", invoiceResponse.getVerificationUrl(), id);
              } break;

              case JournalAndQrCode: { 
                // export to TXT 
                exportTxt(invoiceResponse, id);

                // export journal and QR code image
                if(!Boolean.valueOf(agentConfig.get(DEFAULT_EXCHANGE_EXPORT_DIRECTIVES, DEFAULT_EXCHANGE_EXPORT_DIRECTIVES))) {
                  journal = JournalUtil.clearJournal(journal);
                }
                exportJournal(journal, "Journal", id);

                // The QR code is exported only when the response carries a QR value; exportQrCode
                // also skips an empty string.
                if(invoiceResponse.getVerificationQRCode() != null && invoiceResponse.getVerificationQRCode().getValue() != null) {
                  exportQrCode(invoiceResponse.getVerificationQRCode().getValue(), id);
                }
              } break;

              case ReceiptImage: { exportReceiptImage(journal, "Receipt", invoiceResponse.getVerificationUrl(), id); } break;

              default: // nothing
            }

            // Printing follows the export for every method; for GetLastSignedInvoice the request
            // passed is null.
            agentService.print(invoiceRequest, invoiceResponse);

          } else if(type == Type.ReportRequest) {
            Report report = (Report)object;
            InvoiceExportType exportMethod = getExportMethod();

            switch(exportMethod) {
              case Original: { writeObject(report, ext, outputFile); } break;
              // Reports carry no verification URL, so the receipt image is drawn without a QR
              // code.
              case OriginalAndImage: { writeObject(report, ext, outputFile); exportReceiptImage(report.journal(), "Report", null, id); } break;
              case JournalAndQrCode: { exportTxt(report, id); exportJournal(report.journal(), "ReportJournal", id); } break;
              case ReceiptImage: { exportReceiptImage(report.journal(), "Report", null, id); } break;
              default: // nothing
            }

            agentService.print((ReportRequest)request, report);

          } else {
            writeObject(object, ext, outputFile);
          }
        } else { // typed response is selected but actual object is null (depends on intended purpose)
          // Reached for the GetLastSignedInvoice 404 case, where the mapper serializes a null
          // object.
          writeObject(null, ext, outputFile);
        }
      } catch(JsonProcessingException e) {
        // On a parse failure, nothing is written to from-sdc and the failure is only logged.
        LOGGER.error("Couldn't read object", e);
      }
    } else { // just store whatever we received - assume string
      // Untyped responses (Attention) are written verbatim, and a null body gives an empty file.
      try(FileWriter writer = new FileWriter(outputFile)) {
        writer.append(output);
      } catch(IOException e) {
        LOGGER.error("Couldn't write result to file", e);
      }
    }
  }

  private ObjectMapper getObjectMapper(String ext) {
    // This is an exact, case-sensitive match, so an extension such as "JSON" selects the XML
    // mapper, unlike deserialize, which lowercases the name.
    return ext.equals("json") ? jsonMapper : xmlMapper;
  }

  private void writeObject(Object object, String ext, File file) {
    ObjectWriter objectWriter = getObjectMapper(ext).writerWithDefaultPrettyPrinter();
    try(FileWriter writer = new FileWriter(file)) {
      if(ext.equals("json")) {
        objectWriter.writeValue(writer, object);
      } else {
        // XML needs a root element: "status" for StatusCode and "response" for everything else,
        // while JSON is written without a wrapper.
        String rootName = object instanceof StatusCode ? "status" : "response";
        objectWriter.withRootName(rootName).writeValue(writer, object);
      }
    } catch(IOException e) {
      LOGGER.error("Couldn't write result to file", e);
    }
  }

  private void exportTxt(InvoiceResponse invoiceResponse, String id) {
    // Invoice TXT exports always use the InvoiceResponse name, including those from
    // GetLastSignedInvoice, e.g. InvoiceResponse-42.txt.
    File file = new File(fromSdc.getPath() + File.separator + Type.InvoiceRequest.responseName + "-" + id + ".txt");
    try(TxtResponseExporter exporter = new TxtResponseExporter(file)) {
      exporter.export(invoiceResponse);
    } catch(IOException e) {
      LOGGER.warn("Couldn't export InvoiceResponse to TXT file " + file.getPath(), e);
    }
  }

  private void exportTxt(Report report, String id) {
    // For example, id 42 writes ReportResponse-42.txt.
    File file = new File(fromSdc.getPath() + File.separator + Type.ReportRequest.responseName + "-" + id + ".txt");
    try(TxtResponseExporter exporter = new TxtResponseExporter(file)) {
      exporter.export(report);
    } catch(IOException e) {
      LOGGER.warn("Couldn't export InvoiceResponse to TXT file " + file.getPath(), e);
    }
  }

  private void exportQrCode(String verificationQrCode, String id) {
    if(verificationQrCode == null || "".equals(verificationQrCode)) {
      return;
    }

    String imageFormat = agentConfig.get(PROP_EXCHANGE_EXPORT_QR_CODE_FORMAT, DEFAULT_EXCHANGE_EXPORT_QR_CODE_FORMAT);
    // For example, format "JPEG" gives QR-42.jpg and the default GIF gives QR-42.gif; the
    // configured string itself is what is passed to ImageIO.write.
    File qrCodeFile = new File(fromSdc.getPath() + File.separator + "QR-" + id + "." + imageFormat.toLowerCase().replace("jpeg", "jpg"));
    // The QR value is Base64 text; an IllegalArgumentException from invalid Base64 is not caught
    // by the IOException handler below.
    byte[] qrCodeBytes = Base64.getDecoder().decode(verificationQrCode);
    LOGGER.debug("Exporting QR code to " + qrCodeFile.getPath());
    try(InputStream in = new ByteArrayInputStream(qrCodeBytes)) {
      // The decoded image is re-encoded in the configured format rather than copied byte for byte.
      BufferedImage qrCodeImage = ImageIO.read(in); // read original image
      LOGGER.debug("Exporting QR code [size = {}]", qrCodeBytes.length);
      ImageIO.write(qrCodeImage, imageFormat, qrCodeFile); // store as image
    } catch(IOException e) {
      LOGGER.warn("Couldn't export QR code to file " + qrCodeFile.getPath(), e);
    }
  }

  private void exportJournal(String journal, String fileName, String id) {
    // A null or empty journal produces no file.
    if(journal == null || "".equals(journal)) {
      return;
    }

    File file = new File(fromSdc.getPath() + File.separator + fileName + "-" + id + ".txt");
    LOGGER.debug("Exporting journal to " + file.getPath());
    try(FileWriter writer = new FileWriter(file)) {
      // When export-directives is false, JournalUtil.clearJournal runs on the journal before it is
      // written.
      boolean exportDirectives = Boolean.valueOf(agentConfig.get(PROP_EXCHANGE_EXPORT_DIRECTIVES, DEFAULT_EXCHANGE_EXPORT_DIRECTIVES));
      if(!exportDirectives) {
        journal = JournalUtil.clearJournal(journal);
      }
      writer.append(journal); 
    } catch(IOException e) {
      LOGGER.warn("Couldn't export journal to file " + file.getPath(), e);
    }
  }

  private void exportReceiptImage(String journal, String fileName, String verificationUrl, String id) {
    // For example, Receipt-42.png for invoices or Report-42.png for reports.
    File file = new File(fromSdc.getPath() + File.separator + fileName + "-" + id + ".png");
    try {
      // A QR image is generated only when a verification URL is given, and QR encoding failures
      // (WriterException) are logged like write errors.
      BufferedImage receipt = receiptImageGenerator.drawReceipt(journal, verificationUrl != null ? qrCodeGenerator.createImage(verificationUrl) : null);
      ImageIO.write(receipt, "PNG", file);
    } catch(IOException|WriterException e) {
      LOGGER.warn("Couldn't export receipt to file " + file.getPath(), e);
    }

  }

  private void storeError(Object result, String id, Class<?> type, String ext) {
    // For example, a failure for id 42 in xml writes from-sdc/Error-42.xml; the file is created
    // before the content is converted.
    File file = new File(fromSdc.getPath() + File.separator + "Error-" + id + "." + ext);
    LOGGER.debug("Writing error to " + file.getPath());
    try(FileWriter writer = new FileWriter(file)) {
      String output = result == null ? "" : result.toString();
      if(type != null) {
        if(type == StatusCode.class) {
          // quote status code so that it is read as a JSON string
          output = "\"" + output + "\"";
        }
        if(ext.equals("json")) {
          // The error text is parsed as JSON into the given type and then re-serialized
          // pretty-printed; a body that does not parse throws an IOException subclass, which is
          // caught below and only logged.
          jsonMapper.writerWithDefaultPrettyPrinter().writeValue(writer, jsonMapper.readValue(output, type));
        } else {
          String rootName = "response";
          if(type == ModelErrors.class) {
            rootName = "modelErrors";
          } else if(type == StatusCode.class) {
            rootName = "status";
          }
          // Even for XML output, the input is parsed with the JSON mapper, because service error
          // bodies and quoted codes are JSON text.
          xmlMapper.writerWithDefaultPrettyPrinter().withRootName(rootName).writeValue(writer, jsonMapper.readValue(output, type));
        }
      } else {
        // With no type given, the raw body text is written as is.
        writer.append(output);
      }
    } catch(IOException e) {
      LOGGER.error("Couldn't write error to file", e);
    }
  }
  
  /**
   * Each constant links a file-name command to its endpoint, HTTP method, request class, response
   * file prefix and response class; a null requestType means no body is read, and a null
   * responseType means the raw body is stored.
   */
  private enum Type {

    InvoiceRequest("CreateInvoice", "/invoices", HttpMethod.POST, InvoiceRequestAgent.class, "InvoiceResponse", InvoiceResponse.class),
    LastInvoiceRequest("GetLastSignedInvoice", "/invoices/{requestId}", HttpMethod.GET, null, "LastSignedInvoiceResponse", InvoiceResponse.class),
    StatusRequest("GetStatus", "/status", HttpMethod.GET, null, "StatusResponse", StatusResponse.class),
    Attention("Attention", "/attention", HttpMethod.GET, null, "AttentionResponse", null), // no response type
    EnvironmentParameters("GetEnvironmentParameters", "/environment-parameters", HttpMethod.GET, null, "EnvironmentParametersResponse", Environment.class),
    Pin("VerifyPin", "/pin", HttpMethod.POST, Integer.class, "VerifyPinResponse", StatusCode.class),
    /**
     * The endpoint is null because GetReport goes through exchangeForReport instead of the generic
     * exchange call.
     */
    ReportRequest("GetReport", null, HttpMethod.GET, ReportRequest.class, "ReportResponse", Report.class),
    SubjectRequest("GetSubject", "/extension/v3/subject", HttpMethod.GET, null, "SubjectResponse", SubjectResponse.class),
    ;

    private String fileName;
    private String endpoint;
    private Class<?> requestType;
    private String responseName;
    private Class<?> responseType;
    private HttpMethod requestMethod;

    private Type(String fileName, String endpoint, HttpMethod requestMethod, Class<?> requestType, String responseName, Class<?> responseType) {
      this.fileName = fileName;
      this.endpoint = endpoint;
      this.requestMethod = requestMethod;
      this.requestType = requestType;
      this.responseName = responseName;
      this.responseType = responseType;
    }

    private static Optional<Type> forName(String name) {
      // A case-insensitive linear scan that stops at the first match, so "createinvoice" resolves
      // to InvoiceRequest; an unknown name gives an empty Optional.
      Type type = null;
      for(int i = 0; i < values().length && type == null; i++) {
        if(values()[i].fileName.equalsIgnoreCase(name)) {
          type = values()[i];
        }
      }
      return Optional.ofNullable(type);
    }

  }

  private static class NameParams {
    /**
     * The name allows letters only and the id is lazy: "Get-Status-1.json" gives name Get and id
     * Status-1, while "GetStatus-1.2.json" gives id 1 and extension "2.json".
     */
    private static final Pattern PATTERN = Pattern.compile("^(?<n>[a-zA-Z]+)\\-(?<id>.+?)\\.(?<e>.+)");

    private final String name;
    private final String id;
    private final String extension;

    public NameParams(String name, String id, String extension) {
      this.name = name;
      this.id = id;
      this.extension = extension;
    }

    private static NameParams of(String fileName) throws ParseException {
      Matcher m = PATTERN.matcher(fileName);
      if(!m.find()) {
        // The offset is -1 because the match as a whole failed, not at a known position.
        throw new ParseException("Invalid file name format: " + fileName, -1);
      }
      return new NameParams(m.group("n"), m.group("id"), m.group("e"));
    }
  }

  /**
   * Selected through exchange-directory.export-method by exact constant name; export switches
   * treat None as doing nothing.
   */
  public enum InvoiceExportType {
    Original, // original response object from JSON or XML
    OriginalAndImage, // original response object and receipt image from journal
    JournalAndQrCode, // TXT export, journal and QR code extracted from invoice response/journal
    ReceiptImage, // receipt image from journal and QR code
    None, // export nothing
  }

}
