/*
 * Checks how two ObjectMappers handle date-times: the REST mapper set up by Config and the audit
 * mapper from ObjectMapperFactory. Each must read a local time as well as a UTC time ending in Z.
 * The REST mapper writes local time without an offset, while the audit mapper writes UTC with Z.
 */
package rs.rensania.opensdc.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;

import rs.rensania.opensdc.config.Config;
import rs.rensania.opensdc.model.configuration.TaxGroup;
import rs.rensania.opensdc.model.invoice.InvoiceRequest;
import rs.rensania.opensdc.model.invoice.InvoiceRequestDTO;
import rs.rensania.opensdc.model.invoice.InvoiceResponse;

class DateTimeSerializationTest {

	/**
	 * The same instant in two forms: 13:19:45.704 local equals 11:19:45.704Z, so the mappers' zone
	 * is two hours ahead of UTC on that date.
	 */
	private static final String[] FORMS = { "2021-10-07T13:19:45.704", "2021-10-07T11:19:45.704Z" };
	private static final Instant INSTANT = Instant.parse("2021-10-07T11:19:45.704Z");

	@Test
	void restMapperReadsBothFormsAndWritesLocalTime() throws Exception {
		MappingJackson2HttpMessageConverter json = new MappingJackson2HttpMessageConverter();
		// configureObjectMapper sets up the mapper held by the JSON converter, which is then taken
		// from it.
		new Config(json, new MappingJackson2XmlHttpMessageConverter(), null).configureObjectMapper();
		ObjectMapper mapper = json.getObjectMapper();
		for (String form : FORMS) {
			TaxGroup group = mapper.readValue("{\"validFrom\":\"" + form + "\"}", TaxGroup.class);
			// Both forms become the same LocalDateTime, the Z form being moved into local time.
			assertEquals(LocalDateTime.parse(FORMS[0]), group.getValidFrom());
			InvoiceResponse response = mapper.readValue("{\"sdcDateTime\":\"" + form + "\",\"verificationQRCode\":\"QR\"}", InvoiceResponse.class);
			assertEquals(INSTANT, response.getSdcDateTime().toInstant());
			String out = mapper.writeValueAsString(response);
			// Written back, sdcDateTime is in the local form without offset, whichever form was
			// read.
			assertTrue(out.contains("\"sdcDateTime\":\"" + FORMS[0] + "\""), out);
			assertTrue(out.contains("\"verificationQRCode\":\"QR\""), out);
		}
	}

	@Test
	void auditMapperWritesUtcWithOffset() throws Exception {
		ObjectMapper mapper = new ObjectMapperFactory().createAuditSpecificObjectMapper();
		for (String form : FORMS) {
			InvoiceResponse response = mapper.readValue("{\"sdcDateTime\":\"" + form + "\"}", InvoiceResponse.class);
			assertTrue(mapper.writeValueAsString(response).contains("\"sdcDateTime\":\"" + FORMS[1] + "\""));
			InvoiceRequestDTO dto = mapper.readValue("{\"dateAndTimeOfIssue\":\"" + form + "\",\"invoiceType\":\"Normal\","
					+ "\"transactionType\":\"Sale\",\"items\":[],\"payment\":[]}", InvoiceRequestDTO.class);
			// The request built from the DTO carries dateAndTimeOfIssue into the audit JSON as UTC
			// with Z.
			String out = mapper.writeValueAsString(InvoiceRequest.builder().withDto(dto).build());
			assertTrue(out.contains("\"dateAndTimeOfIssue\":\"" + FORMS[1] + "\""), out);
		}
	}
}
