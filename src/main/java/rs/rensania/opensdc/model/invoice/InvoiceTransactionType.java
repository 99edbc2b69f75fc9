/*
 * Defines the two transaction kinds, which are written to JSON as the numbers 0 and 1 and read
 * back from either the name or the number.
 */
package rs.rensania.opensdc.model.invoice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

public enum InvoiceTransactionType {
    Sale(0), Refund(1);

    private int val;

    InvoiceTransactionType(int val) {
        this.val = val;
    }

    InvoiceTransactionType() {

    }

    /**
     * Serialises each constant as its number rather than its name.
     */
    @JsonValue
    public int getVal() {
        return val;
    }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static InvoiceTransactionType of(@JsonProperty("transactionType") String name) throws IllegalArgumentException {
        for (InvoiceTransactionType type : InvoiceTransactionType.values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        for (InvoiceTransactionType type : InvoiceTransactionType.values()) {
            if (type.val == Integer.parseInt(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unallowed value for 'transactionType'");
    }
}
