/*
 * Pairs an invoice request with the response returned for it, so report code can read both sides
 * of one invoice. TransactionTypeSummary's builder takes payments and items from the request and
 * totals and tax items from the response.
 */
package rs.rensania.opensdc.model.report;

import rs.rensania.opensdc.model.invoice.InvoiceRequestDTO;
import rs.rensania.opensdc.model.invoice.InvoiceResponse;

public class InvoiceComplete {

    private InvoiceRequestDTO request;
    private InvoiceResponse response;

    public InvoiceComplete() {}

    public InvoiceComplete(InvoiceRequestDTO request, InvoiceResponse response) {
        this.request = request;
        this.response = response;
    }

    public InvoiceRequestDTO getRequest() {
        return request;
    }

    public InvoiceResponse getResponse() {
        return response;
    }
}
