/*
 * Wraps a four-digit status code string. Under Jackson, @JsonValue makes it serialize as the bare
 * code, and in XML the root element is named status. The constants are the known codes to pass to
 * the constructor.
 */
package rs.rensania.opensdc.model.status;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName = "status")
public class StatusCode {

	/**
	 * Codes in this first group begin with 0 or 1.
	 */
	public static final String ALL_OK = "0000";
	public static final String PIN_OK = "0100";
	public static final String INTERNET_AVAILABLE = "0210";
	public static final String INTERNET_UNAVAILABLE = "0220";
	public static final String STORAGE_90PERCENT_FULL = "1100";
	public static final String CARD_NOT_PRESENT = "1300";
	public static final String AUDIT_REQUIRED = "1400";
	public static final String PIN_REQUIRED = "1500";
	public static final String UNDEFINED_WARNING = "1999";

	/**
	 * Codes from here on begin with 2, except SECURITY_TOKEN_MISSING at 0230, and they are not in
	 * numeric order, so search the whole list for a value before adding a new code.
	 */
	public static final String PIN_NOT_OK = "2100";
	public static final String CARD_LOCKED = "2110";
	public static final String SE_LOCKED = "2210";
	public static final String SE_COMMUNICATION_FAILED = "2220";
	public static final String SE_PROTOCOL_MISMATCH = "2230";
	public static final String INVALID_TAX_LABELS = "2310";
	public static final String NOT_CONFIGURED = "2400";
	public static final String FIELD_REQUIRED = "2800";
	public static final String FIELD_VALUE_TOO_LONG = "2801";
	public static final String FIELD_VALUE_TOO_SHORT = "2802";
	public static final String INVALID_FIELD_LENGTH = "2803";
	public static final String FIELD_OUT_OF_RANGE = "2804";
	public static final String INVALID_FIELD_VALUE = "2805";
	public static final String INVALID_DATA_FORMAT = "2806";
	public static final String LIST_TOO_SHORT = "2807";
	public static final String LIST_TOO_LONG = "2808";
	public static final String CERTIFICATE_EXPIRED = "2120";
	public static final String LICENSE_MISSING = "2130";
	public static final String LICENSE_EXPIRED = "2131";
	public static final String LICENSE_INVALID = "2132";
	public static final String CLOCK_ERROR = "2240";
	public static final String DISK_FULL = "2250";
	public static final String NOT_ENOUGH_MEMORY = "2251";
	public static final String UPDATE_IN_PROGRESS = "2260";
	public static final String SECURITY_TOKEN_MISSING = "0230";
	
	/**
	 * Held as a string so that leading zeros, as in 0000, are kept.
	 */
	private String code;
	
	public StatusCode(String code) {
		this.code = code;
	}
	
	/**
	 * Leaves code null, so getCode and toString then return null.
	 */
	public StatusCode() {
	}

	@JsonValue
	public String getCode() {
		return this.code;
	}
	
	@Override
	public String toString() {
		return this.getCode();
	}
}
