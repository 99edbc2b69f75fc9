/*
 * Describes each agent setting by its property key, its default as a string and, optionally, the
 * list of values it may take; the known settings are declared as constants. Options are turned
 * into strings when the object is built, either from an array of any objects or from an Interval
 * that expands a numeric range. This lets AgentConfig match stored text against them with string
 * equality.
 */
package rs.rensania.sdcagent;

import java.io.File;
import java.util.stream.Stream;

import rs.rensania.sdcagent.exchange.InvoiceExportMethod;

public class AgentParameter {

    public static final AgentParameter PROP_EXCHANGE_ENABLED = new AgentParameter(
            "exchange-directory.enabled",
            "true"
    );
    public static final AgentParameter PROP_EXCHANGE_DIRECTORY = new AgentParameter(
            "exchange-directory.path",
            "exchange"
    );
    /**
     * The allowed values are the InvoiceExportMethod constants, and Original is the default.
     */
    public static final AgentParameter PROP_EXCHANGE_EXPORT_METHOD = new AgentParameter(
            "exchange-directory.export-method",
            InvoiceExportMethod.Original.name(), InvoiceExportMethod.values()
    );
    public static final AgentParameter PROP_EXCHANGE_EXPORT_QR_CODE_FORMAT = new AgentParameter(
            "exchange-directory.export-qr-code.format",
            "GIF"
    );
    public static final AgentParameter PROP_EXCHANGE_EXPORT_DIRECTIVES = new AgentParameter(
            "exchange-directory.export-directives",
            "true"
    );
    public static final AgentParameter PROP_EXCHANGE_EXPORT_IMAGE = new AgentParameter(
            "exchange-directory.export-image",
            "false"
    );
    /**
     * The values are listed one by one, with uneven gaps above 10000, rather than built from an
     * Interval.
     */
    public static final AgentParameter PROP_EXCHANGE_READ_TIMEOUT = new AgentParameter(
            "exchange-directory.read-timeout",
            "1000", new Integer[]{
            1000, 1500, 2000, 2500, 3000, 3500, 4000, 4500,
            5000, 5500, 6000, 6500, 7000, 7500, 8000, 8500,
            9000, 9500, 10000, 12000, 15000, 20000, 25000, 30000
    });

    /**
     * Expands to the 31 values "30" through "60".
     */
    public static final AgentParameter PROP_JOURNAL_ROW_LENGTH = new AgentParameter(
            "journal.row.length",
            "40", new Interval(30, 60, 1)
    );
    public static final AgentParameter PROP_JOURNAL_ITEM_GTIN_ENABLED = new AgentParameter(
            "journal.item.gtin-enabled",
            "false"
    );
    public static final AgentParameter PROP_JOURNAL_TEMPLATE_RECEIPT = new AgentParameter(
            "journal.template.receipt",
            "config" + File.separator + "templates" + File.separator + "agent-invoice.vm"
    );
    public static final AgentParameter PROP_JOURNAL_TEMPLATE_A4 = new AgentParameter(
            "journal.template.A4",
            "config" + File.separator + "templates" + File.separator + "agent-invoice.jasper"
    );
    public static final AgentParameter PROP_JOURNAL_LOGO_PATH = new AgentParameter(
            "journal.template.logo.path",
            "config" + File.separator + "templates" + File.separator + "logo.png"
    );

    private String name;
    private String defaultValue;
    private String[] options;

    public AgentParameter(String name, String defaultValue, Object[] options) {
        this.name = name;
        this.defaultValue = defaultValue;
        // A null options array leaves options null, which AgentConfig treats as no restriction.
        if (options != null) {
            this.options = Stream.of(options).map(Object::toString).toArray(String[]::new);
        }
    }

    public AgentParameter(String name, String defaultValue) {
        // The cast selects the array overload; a bare null would match both it and the Interval
        // overload and would not compile.
        this(name, defaultValue, (Object[]) null);
    }

    public AgentParameter(String name, String defaultValue, Interval interval) {
        this(name, defaultValue, interval != null ? interval.getOptions() : null);
    }

    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String[] getOptions() {
        return options;
    }

    /**
     * An inclusive integer range used to build an option list.
     */
    public static class Interval {
        private int from;
        private int to;
        private int step;

        public Interval(int from, int to, int step) {
            this.from = from;
            this.to = to;
            this.step = step;
        }

        public String[] getOptions() {
            // Counts the values from from to to in steps of step, the last one not past to. For
            // example, 0, 10, 3 gives 10/3 + 1 = 4 entries: 0, 3, 6, 9, and the loop fills them in
            // that order. step must be positive.
            int length = ((to - from) / step + 1);
            String[] options = new String[length];
            for (int i = from, j = 0; i <= to; i += step, j++) {
                options[j] = String.valueOf(i);
            }
            return options;
        }
    }

}
