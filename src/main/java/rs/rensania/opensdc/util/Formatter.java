/*
 * Turns receipt text, numbers and dates into fixed-width rows of rowLength characters, for
 * centered banners, padded columns and wrapped lines. Price, quantity, amount and date-time output
 * use the formats passed in. Plain numbers and dates use fixed patterns. Every method that takes
 * an object returns null for a null argument, except layout, which reads both lengths directly and
 * so needs non-null strings.
 */
package rs.rensania.opensdc.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

public class Formatter {

    /**
     * Width in characters that every centering, padding, separator and wrapping method works to.
     */
    private int rowLength;
    private DecimalFormat priceFormat;
    private DecimalFormat qtyFormat;
    private DecimalFormat amountFormat;
    private DateTimeFormatter dateFormat;

    public Formatter(int rowLength, DecimalFormat priceFormat, DecimalFormat qtyFormat, DecimalFormat amountFormat,
            DateTimeFormatter dateFormat) {
        this.rowLength = rowLength;
        this.priceFormat = priceFormat;
        this.qtyFormat = qtyFormat;
        this.amountFormat = amountFormat;
        this.dateFormat = dateFormat;
    }

    /**
     * @param text
     * @return ========================== `text` ===========================
     */
    public String header(String text) {
        if (text == null) {
            return null;
        }
        // The text gets one space on each side before centering. For example 'Total' in a 20-wide
        // row is 7 characters, leaving 13 pad chars: 6 go on the left and 7 on the right. Text
        // longer than the row comes back unchanged.
        return StringUtils.center(" " + text + " ", rowLength, "=");
    }

    /**
     * @param text
     * @return ======================= `text` ===========================
     */
    public String title(String text) {
        if (text == null) {
            return null;
        }
        return title(text, "=");
    }

    /**
     * @param text
     * @return ----------------------- `text` -----------------------
     */
    public String title(String text, String padChar) {
        if (text == null) {
            return null;
        }
        return StringUtils.center(" " + text + " ", rowLength, padChar);
    }

    /**
     * @param text
     * @return P u n i t s o m e t h i n g
     */
    public String emp(String text) {
        if (text == null) {
            return null;
        }
        // Capitalizes the first character, then joins every char with a space, so 'total' becomes
        // 'T o t a l'.
        String result = StringUtils.capitalize(text)//
                .chars()//
                .mapToObj(e -> String.valueOf((char) e))//
                .collect(Collectors.joining(" "));
        return result;
    }

    /**
     * @param text
     * @return `text` wrapped to `rowLength`, each row centered
     */
    public String center(String text) {
        if (text == null) {
            return null;
        }
        // With wrapLongWords true, words longer than rowLength are broken, so every row fits
        // before centering. A CRLF already in the text also starts a new row, because the same
        // token is used to split.
        String wrap = WordUtils.wrap(text, rowLength, "\r\n", true);
        String result = Arrays.asList(wrap.split("\r\n"))//
                .stream()//
                .map(row -> StringUtils.center(row, rowLength))//
                .collect(Collectors.joining("\r\n"));
        return result;
    }

    /**
     * @param text
     * @return `rowLength - text length` spaces + text
     */
    public String right(String text) {
        return right(text, rowLength);
    }

    /**
     * @param text
     * @param length
     * @return `length - text length` spaces + text
     */
    public String right(String text, int length) {
        if (text == null) {
            return null;
        }
        return StringUtils.leftPad(text, length);
    }

    /**
     * Formats with the fixed number() pattern first, then right-aligns the result to the full row.
     */
    public String right(BigDecimal number) {
        return right(this.number(number));
    }

    /**
     * @param text
     * @param length
     * @return text + `length - text length` spaces
     */
    public String left(String text, int length) {
        if (text == null) {
            return null;
        }
        return StringUtils.rightPad(text, length);
    }

    /**
     * @param text
     * @return text + `rowLength - text length` spaces
     */
    public String left(String text) {
        return left(text, rowLength);
    }

