package rs.rensania.opensdc.persistence;

/**
 * File names, without directory, under which E-SDC state is stored as JSON. Values must stay
 * exactly as written, including case, because changing one means files already saved under the old
 * name are no longer found on case-sensitive file systems.
 */
public class Resources {

    /**
     * E-SDC execution environment
     */
    public final static String ENVIRONMENT = "Environment.json";
    /**
     * E-SDC NTP server
     */
    public final static String NTP = "NTP.json";
    /**
     * E-SDC Tax groups
     */
    public final static String TAX_GROUPS = "TaxGroups.json";
    /**
     * E-SDC VerificationURL file
     */
    public final static String VERIFICATION_URL = "VerificationURL.json";
    /**
     * E-SDC Serial file
     */
    public final static String SERIAL = "Serial.json";
    /**
     * E-SDC ActivationKey file
     */
    public final static String ACTIVATION_KEY = "Activation.json";
    /**
     * E-SDC Subject file
     */
    public final static String SUBJECT = "Subject.json";
    /**
     * Last signed Invoice
     */
    public final static String LAST_SIGNED_INVOICE = "last.json";
    /**
     * Awaiting approval packages
     */
    public final static String AWAITING_APPROVAL_PACKAGES = "start-audit.json";
    /**
     * End audit record
     */
    public final static String END_AUDIT_RECORD = "end-audit.json";
    /**
     * License file
     */
    public final static String LICENSE = "License.json";
    /**
     * BI file
     */
    public final static String BI = "BI.json";
    /**
     * Missing packages file
     */
    public final static String MISSING_PACKAGES = "missing-packages.json";
    /**
     * Audit parameters file
     */
    public final static String AUDIT_PARAMS = "AuditParams.json";
}
