/*
 * Enumerates invoice types with fixed integer codes; Jackson writes each constant as its code and
 * reads it back through of(), which accepts a case-insensitive constant name or the decimal code.
 */
package rs.rensania.opensdc.model.invoice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

public enum InvoiceType {
	Normal(0), Proforma(1), Copy(2), Training(3), Advance(4);

	private int val;

	private InvoiceType(int val) {
		this.val = val;
	}

	private InvoiceType() {
	}

	@JsonValue
	public int getVal() {
		return val;
	}

	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public static InvoiceType of(@JsonProperty("invoiceType") String name) throws IllegalArgumentException {
		for (InvoiceType type : values()) {
			if (type.name().equalsIgnoreCase(name)) {
				return type;
			}
		}
		// Reached only when no name matched; a string that is not a number makes parseInt throw
		// NumberFormatException on the first pass.
		for (InvoiceType type : values()) {
			if (type.val == Integer.parseInt(name)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unallowed value for 'invoiceType'");
	}
}