    public String number(BigDecimal number) {
        if (number == null) {
            return null;
        }
        // Uses a fixed pattern, apart from the configured formats, with the default locale's
        // symbols. 1234.5 becomes '1,234.50' where comma is the grouping sign and dot the decimal
        // sign.
        return new DecimalFormat("###,##0.00").format(number.doubleValue());
    }

    public String integer(int number) {
        return String.valueOf(number);
    }

    public BigDecimal asnumber(String number) {
        if (number == null) {
            return null;
        }
        // Text that is not a decimal number makes the BigDecimal constructor throw
        // NumberFormatException.
        return new BigDecimal(number);
    }

    public String price(BigDecimal number) {
        if (number == null) {
            return null;
        } else {
            // Price and amount go through doubleValue, so digits beyond double precision are gone
            // before formatting. qty formats the BigDecimal directly.
            return this.priceFormat.format(number.doubleValue());
        }
    }

    public String qty(BigDecimal number) {
        if (number == null) {
            return null;
        } else {
            return this.qtyFormat.format(number);
        }
    }

    public String amount(BigDecimal number) {
        if (number == null) {
            return null;
        } else {
            return this.amountFormat.format(number.doubleValue());
        }
    }

    public String rate(BigDecimal rate) {

        if (rate == null) {
            return null;
        } else {
            // toString keeps the scale, so 20.00 prints as '20.00%' and 20 prints as '20%'.
            return rate.toString() + "%";
        }
    }

    public String dateTime(LocalDateTime dateTime) {
        if (dateTime == null) {
            return null;
        } else {
            return dateTime.format(this.dateFormat);
        }
    }

    public String date(LocalDate date) {
        if (date == null) {
            return null;
        } else {
            // Uses a fixed day.month.year pattern with a trailing dot, not the configured
            // dateFormat that dateTime uses.
            return date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy."));
        }
    }

    public String list(List<?> list) {
        if (list == null) {
            return null;
        }
        // [1, 2] becomes '(1,2)'. Null elements print as 'null' through String.valueOf.
        return "(" + list.stream().map(String::valueOf).collect(Collectors.joining(",")) + ")";
    }

    public String separator(String separatorChar) {
        // Centering an empty string fills the whole row with the pad string, e.g. '-' with
        // rowLength 5 gives '-----'.
        return StringUtils.center("", this.rowLength, separatorChar);
    }

    /**
     * Aligns two different strings into one layout
     *
     * @param left
     * @param right
     */
    public String layout(String left, String right) {
        // When the combined length is below rowLength, right is right-aligned in the space after
        // left. Left 'Total' and right '10.00' in a 20-wide row give 'Total', 10 spaces, then
        // '10.00'.
        if (left.length() + right.length() < this.rowLength) {
            return left + this.right(right, this.rowLength - left.length());
        }
        String text = "";
        String[] lines = this.wrap(left + " " + right).split("\r\n");
        for (int i = 0; i < lines.length; i++) {
            // Rows before the last keep the right padding added by wrap. The last row is trimmed
            // and right-aligned, so the right-hand value ends at the row edge.
            text += i == lines.length - 1 ? this.right(lines[i].trim()) : lines[i] + "\r\n";
        }
        return text;
    }

    public String wrap(String text) {
        if (text == null) {
            return null;
        }
        String result = "";
        // Each CRLF- or LF-separated line is wrapped on its own. Every resulting row is
        // right-padded to rowLength, and rows are joined with CRLF, with none after the final row.
        String[] lines = text.split("\r\n|\n");
        for (int j = 0; j < lines.length; j++) {
            String[] wrap = WordUtils.wrap(lines[j], rowLength, "\r\n", true).split("\r\n");
            for (int i = 0; i < wrap.length; i++) {
                result += left(wrap[i]);
                if (j == lines.length - 1 && i == wrap.length - 1) {
                    result += "";
                } else {
                    result += "\r\n";
                }
            }
        }
        return result;
    }
}
