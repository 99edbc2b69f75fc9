package rs.rensania.opensdc.model.audit;

/**
 * Default values for audit parameters.
 *
 */
public class AuditParams {

	private boolean auditDisabled = false;	// default value for audit disabled
	
	/**
	 * Every field has only a getter, so these initial values are what callers see.
	 */
	private int auditInterval = 20;
	
	private int submitAtOnce = 30;			// submit 30 invoices at one request
	
	/**
	 * Unapproved invoices are kept by default until cleanUnapprovedAfterDays has passed.
	 */
	private boolean keepUnapproved = true;
	
	private int cleanUnapprovedAfterDays = 30;	// days after which the unapproved are removed

	public boolean isAuditDisabled() {
		return auditDisabled;
	}

	public int getAuditInterval() {
		return auditInterval;
	}

	public int getSubmitAtOnce() {
		return submitAtOnce;
	}

	public boolean isKeepUnapproved() {
		return keepUnapproved;
	}

	public int getCleanUnapprovedAfterDays() {
		return cleanUnapprovedAfterDays;
	}
	
	
}
