/*
 * Describes the relative folder tree for stored files: each constant is a folder name with an
 * optional parent, and full paths are built by walking up through the parents.
 */
package rs.rensania.opensdc.persistence;

import java.io.File;

public enum Directory {
    COMMANDS(null, "commands"),

    CONFIG(null, "config"),

    INVOICES(null, "invoices"),

    /**
     * A parent must be declared above its children, since it is read while the child constant is
     * being constructed.
     */
    INVOICE_POS_REQUEST(Directory.INVOICES, "pos-request"),

    INVOICE_POS_RESPONSE(Directory.INVOICES, "pos-response"),

    INVOICE_SE_REQUEST(Directory.INVOICES, "sign-request"),

    INVOICE_SE_RESPONSE(Directory.INVOICES, "sign-response"),

    INVOICE_FAILED_REQUEST(Directory.INVOICES, "failed-request"),

    INVOICE_UNAPPROVED(Directory.INVOICES, "unapproved"),

    INVOICE_TAX(Directory.INVOICES, "tax"),

    REPORT(null, "report"),

    AUDIT(null, "audit"),

    AUDIT_DATA(Directory.AUDIT, "data"),

    AUDIT_PENDING(Directory.AUDIT, "pending"),

    AUDIT_UNAPPROVED(Directory.AUDIT, "unapproved"),

    AUDIT_REJECTED(Directory.AUDIT, "rejected"),

    AUDIT_RESUBMIT(Directory.AUDIT, "resubmit"),

    LICENSE(null, "license"),

    TEMP(null, "temp"),

    TEMP_AGENT(Directory.TEMP, "agent"),

    TEMP_REJECTED(Directory.TEMP, "rejected"),

    TEMP_BI(Directory.TEMP, "bi")

    ;

    private String name;
    private Directory parent;

    private Directory(Directory parent, String name) {
        if (name == null) {
            throw new IllegalArgumentException("Name can't be empty");
        }
        this.parent = parent;
        this.name = name;
    }

    /**
     * Recurses through parents, each result ending in the separator; for INVOICE_POS_REQUEST on a
     * slash-separated system, invoices/ plus pos-request plus / gives invoices/pos-request/,
     * relative to the working directory.
     */
    public String getPath() {
        String path = parent != null ? parent.getPath() + name : name;
        return path + File.separator;
    }

    public String getName() {
        return name;
    }

    public String slash(String path) {
        return getPath() + File.separator + path;
    }

    public File toFile() {
        return new File(getPath());
    }

    @Override
    public String toString() {
        return getPath();
    }
}
