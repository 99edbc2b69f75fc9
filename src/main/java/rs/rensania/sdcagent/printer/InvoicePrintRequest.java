/*
 * Bundles an invoice request, its response and a logo image into one object that is handed to a
 * receipt printer. The only way to build one is through the nested builder: each with-method sets
 * one part and returns the same builder, and build copies the three values into a new instance.
 * Nothing is checked, so any part left unset stays null.
 */
package rs.rensania.sdcagent.printer;

import java.awt.image.BufferedImage;

import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.sdcagent.model.InvoiceRequestAgent;

public class InvoicePrintRequest {

    private InvoiceRequestAgent invoiceRequest;

    private InvoiceResponse invoiceResponse;

    private BufferedImage logo;

    public InvoiceRequestAgent getInvoiceRequest() {
        return invoiceRequest;
    }

    public InvoiceResponse getInvoiceResponse() {
        return invoiceResponse;
    }

    public BufferedImage getLogo() {
        return logo;
    }

    /**
     * Private, so instances come only from Builder.build.
     */
    private InvoicePrintRequest(final Builder builder) {
        invoiceRequest = builder.request;
        invoiceResponse = builder.response;
        logo = builder.logo;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private InvoiceRequestAgent request;
        private InvoiceResponse response;
        private BufferedImage logo;

        private Builder() {
        }

        public Builder withRequest(final InvoiceRequestAgent request) {
            this.request = request;
            return this;
        }

        public Builder withResponse(final InvoiceResponse response) {
            this.response = response;
            return this;
        }

        public Builder withLogo(BufferedImage logo) {
            this.logo = logo;
            return this;
        }

        /**
         * Each call creates a new instance from the builder's current values, so one builder can
         * produce several requests.
         */
        public InvoicePrintRequest build() {
            return new InvoicePrintRequest(this);
        }
    }
}
