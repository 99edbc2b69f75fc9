package rs.rensania.opensdc.model.audit;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rs.rensania.opensdc.service.InvoiceProgressMonitor;

/**
 * The invoice number by which the audit starts. 
 *
 */
public class StartAudit {
	
	private long startNumber;	// inclusive
	private long endNumber;		// inclusive
	
	public StartAudit() {
		
	}
	
	public StartAudit(long startNumber, long endNumber) {
		this.startNumber = startNumber;
		this.endNumber = endNumber;
	}
	
	public long getStartNumber() {
		return startNumber;
	}

	public long getEndNumber() {
		return endNumber;
	}
	

	/**
	 * Find min and max invoice numbers of the current invoices in repository 
	 * 
	 * @param storeDir - directory where the invoice json files are stored
	 * @param progressMonitor - check if invoice request is in progress. 
	 * @return min and max invoice numbers found in existing files
	 * @throws IOException
	 */
	public static StartAudit create(File storeDir, InvoiceProgressMonitor progressMonitor) throws IOException {
		// pattern we are looking for
		Pattern p = Pattern.compile("[a-zA-Z0-9]+\\-[a-zA-Z0-9]+\\-(?<n>\\d+)\\.json"); 
		Matcher m = null;
		
		long max = 0;
		long min = 0;
		
		// Try-with-resources closes the stream, including on the early null return. Digits too
		// large for a long make parseLong throw.
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(storeDir.toPath())) {
			for (Path path: stream) {
				// Checked before every entry, so an invoice starting mid-scan gives null rather
				// than a partial range.
				if (progressMonitor != null && progressMonitor.isInvoiceInProgress()){
					// application busy, do not continue
					return null;
				}
				
				// Lowercasing first lets upper-case names match; "ABC-XYZ-42.json" yields 42.
				m = p.matcher(path.getFileName().toString().toLowerCase());
				if (m.matches()) {
					long n = Long.parseLong(m.group("n"));
					// Zero marks min as unset, so a file numbered 0 never becomes min.
					if (min == 0) {
						min = n;
					} else if (n < min) {
						min = n;
					}
					
					if (n > max) {
						max = n;
					}
				}
			}
		}
		
		// no matching files
		if (min == 0 && max == 0) {
			return null;
		}
		
		return new StartAudit(min, max);
	}
}
