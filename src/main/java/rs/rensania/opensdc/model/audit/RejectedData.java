/*
 * Records a rejected audit submission: its status code, the reader, and the request/response pair.
 * At construction, the requester uid and the invoice number are copied out of the response.
 */
package rs.rensania.opensdc.model.audit;

/**
 * Rejected audit data together with its result status.
 *
 */
public class RejectedData {

	private int status; // result status code
	
	private String uid;
	private String invoiceNumber;
	private String reader;

	private AuditDataDTO auditData;
	
	public RejectedData() {
		
	}
	
	public RejectedData(int status, String reader, AuditDataDTO auditData) {
		this.status = status;
		this.reader = reader;
		this.auditData = auditData;
		// If auditData or its result is null, uid and invoiceNumber stay null. They are a
		// snapshot, so later changes to the result are not reflected here.
		if (auditData != null && auditData.getResult() != null) {
			this.uid = auditData.getResult().getRequestedBy();
			this.invoiceNumber = auditData.getResult().getInvoiceNumber();
		}
	}

	public int getStatus() {
		return status;
	}

	public AuditDataDTO getAuditData() {
		return auditData;
	}

	public String getUid() {
		return uid;
	}

	public String getInvoiceNumber() {
		return invoiceNumber;
	}

	public String getReader() {
		return reader;
	}
	
	
}
