/*
 * Rebuilds audit packages from audit data files in the resubmit folder, and then sends pending
 * packages when the internet is available. It runs every minute once security and persistence are
 * initialized and the folder holds files. Each file is parsed, written back out as pretty-printed
 * JSON, and turned into a package named after the file without ".json". It is then moved to the
 * audit data folder, or deleted if a copy is already there. A file that fails is logged and
 * skipped, so one bad file does not stop the rest.
 */
package rs.rensania.opensdc.task.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.stream.Stream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.exception.CardServiceException;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.model.configuration.ValueObject;
import rs.rensania.opensdc.model.invoice.InvoiceRequestDTO;
import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.serialization.ObjectMapperFactory;
import rs.rensania.opensdc.service.AuditService;
import rs.rensania.opensdc.service.ClockService;
import rs.rensania.opensdc.service.PersistenceService;
import rs.rensania.opensdc.service.SecurityService;
import rs.rensania.opensdc.service.StatusService;
import rs.rensania.opensdc.task.ScheduledTask;

@Component
public class ResubmitAuditPackagesTask implements ScheduledTask {

	private static final Logger LOGGER = LoggerFactory.getLogger(ResubmitAuditPackagesTask.class);
	private SecurityService securityService;
	private PersistenceService persistence;
	private AuditService auditService;
	private ObjectMapper objectMapper;
	
	@Autowired
	public ResubmitAuditPackagesTask(SecurityService securityService, PersistenceService persistence, AuditService auditService, ObjectMapperFactory objectMapperFactory) {
		this.securityService = securityService;
		this.persistence = persistence;
		this.auditService = auditService;
		// The audit mapper from the factory is used both to read and to write the data, so the
		// JSON is rebuilt in the format that mapper gives.
		this.objectMapper = objectMapperFactory.createAuditSpecificObjectMapper();
	}
	
	private void createObjectMapper() {
		objectMapper = new ObjectMapper();
		SimpleModule module = new SimpleModule("CustomSerializer", Version.unknownVersion());
		module.addSerializer(LocalDateTime.class, getDateTimeSerializer());
		module.addSerializer(ValueObject.class, getValueObjectSerializer());
		objectMapper.registerModules(module);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
	}
	
	@Override
	public String getTaskName() {
		return "ResubmitPackages";
	}

	@Override
	public int getDelaySeconds() {
		return 60;
	}

	@Override
	public int getPeriodSeconds() {
		return 60;
	}

	@Override
	public boolean isReady() throws Exception {
		// Readiness and execution both list the resubmit folder, so a file added in between is
		// still picked up.
		return getInvoicesToResubmit().length > 0;
	}

	@Override
	public void execute() throws Exception {
		
		// Files are handled one at a time inside a lambda, so checked exceptions have to be caught
		// here, not thrown out of execute.
		Stream.of(getInvoicesToResubmit()).forEach(invoiceFile -> {
			try {
				try (StringWriter writer = new StringWriter()) {
					AuditData auditData = null;
					//files that cannot be parsed are removed
					try {
						// The file is read into AuditData, which holds the request and response
						// pair.
						auditData = objectMapper.readValue(invoiceFile, AuditData.class);
					} catch (IOException e) {
						LOGGER.error("Failed to parse AuditData from file "
								+ invoiceFile.getAbsolutePath() + ". Bad file will be removed.", e);
						// A file that cannot be parsed would fail on every run, so it is deleted
						// instead of being retried.
						invoiceFile.delete();
						// Inside forEach, return only ends this file's handling; the next file is
						// still processed.
						return;
					}
					// Writing the parsed object back out makes the JSON passed to the package
					// builder have one steady layout.
					objectMapper.writerWithDefaultPrettyPrinter().writeValue(writer, auditData);
					String auditDataJson = writer.toString();
					//construct new AuditPackage
					auditService.createAuditPackage(auditDataJson, invoiceFile.getName().replace(".json", ""));
					
					//move the processed AuditData file back to the audit data folder,
					//or remove it if it is already there
					try {
						// The destination has the same file name in the audit data folder, which
						// is where the FixAuditIssues task picks files from.
						File dest = persistence.getFile(Location.of(Directory.AUDIT_DATA, invoiceFile.getName()));
						if (!dest.exists()) {
							LOGGER.debug("Moving completed AuditData file [{} -> {}]",
									invoiceFile.getPath(), dest.getPath());
							// Moving the file out of the resubmit folder stops the next run from
							// building the same package again.
							Files.move(invoiceFile.toPath(), dest.toPath());
						} else {
							LOGGER.debug("Removing completed AuditData file [{}]",
									invoiceFile.getPath());
							// A copy is already in audit data, so only the resubmit file is
							// removed.
							invoiceFile.delete();
						}
					} catch (PersistenceException | IOException e) {
						// If the move fails the file stays in resubmit, and its package will be
						// built again on the next run.
						LOGGER.error("Failed to move AuditData file", e);
					}
				}	
			} catch (IOException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchPaddingException
					| IllegalBlockSizeException | BadPaddingException | CardServiceException e) {
				// These cover the checked errors of package building and closing the writer; the
				// file stays in place for the next run.
				LOGGER.error("Error while trying to resubmit package", e);
			}
		});
		
		//if connection is available, submit to server
		if (StatusService.isInternetAvailable()) {
			// Sending happens once after all files are processed, and is skipped when offline; the
			// packages then wait for a later run.
			auditService.submitPendingAuditPackages();
		}
	}
	
	/**
	 * Returns an empty array, never null from this check, when services are not ready or the
	 * folder is missing, so isReady gives false.
	 */
	private File[] getInvoicesToResubmit() throws PersistenceException {
		if (securityService.isInitialized() && persistence.isInitialized()) {
			File resubmitDir = persistence.getDirectory(Directory.AUDIT_RESUBMIT);
			if (resubmitDir.exists() && resubmitDir.isDirectory()) {
				return resubmitDir.listFiles();
			} else {
				return new File[0];
			}
		}
		return new File[0];
	}
	
	private StdSerializer<LocalDateTime> getDateTimeSerializer() {
		return new StdSerializer<LocalDateTime>(LocalDateTime.class) {
			private static final long serialVersionUID = -1562835539730180734L;
			@Override
			public void serialize(LocalDateTime value, JsonGenerator gen, SerializerProvider provider) throws IOException {
				// The value is read as wall time in the clock service zone and turned into the
				// same instant in UTC, written in ISO form with a Z offset.
				String utc = value
						.atZone(ClockService.ZONE_ID)
						.withZoneSameInstant(ZoneId.of("UTC"))
						.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
				gen.writeString(utc);
			}
		};
	}
	
	private StdSerializer<ValueObject> getValueObjectSerializer() {
		return new StdSerializer<ValueObject>(ValueObject.class) {
			private static final long serialVersionUID = 3439777220885747152L;
			@Override
			public void serialize(ValueObject value, JsonGenerator gen, SerializerProvider provider)
					throws IOException {
				// Any ValueObject is written as JSON null, whatever it holds.
				gen.writeNull();
			}
		};
	}
	
	/**
	 * The JSON shape of one audit data file: the invoice request and the response that was
	 * returned for it.
	 */
	static class AuditData {
		private InvoiceRequestDTO request;
		private InvoiceResponse result;
		public InvoiceRequestDTO getRequest() {
			return request;
		}
		public InvoiceResponse getResult() {
			return result;
		}
	}

}
