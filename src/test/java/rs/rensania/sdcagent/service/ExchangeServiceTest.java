package rs.rensania.sdcagent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.test.util.ReflectionTestUtils;

import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.AgentParameter;
import rs.rensania.sdcagent.exchange.impl.CreateInvoice;
import rs.rensania.sdcagent.exchange.impl.GetStatus;
import rs.rensania.sdcagent.model.InvoiceRequestAgent;

/** The exchange folder as it runs at startup: files waiting in to-sdc are answered in from-sdc. */
class ExchangeServiceTest {

	@TempDir
	Path dir;
	AgentConfig agentConfig = mock(AgentConfig.class);
	AgentService agentService = mock(AgentService.class);

	@BeforeEach
	void configure() {
		when(agentConfig.get(AgentParameter.PROP_EXCHANGE_ENABLED)).thenReturn("true");
		when(agentConfig.get(AgentParameter.PROP_EXCHANGE_DIRECTORY)).thenReturn(dir.toString());
		when(agentConfig.getInt(AgentParameter.PROP_EXCHANGE_READ_TIMEOUT)).thenReturn(1000);
	}

	private void process(String fileName, String content) throws Exception {
		Files.writeString(Files.createDirectories(dir.resolve("to-sdc")).resolve(fileName), content);
		ExchangeService service = new ExchangeService(agentConfig, agentService, new ObjectMapper(),
				new MappingJackson2XmlHttpMessageConverter(), List.of(new GetStatus(), new CreateInvoice(agentConfig, agentService)));
		ReflectionTestUtils.invokeMethod(service, "initialize");
		try {
			ReflectionTestUtils.invokeMethod(service, "processAwaitingFiles");
		} finally {
			ReflectionTestUtils.invokeMethod(service, "stop");
		}
		assertFalse(Files.exists(dir.resolve("to-sdc").resolve(fileName)));
	}

	@Test
	void unknownCommandGetsErrorFile3030() throws Exception {
		process("Foo-1.json", "{}");
		assertEquals("\"3030\"", Files.readString(dir.resolve("from-sdc/Error-1.json")).trim());
	}

	@Test
	void badNameAndMalformedBodyGetErrorFiles() throws Exception {
		process("bad.xml", "");
		assertTrue(Files.readString(dir.resolve("from-sdc/Error-0.xml")).contains("<status>3010</status>"));
		process("CreateInvoice-8.json", "{bad");
		assertEquals("\"3040\"", Files.readString(dir.resolve("from-sdc/Error-8.json")).trim());
	}

	@Test
	void signedInvoiceIsPrintedAndExportedAsJournalAndTxt() throws Exception {
		when(agentConfig.get(AgentParameter.PROP_EXCHANGE_EXPORT_METHOD)).thenReturn("JournalAndQrCode");
		when(agentService.exchange(any(), eq("/api/v3/invoices"), eq(HttpMethod.POST), any(InvoiceRequestAgent.class), eq(String.class), any()))
				.thenReturn(ResponseEntity.ok("{\"invoiceNumber\":\"AB-AB-7\",\"sdcDateTime\":\"2024-05-06T10:11:12.000+02:00\","
						+ "\"totalCounter\":7,\"transactionTypeCounter\":7,\"taxGroupRevision\":1,\"totalAmount\":100,\"taxItems\":[]}"));
		when(agentService.createJournal(any(InvoiceRequestAgent.class), any())).thenReturn("!{{FISKALNI RACUN}}!\n");

		process("CreateInvoice-7.json", "{}");

		// export-directives is off: the journal is written without the markup
		assertEquals("FISKALNI RACUN\n", Files.readString(dir.resolve("from-sdc/Journal-7.txt")));
		assertTrue(Files.readString(dir.resolve("from-sdc/InvoiceResponse-7.txt")).contains("AB-AB-7"));
		assertFalse(Files.exists(dir.resolve("from-sdc/InvoiceResponse-7.json")));
		verify(agentService).print(any(InvoiceRequestAgent.class), any());
	}
}
