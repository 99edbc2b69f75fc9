/*
 * Runs a PersistenceService over a temporary directory with a mocked CardService whose certificate
 * subject has serial number UID1 and TIN 123. After initialize, it checks the stored subject and
 * the created directories. It then round-trips JSON through Location names with and without .json,
 * refuses a second persist to one location, and reads back all files of a directory.
 */
package rs.rensania.opensdc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.model.command.internal.CommandExecutionResult;
import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.opensdc.model.security.CertificateInfo;
import rs.rensania.opensdc.model.security.Subject;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.serialization.ObjectMapperFactory;

class PersistenceServiceTest {

	@Test
	void storesAndRetrievesByLocation(@TempDir Path tmp) throws Exception {
		CardService cardService = mock(CardService.class);
		CertificateInfo info = mock(CertificateInfo.class);
		when(cardService.getCertificateInfo()).thenReturn(info);
		when(info.getSubject()).thenReturn(Subject.builder().withSerialNumber("UID1").withTin("123").build());
		// Files go under the root followed by the serial number, here tmp/UID1, as the path
		// checked below shows.
		PersistenceService persistence = new PersistenceService(new ObjectMapperFactory(), cardService, tmp.toString());
		persistence.initialize();

		// initialize stored the subject as Subject.json, and a null directory addresses the uid
		// root where it lies.
		assertEquals("123", persistence.retrieve(Location.of(null, "Subject.json"), Subject.class).getTin());
		assertTrue(persistence.getDirectory(Directory.AUDIT_RESUBMIT).isDirectory());

		InvoiceResponse response = new ObjectMapper().readValue(
				"{\"sdcDateTime\":\"2021-10-07T13:19:45.704\",\"verificationQRCode\":\"QR\"}", InvoiceResponse.class);
		// persist adds .json to RX-1, so the file is UID1/invoices/tax/RX-1.json and retrieve must
		// name it with the suffix.
		persistence.persist(Location.of(Directory.INVOICE_TAX, "RX-1"), response);
		assertTrue(tmp.resolve("UID1/invoices/tax/RX-1.json").toFile().isFile());
		InvoiceResponse stored = persistence.retrieve(Location.of(Directory.INVOICE_TAX, "RX-1.json"), InvoiceResponse.class);
		assertEquals("QR", stored.getVerificationQRCode().getValue());
		// Compared as instants, so the zone in which the time is read back does not matter.
		assertEquals(response.getSdcDateTime().toInstant(), stored.getSdcDateTime().toInstant());

		ZonedDateTime time = ZonedDateTime.now(ClockService.ZONE_ID);
		persistence.persist(Location.of(Directory.COMMANDS, "c1"), new CommandExecutionResult("c1", true, time));
		// A second persist to c1, here with an Object that has no properties, must throw
		// PersistenceException.
		assertThrows(PersistenceException.class, () -> persistence.persist(Location.of(Directory.COMMANDS, "c1"), new Object()));
		// retriveAll reads the files of COMMANDS; the first is the result stored above, its time
		// kept to the instant.
		CommandExecutionResult result = persistence.retriveAll(Directory.COMMANDS, CommandExecutionResult.class).get(0);
		assertTrue(result.isSuccess());
		assertEquals(time.toInstant(), result.getDateAndTime().toInstant());
	}
}
