/*
 * Extends the invoice request DTO with optional journal options, which Journal reads for the
 * message, preamble and advance amounts.
 */
package rs.rensania.sdcagent.model;

import java.math.BigDecimal;

import rs.rensania.opensdc.model.invoice.InvoiceRequestDTO;

public class InvoiceRequestAgent extends InvoiceRequestDTO {

    /**
     * This field may be null. Every Journal accessor that reads these options checks for null
     * first.
     */
    private JournalOptions journalOptions;

    public JournalOptions getJournalOptions() {
        return journalOptions;
    }

    public static class JournalOptions {
        /**
         * The flag defaults to true unless the incoming data sets it.
         */
        private boolean print = true;
        private String preamble;
        private String message;
        private BigDecimal advance;
        private BigDecimal advanceTax;

        public boolean isPrint() {
            return print;
        }

        public String getPreamble() {
            return preamble;
        }

        public String getMessage() {
            return message;
        }

        public BigDecimal getAdvance() {
            return advance;
        }

        public BigDecimal getAdvanceTax() {
            return advanceTax;
        }
    }
}
