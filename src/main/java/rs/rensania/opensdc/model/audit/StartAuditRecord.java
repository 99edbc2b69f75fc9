package rs.rensania.opensdc.model.audit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StartAuditRecord extends ArrayList<String> { // lista nazivi neodobrenih fajlova

	private static final long serialVersionUID = 6209888440000857009L;

	/*
	 * Returns new StartAuditRecord object created from list of files.
	 * @param list of unapproved package files.
	 * @return new StartAuditRecord object.
	 */
	public static StartAuditRecord createRecord(List<File> unapprovedPackages) {
		// Sorts the caller's list in place, oldest lastModified first. Missing files report 0 and
		// so sort first; duplicate names are kept.
		unapprovedPackages
				.sort((f1, f2) -> Long.valueOf(f1.lastModified()).compareTo(Long.valueOf(f2.lastModified())));
		StartAuditRecord record = new StartAuditRecord();
		unapprovedPackages.forEach(file -> record.add(file.getName()));
		return record;
	}
}
