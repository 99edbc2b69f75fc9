package rs.rensania.opensdc.model.audit;

import rs.rensania.opensdc.model.invoice.InvoiceRequestDTO;
import rs.rensania.opensdc.model.invoice.InvoiceResponse;

/**
 * Data transfer object that holds {@link InvoiceRequestDTO} and {@link InvoiceResponse}.
 *
 */
public class AuditDataDTO {
	
	private InvoiceRequestDTO request;
	private InvoiceResponse result; // result of invoice request
	
	public AuditDataDTO() {}
	
	/**
	 * Either part may be null. RejectedData reads uid and invoice number from the response.
	 */
	public AuditDataDTO(InvoiceRequestDTO request, InvoiceResponse result) {
		this.request = request;
		this.result = result;
	}
	public InvoiceRequestDTO getRequest() {
		return request;
	}
	public InvoiceResponse getResult() {
		return result;
	}
	
}
