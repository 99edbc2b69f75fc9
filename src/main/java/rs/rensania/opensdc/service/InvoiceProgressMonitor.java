/*
 * Holds one flag that marks an invoice as in progress; any bean can read it, but only this package
 * can set it.
 */
package rs.rensania.opensdc.service;

import org.springframework.stereotype.Component;

@Component
public class InvoiceProgressMonitor {
    private boolean invoiceInProgress;

    public boolean isInvoiceInProgress() {
        return invoiceInProgress;
    }

    void setInvoiceInProgress(boolean invoiceInProgress) {
        this.invoiceInProgress = invoiceInProgress;
    }    
}
