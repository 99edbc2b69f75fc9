/*
 * Turns text, numbers, dates and lists into strings for fixed-width plain-text output, and every
 * width-based method measures against the rowLength given at construction. Alignment helpers pad
 * with spaces, while header and title center text inside a run of pad characters. center, layout
 * and wrap break long text into rows joined by CRLF. price, qty, amount and dateTime use the
 * injected formats, while number and date build fixed patterns on each call.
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
	private int rowLength;
	private DecimalFormat priceFormat;
	private DecimalFormat qtyFormat;
	private DecimalFormat amountFormat;
	private DateTimeFormatter dateFormat;
	
	public Formatter(int rowLength, DecimalFormat priceFormat, DecimalFormat qtyFormat, DecimalFormat amountFormat, DateTimeFormatter dateFormat) {
		this.rowLength = rowLength;
		this.priceFormat = priceFormat;
		this.qtyFormat = qtyFormat;
		this.amountFormat = amountFormat;
		this.dateFormat = dateFormat;
	}

	public String header(String text) {
		if (text == null) {
			return null;
		}
		// One space goes on each side before centering, so with rowLength 12 "TOTAL" becomes "==
		// TOTAL ===". Text longer than the row comes back unpadded.
		return StringUtils.center(" " + text + " ", rowLength, "=");
	}
	
	public String title(String text) {
		if (text == null) {
			return null;
		}
		return title(text, "=");
	}
	
	public String title(String text, String padChar) {
		if (text == null) {
			return null;
		}
		return StringUtils.center(" " + text + " ", rowLength, padChar);
	}
	
	public String emp(String text) {
		if (text == null) {
			return null;
		}
		// Capitalizes the first character, then puts a space between every pair of characters, so
		// "total" becomes "T o t a l".
		String result = 
				StringUtils.capitalize(text)
				.chars()
				.mapToObj(e -> String.valueOf((char) e))
				.collect(Collectors.joining(" "));
		return result;
	}
	
	public String center(String text) {
		if (text == null) {
			return null;
		}
		// Breaks at spaces into rows of at most rowLength, keeps over-long words whole, and then
		// centers each row separately.
		String wrap = WordUtils.wrap(text, rowLength, "\r\n", false);
		String result = 
			Arrays.asList(wrap.split("\r\n")).stream()
			.map(row -> StringUtils.center(row, rowLength))
			.collect(Collectors.joining("\r\n"));
		return result;
	}
	
	public String right(String text) {
		return right(text, rowLength);
	}

	public String right(String text, int length) {
		if (text == null) {
			return null;
		}
		return StringUtils.leftPad(text, length);
	}
	
	public String right(BigDecimal number) {
		return right(number(number));
	}
	
	public String left(String text, int length) {
		if (text == null) {
			return null;
		}
		return StringUtils.rightPad(text, length);
	}
	
	public String left(String text) {
		return left(text, rowLength);
	}
	
	public String number(BigDecimal number) {
		if (number == null) {
			return null;
		}
		// Always shows two decimals with grouped thousands, so 1234.5 gives "1,234.50" in an
		// English locale. The value passes through double first.
		return new DecimalFormat("###,##0.00").format(number.doubleValue());
	}
	
	public String integer(int number) {
		return String.valueOf(number);
	}

	public BigDecimal asnumber(String number) {
		if (number == null) {
			return null;
		}
		return new BigDecimal(number);
	}
	
	public String price(BigDecimal number) {
		if (number == null) {
			return null;
		}
		return priceFormat.format(number.doubleValue());
	}
	
	public String qty(BigDecimal number) {
		if (number == null) {
			return null;
		}
		return qtyFormat.format(number);
	}
	
	public String amount(BigDecimal number) {
		if (number == null) {
			return null;
		}
		return amountFormat.format(number.doubleValue());
	}
	
	public String dateTime(LocalDateTime dateTime) {
		if (dateTime == null) {
			return null;
		}
		return dateTime.format(dateFormat);
	}
	
	public String date(LocalDate date) {
		if (date == null) {
			return null;
		}
		return date.format(DateTimeFormatter.ofPattern("yyy.MM.dd."));
	}
	
	public String list(List<?> list) {
		if (list == null) {
			return null;
		}
		// Joins the element values with commas and no spaces, so [1, 2] gives "(1,2)".
		return "(" + 
				list.stream()
				.map(String::valueOf)
				.collect(Collectors.joining(",")) + 
				")";
	}
	
	public String separator(String separatorChar) {
		// Centering an empty string fills the whole row, so rowLength 5 with "-" gives "-----".
		return StringUtils.center("", rowLength, separatorChar);
	}
	
	public String layout(String left, String right) {
		// Both arguments must be non-null. For example, rowLength 10 with "Tot" and "ab cd ef"
		// overflows (3+8+1 > 10), so right wraps at width 6. The result is "Tot  ab cd", then "
		// ef" aligned to the full row.
		if ((left.length() + right.length() + 1) > rowLength) {
			int length = rowLength - left.length() - 1;
			String wrap = WordUtils.wrap(right, length, "\r\n", false);
			List<String> list = Arrays.asList(wrap.split("\r\n"));
			String res = list.stream().skip(1)
					.reduce(
							left + " " + right(list.get(0), length) + "\r\n", 
							(a, b) -> a + right(b) + "\r\n"
					);
			res = StringUtils.removeEnd(res, "\r\n");
			
			return res;
		}
		
		// For example, rowLength 10 with "Tot" and "5" gives "Tot      5".
		return left + right(right, rowLength - left.length());
	}
	
	public String wrap(String text) {
		if (text == null) {
			return null;
		}
		
		if (text.contains("Maticni")) {
			System.out.println();
		}
		
		String result = "";
		// Existing line breaks are kept, and each row is padded to rowLength. Only the very last
		// row gets no CRLF.
		String[] lines = text.split("\r\n|\n");
		for (int j = 0; j < lines.length; j++) {
			String[] wrap = WordUtils.wrap(lines[j], rowLength, "\r\n", false).split("\r\n");
			for (int i = 0; i < wrap.length; i++) {
				result += left(wrap[i]);
				if (j == (lines.length - 1) && i == (wrap.length - 1)) {
					// last line
					result += "";
				} else {
					result += "\r\n";
				}
			}
		}
		return result;
	}
}
