/*
 * Payment methods with fixed numeric codes. JSON output writes the code, and input accepts either
 * the code or the name.
 */
package rs.rensania.opensdc.model.invoice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

public enum InvoicePaymentType {

    /**
     * 0 - Other
     */
    Other(0),

    /**
     * 1 - Cash
     */
    Cash(1),

    /**
     * 2 - Card
     */
    Card(2),

    /**
     * 3 - Check
     */
    Check(3),

    /**
     * 4 - WireTransfer
     */
    WireTransfer(4),

    /**
     * 5 - Voucher
     */
    Voucher(5),

    /**
     * 6 - MobileMoney
     */
    MobileMoney(6);

    private int val;

    InvoicePaymentType(final int val) {
        this.val = val;
    }

    InvoicePaymentType() {
    }

    /**
     * Serialized as the number, so Card is written as 2.
     */
    @JsonValue
    public int getVal() {
        return val;
    }

    /**
     * First resolves a name case-insensitively, so "cash" gives Cash; otherwise it parses the text
     * as a number, so "5" gives Voucher.
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static InvoicePaymentType of(@JsonProperty(value = "paymentType") String name) {
        // first check names
        for (InvoicePaymentType type : InvoicePaymentType.values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        // search by values
        for (InvoicePaymentType type : InvoicePaymentType.values()) {
            // Parsing happens here, so null or a non-numeric unknown name throws
            // NumberFormatException. A number outside 0 to 6 reaches the IllegalArgumentException
            // below.
            if (type.val == Integer.parseInt(name)) {
                return type;
            }
        }

        throw new IllegalArgumentException("Unallowed value for 'paymentType'");
    }

}
