/*
 * Extends the invoice request with optional journal options that steer how the receipt is printed.
 * The options hold a print flag that defaults to true, preamble and message text, advance and
 * advance-tax amounts used by Journal, an A4 printer name, and an identification barcode. The
 * barcode's format defaults to CODE93 and its position to Bottom. Only Lombok getters are
 * declared.
 */
package rs.rensania.sdcagent.model;

import java.math.BigDecimal;

import lombok.Getter;
import rs.rensania.opensdc.model.invoice.InvoiceRequestDTO;
import rs.rensania.sdcagent.receipt.BarcodeSystemFormat;

public class InvoiceRequestAgent extends InvoiceRequestDTO {

    /**
     * May be null; Journal checks for that before reading any option.
     */
    @Getter
    private JournalOptions journalOptions;

    public static class JournalOptions {

        @Getter
        private boolean print = true;

        @Getter
        private String preamble;

        @Getter
        private String message;

        @Getter
        private BigDecimal advance;

        @Getter
        private BigDecimal advanceTax;

        @Getter
        private Identification identification;

        @Getter
        private String a4Printer;

        public static class Identification {

            @Getter
            private String identifier;

            @Getter
            private BarcodeSystemFormat format = BarcodeSystemFormat.CODE93;

            @Getter
            private Position position = Position.Bottom;

            public enum Position {
                Top, Bottom
            }

        }

    }

}
