/*
 * Handles journal markup. !{{ and }}! wrap an emphasized line, and {{ name }} is a placeholder
 * such as qr-code. clearJournal strips both kinds of markup at once, while the line methods detect
 * and unwrap them line by line.
 */
package rs.rensania.opensdc.util;

public class JournalUtil {
	private static final String EMP_START = "!\\{\\{";
    private static final String EMP_END = "\\}\\}!";
    
	private static final String VAR_START = "\\{\\{";
	private static final String VAR_END = "\\}\\}";
	private static final String VAR = VAR_START + "\\s*(.*\\S.*)\\s*" + VAR_END;
	
	private static final String VAR_QR_CODE = "qr-code";
	
	public static String clearJournal(String journal) {
		if (journal == null) {
			return null;
		}
		
		// Emphasis markers go first, or else "!{{" would be read as a variable start. Each
		// placeholder is removed together with its leading spaces and trailing line break, so "
		// {{qr-code}}\r\n" vanishes.
		String clear = 
				journal.replaceAll(EMP_START, "")
				.replaceAll(EMP_END, "")
				.replaceAll(" *" + VAR + "\\s*\r?\n?", "");
		return clear;
	}
	
    public static boolean isQrCodeLine(String line) {
    	return lineContainsVariable(line, VAR_QR_CODE);
    }
    
    public static boolean lineContainsVariable(String line, String varName) {
    	return line.matches(".*?" + VAR_START + "\\s*" + varName + "\\s*" + VAR_END + ".*");
    }
    
    public static boolean isEmphasizedLine(String line) {
    	// matches requires the whole line to start with !{{ and end with }}!.
    	return line.matches(EMP_START + ".+?" + EMP_END);
    }
    
    public static String clearLine(String line) {
    	return line.replaceAll(EMP_START, "").replaceAll(EMP_END, "");
    }
}
