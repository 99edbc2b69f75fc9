/*
 * Lists each known status with its four-digit code, a severity level and a default English
 * message. There are four levels: INFO for codes starting with 0, WARNING for codes starting with
 * 1, and ERROR or ERROR* for codes starting with 2. Entries carry only data and getters. Nothing
 * here maps a code string back to an entry, so finding one by code means scanning values().
 */
package rs.rensania.opensdc.model.status;

public enum Status {

    /**
     * Declaration order is not code order, because the ERROR* entries from CertificateExpired
     * onward come after the 28xx codes. Neither ordinal nor values() order sorts by code.
     */
    AllOK("0000", "INFO", "All OK. Command is executed without warnings or errors"),
    PinOK("0100", "INFO", "Pin OK"),
    InternetAvailable("0210", "INFO", "Internet Available"),
    InternetUnavailable("0220", "INFO", "Internet Unavailable"),
    Storage90PercentFull("1100", "WARNING", "Storage used to store audit packages is 90% percent full. It is time to perform the audit."),
    CardNotPresent("1300", "WARNING", "Smart Card is not inserted in the E-SDC smart card reader"),
    AuditRequired("1400", "WARNING", "Total Sale and Refund amount reached 75% of the SE limit. It is time to perform the audit"),
    PinRequired("1500", "WARNING", "PIN code is required"),
    UndefinedWarning("1999", "WARNING", "Something is wrong but specific warning is not defined for that situation"),
    PinNotOK("2100", "ERROR", "Invalid PIN code"),
    CardLocked("2110", "ERROR", "The number of allowed PIN entries exceeded. The card is locked for use"),
    SeLocked("2210", "ERROR", "Secure Element is locked. No additional invoices can be signed before the audit is completed"),
    SeCommunicationFailed("2220", "ERROR", "E-SDC cannot connect to the Secure Element applet"),
    SeProtocolMismatch("2230", "ERROR", "Secure Element does not support requested protocol version"),
    InvalidTaxLabels("2310", "ERROR", "Tax Labels sent by the POS are not defined"),
    NotConfigured("2400", "ERROR", "E-SDC is not fully configured for invoice signing"),
    FieldRequired("2800", "ERROR", "Mandatory field is missing"),
    FieldValueTooLong("2801", "ERROR", "The length of the field value is longer than expected"),
    FieldValueTooShort("2802", "ERROR", "The length of the field value is shorter than expected"),
    InvalidFieldLength("2803", "ERROR", "The length of the field value is shorter or longer than expected"),
    FieldOutOfRange("2804", "ERROR", "Field value is out of expected range"),
    InvalidFieldValue("2805", "ERROR", "Field contains an invalid value"),
    InvalidDataFormat("2806", "ERROR", "The data format is invalid"),
    ListTooShort("2807", "ERROR", "The list of items or the list of tax labels in the invoice request does not contain at least one element"),
    ListTooLong("2808", "ERROR", "The list of items or the list of tax labels in the invoice request exceeds the maximum allowed number of elements or byte size"),
    /**
     * ERROR* is a separate level string from ERROR, so an equals comparison against "ERROR" does
     * not match these entries.
     */
    CertificateExpired("2120", "ERROR*", "Certificate expired or not yet valid"),
    LicenseMissing("2130", "ERROR*", "License missing"),
    LicenseExpired("2131", "ERROR*", "License expired"),
    LicenseInvalid("2132", "ERROR*", "Invalid license"),
    ClockError("2240", "ERROR*", "Last signed invoice time is after the current clock time"),
    DiskFull("2250", "ERROR*", "Disk is full"),
    NotEnoughMemory("2251", "ERROR*", "Not enought memory to execute task"),
    UpdateInProgres("2260", "ERROR*", "Update in progress");

    private String code;
    private String level;
    private String defaultMessage;

    /**
     * Each entry fixes its three values when the enum is initialized, and there are no setters to
     * change them.
     */
    private Status(String code, String level, String defaultMessage) {
        this.code = code;
        this.level = level;
        this.defaultMessage = defaultMessage;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns one of INFO, WARNING, ERROR or ERROR*, exactly as written in the entries.
     */
    public String getLevel() {
        return level;
    }

    public String getDefaultMessage() {
        return defaultMessage;
    }
}
