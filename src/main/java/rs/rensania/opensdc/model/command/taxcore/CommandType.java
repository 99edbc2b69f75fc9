/*
 * Command types keyed by string codes; the code, not the constant name, is what Jackson writes and
 * reads.
 */
package rs.rensania.opensdc.model.command.taxcore;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Command type
 * 
 *
 */
public enum CommandType {

	AllTaxRates("0"), 
	UpdateNTPServiceUrl("1"), 
	UpdateVerificationURL("2"),
	TaxCorePublicKey("4"),
	EndProofOfAudit("5"),
	TaxCoreConfiguration("7"),
	SecureElementCommand("8");

	private String val;

	private CommandType(String val) {
		this.val = val;
	}

	@JsonValue
	public String getVal() {
		return val;
	}

	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public static CommandType of(@JsonProperty("type") String val) {
		// Linear match on the code: "7" gives TaxCoreConfiguration, while an unlisted code such as
		// "3", or null, returns null instead of throwing.
		for (CommandType type : CommandType.values()) {
			if (type.val.equals(val)) {
				return type;
			}
		}
		return null;
	}

}
