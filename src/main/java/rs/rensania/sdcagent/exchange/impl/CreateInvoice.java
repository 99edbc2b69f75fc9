/*
 * Handles CreateInvoice files: the invoice is posted to the SDC with the file-name id as the
 * RequestId header. The response is then given an agent-built journal, the request is stored under
 * that id, and the invoice is exported and printed.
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
@ExchangeCommand(requestName = "CreateInvoice", responseName = "InvoiceResponse")
public class CreateInvoice extends InvoiceProcessor<InvoiceRequestAgent> {

	public CreateInvoice(AgentConfig agentConfig, AgentService agentService) {
		super(agentConfig, agentService);
	}

	@Override
	public RequestParams processRequest(InvoiceRequestAgent request, FileNameParams params) {
		return RequestParams.builder()
				.withEndPoint("/api/v3/invoices")
				.withHttpMethod(HttpMethod.POST)
				.withHeader("RequestId", params.getId())
				.build();
	}

	@Override
	public InvoiceResponse processResponse(InvoiceRequestAgent request, InvoiceResponse response, FileNameParams params, File fromSDC) {
		// The journal is replaced before export and printing, so both use the agent-built journal
		// in place of the one the SDC returned.
		response.setJournal(agentService.createJournal(request, response));
		// Storing under the file id lets GetLastSignedInvoice, given the same id, fetch this
		// request through getRequestById.
		agentService.saveRequest(request, params.getId());
		InvoiceResponse result = export(response, params.getId(), fromSDC);
		agentService.print(request, response);
		// Null for export methods that drop the original, and then no response file is written.
		return result;
	}

}
