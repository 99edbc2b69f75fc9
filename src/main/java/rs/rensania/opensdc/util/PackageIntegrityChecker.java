/*
 * Finds gaps in the running counters of audit package names, where the counter is the third
 * dash-separated part. Names come either from a directory listing with '.json' removed, or from
 * every match of the name pattern in a UTF-8 text file. Both paths feed one routine that sorts the
 * counters and lists each integer missing between neighbours.
 */
package rs.rensania.opensdc.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageIntegrityChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger(PackageIntegrityChecker.class);

    /**
     * Two runs of letters or digits and a run of digits, joined by dashes.
     */
    public static final String AUDIT_PACKAGE_FILE_NAME_PATTERN = "[a-zA-Z0-9]+\\-[a-zA-Z0-9]+\\-\\d+";

    public static List<Integer> checkMissingPackages(File dir) {
        // Every directory entry must have a numeric third dash-separated part, or getNumber throws
        // while parsing it.
        List<String> invoices = Stream.of(dir.list())//
                .map(fName -> fName.replace(".json", ""))//
                .collect(Collectors.toList());
        return getMissingInvoices(invoices);
    }

    /**
     * Returns the same List<Integer> as checkMissingPackages, although the declared type is
     * Object.
     */
    public static Object checkMissingInvoices(Path filePath) {

        StringBuilder contentBuilder = new StringBuilder();

        try (Stream<String> stream = Files.lines(filePath, StandardCharsets.UTF_8)) {
            stream.forEach(s -> contentBuilder.append(s).append("\n"));
        } catch (IOException e) {
            LOGGER.error("Failed to read file content", e);
            // A read failure is logged and rethrown unchecked, so callers get no partial result.
            throw new UncheckedIOException(e);
        }

        String fileContent = contentBuilder.toString();
        Matcher m = Pattern.compile(AUDIT_PACKAGE_FILE_NAME_PATTERN).matcher(fileContent);
        List<String> invoices = new ArrayList<>();
        while (m.find()) {
            invoices.add(m.group());
        }

        return getMissingInvoices(invoices);
    }

    private static List<Integer> getMissingInvoices(List<String> invoices) {

        if (invoices.size() < 1) {
            return Collections.emptyList();
        }

        List<Integer> numbers = invoices.stream()//
                .map(PackageIntegrityChecker::getNumber)//
                .sorted((i1, i2) -> i1 - i2)//
                .collect(Collectors.toList());

        List<Integer> missing = new ArrayList<>();

        // Only gaps after the smallest counter are reported. Counters 1, 2, 5 give [3, 4].
        // Duplicates add nothing, because the inner loop is empty when number is not above last.
        int last = getNumber(invoices.get(0)) - 1;
        for (Integer number : numbers) {
            if (number != last + 1) {
                for (int i = last + 1; i < number; i++) {
                    missing.add(i);
                }
            }
            last = number;
        }
        return missing;
    }

    private static Integer getNumber(String invoice) {
        // Strips '.json', splits on '-' and parses the third part, so 'AB12CD34-EF56GH78-17' gives
        // 17. Fewer than three parts throws ArrayIndexOutOfBoundsException, and a non-numeric part
        // throws NumberFormatException.
        return Integer.parseInt(invoice.replace(".json", "").split("\\-")[2]);
    }
}
