/*
 * Fetches a signed invoice by the id in the file name and exports it like the other invoice
 * commands; for example, GetLastSignedInvoice-X.json requests /api/v3/invoices/X. Only when a
 * request was saved under that id, as CreateInvoice does, is the journal rebuilt from it and the
 * receipt printed.
 */
package rs.rensania.sdcagent.exchange.impl;

import java.io.File;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.exchange.ExchangeCommand;
import rs.rensania.sdcagent.exchange.FileNameParams;
import rs.rensania.sdcagent.exchange.RequestParams;
import rs.rensania.sdcagent.model.InvoiceRequestAgent;
import rs.rensania.sdcagent.service.AgentService;

@Component
@ConditionalOnBean(AgentConfig.class)
@ExchangeCommand(requestName = "GetLastSignedInvoice", responseName = "LastSignedInvoiceResponse")
public class GetLastSignedInvoice extends InvoiceProcessor<Void> {

	public GetLastSignedInvoice(AgentConfig agentConfig, AgentService agentService) {
		super(agentConfig, agentService);
	}

	@Override
	public RequestParams processRequest(Void request, FileNameParams params) {
		return RequestParams.builder()
				.withEndPoint("/api/v3/invoices/" + params.getId())
				.withHttpMethod(HttpMethod.GET)
				.build();
	}

	@Override
	public InvoiceResponse processResponse(Void request, InvoiceResponse response, FileNameParams params, File fromSDC) {
		// the journal is made again when the invoice request was saved, otherwise the SDC journal is kept
		InvoiceRequestAgent invoiceRequest = agentService.getRequestById(params.getId());
		if (invoiceRequest != null) {
			response.setJournal(agentService.createJournal(invoiceRequest, response));
		}
		// Export runs whether or not a saved request was found; its result decides whether a
		// response file is written.
		InvoiceResponse result = export(response, params.getId(), fromSDC);
		// Printing needs the original request, so an invoice with no saved request is exported but
		// not printed.
		if (invoiceRequest != null) {
			agentService.print(invoiceRequest, response);
		}
		return result;
	}

}
