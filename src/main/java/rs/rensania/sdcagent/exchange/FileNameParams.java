/*
 * Splits an exchange file name into command name, id and extension, and throws ParseException when
 * the name does not fit.
 */
package rs.rensania.sdcagent.exchange;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parts of an exchange file name: {@code <Command>-<id>.<extension>}.
 */
public class FileNameParams {

    /**
     * The name is letters only, and the lazy id stops at the first dot after the hyphen, with the
     * rest as the extension. For example, CreateInvoice-a-1.x.json gives CreateInvoice, a-1 and
     * x.json; the id needs at least one character.
     */
    private static final Pattern PATTERN = Pattern.compile("^(?<n>[a-zA-Z]+)\\-(?<id>.+?)\\.(?<e>.+)");

    private final String name;
    private final String id;
    private final String extension;

    public FileNameParams(String name, String id, String extension) {
        this.name = name;
        this.id = id;
        this.extension = extension;
    }

    public static FileNameParams of(String fileName) throws ParseException {
        Matcher m = PATTERN.matcher(fileName);
        if (!m.find()) {
            throw new ParseException("Invalid file name format: " + fileName, -1);
        }
        return new FileNameParams(m.group("n"), m.group("id"), m.group("e"));
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getExtension() {
        return extension;
    }
}
