/*
 * ExchangeCommandContext.of reads the request and response types from an exchange processor.
 * GetReport gives ReportRequest and Report, with names GetReport and ReportResponse, while
 * GetStatus gives a null request type and StatusResponse.
 */
package rs.rensania.sdcagent.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import rs.rensania.opensdc.model.report.Report;
import rs.rensania.opensdc.model.status.StatusResponse;
import rs.rensania.sdcagent.exchange.impl.GetReport;
import rs.rensania.sdcagent.exchange.impl.GetStatus;
import rs.rensania.sdcagent.model.ReportRequest;

class ExchangeCommandContextTest {

	@Test
	void namesAndTypesComeFromTheProcessorClass() {
		GetReport getReport = new GetReport(null);
		ExchangeCommandContext report = ExchangeCommandContext.of(getReport);
		assertEquals("GetReport", getReport.getRequestName());
		assertEquals("ReportResponse", getReport.getResponseName());
		assertEquals(ReportRequest.class, report.getRequestType());
		assertEquals(Report.class, report.getResponseType());

		ExchangeCommandContext status = ExchangeCommandContext.of(new GetStatus());
		assertNull(status.getRequestType());
		assertEquals(StatusResponse.class, status.getResponseType());
	}
}
