/*
 * Pairs a Directory with an optional file name, which is null when built by of(dir). toString
 * joins dir.getPath() and the file name directly and treats either null part as empty.
 */
package rs.rensania.opensdc.persistence;

public final class Location {

	private final Directory dir;
	private final String fileName;

	private Location(Directory dir, String fileName) {
		this.dir = dir;
		this.fileName = fileName;
	}

	public static Location of(Directory dir, String fileName) {
		return new Location(dir, fileName);
	}

	public static Location of(Directory dir) {
		return new Location(dir, null);
	}

	public Directory getDir() {
		return dir;
	}

	public String getFileName() {
		return fileName;
	}

	@Override
	public String toString() {
		return (dir != null ? dir.getPath() : "") + (fileName != null ? fileName : "");
	}
}
