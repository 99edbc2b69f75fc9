/*
 * Reads a date out of a fixed-length alphanumeric string. The constructor builds one anchored
 * pattern from the token's length, in which fixed runs of letters and digits surround named groups
 * for two year halves, day, month and the token. parse matches value, requires the captured token
 * to equal the expected one, and joins the groups into an ISO date.
 */
package rs.rensania.opensdc.util;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LParser {
	private static final String GRP_Y1 = "y1";
	private static final String GRP_Y2 = "y2";
	private static final String GRP_M = "m";
	private static final String GRP_D = "d";
	private static final String GRP_T = "t";
	
	private final Pattern pattern;
	private String value;
	private String token;
	
	public LParser(String value, String token) {
		this.value = value;
		this.token = token;
		
		pattern = Pattern.compile(createExpression());
	}
	
	private String createExpression() {
		return 	"^" + 
				hash(104) + group(GRP_Y1, 2) +
				hash(1300) + group(GRP_D, 2) + 
				hash(2440) + group(GRP_M, 2) + 
				hash(29) + group(GRP_T, token.length()) +
				hash(1432) + group(GRP_Y2, 2) +
				hash(120) +
				"$";
	}

    private static String hash(int len) {
        return String.format("[a-zA-Z0-9]{%d}", len);
    }
    
    private static String group(String name, int len) {
        return String.format("(?<%s>[a-zA-Z0-9]{%d})", name, len);
    }
    
    public LocalDate parse() throws ParseException {
    	Matcher matcher = pattern.matcher(value);
    	if (!matcher.find()) {
    		throw new ParseException("Bad license format", -1);
    	}
    	
    	String token = matcher.group(GRP_T);
    	if (!token.equals(this.token)) {
    		throw new ParseException("License token mismatch", -1);
    	}
    	
    	// For example, y1 "20", y2 "31", month "04" and day "09" give 2031-04-09. The groups
    	// accept letters, and non-digit parts make LocalDate.parse throw DateTimeParseException
    	// rather than ParseException.
    	String year = matcher.group(GRP_Y1) + matcher.group(GRP_Y2);
    	String month = matcher.group(GRP_M);
    	String day = matcher.group(GRP_D);
    	
    	String dateString = year + "-" + month + "-" + day;
    	LocalDate date = LocalDate.parse(dateString);
    	return date;
    }
}
