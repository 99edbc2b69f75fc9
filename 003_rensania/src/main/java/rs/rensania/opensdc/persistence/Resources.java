/*
 * Names the JSON files kept for persistence, as string constants that other code refers to instead
 * of repeating the file names.
 */
package rs.rensania.opensdc.persistence;

public class Resources {
    public static final String ENVIRONMENT = "Environment.json";
    public static final String NTP = "NTP.json";
    public static final String TAX_GROUPS = "TaxGroups.json";
    public static final String VERIFICATION_URL = "VerificationURL.json";
    public static final String SERIAL = "Serial.json";

    /**
     * These three use lowercase, hyphenated names, unlike the capitalised names above and below.
     */
    public static final String LAST_SIGNED_INVOICE = "last.json";
    public static final String AWAITING_APPROVAL_PACKAGES = "awaiting-approval.json";
    public static final String END_AUDIT_RECORD = "end-audit.json";

    public static final String LICENSE = "License.json";
}
