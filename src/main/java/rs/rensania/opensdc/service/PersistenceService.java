/*
 * Stores and loads objects as JSON files under a data directory, mostly inside a per-card root
 * folder named after the certificate subject's serial number. initialize() must run before any
 * Location-based call: it sets the root, creates a subfolder for each Directory value and writes
 * Subject.json once, and clear() unsets the root again, after which those calls throw
 * PersistenceException. Overloads that take a plain name or File bypass the root and work directly
 * in the data directory or on the given file. Writes render pretty-printed JSON through Jackson
 * and then sync the file descriptor; reads map a file back to the requested type.
 */
package rs.rensania.opensdc.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Service;

import rs.rensania.opensdc.exception.CardServiceException;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.model.security.Subject;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.serialization.ObjectMapperFactory;

@Service
@PropertySource(value = "file:config/sdc.properties", ignoreResourceNotFound = true)
public class PersistenceService {

	private static final Logger LOGGER = LoggerFactory.getLogger(PersistenceService.class);
	/**
	 * Comes from the data-directory property and defaults to the relative path "data".
	 */
	private String dataDirectory;
	private ObjectMapper objectMapper;
	
	private CardService cardService;
	/**
	 * Null means not initialized; set by initialize() and reset by clear().
	 */
	private String root;
	
	@Autowired
	public PersistenceService(ObjectMapperFactory objectMapperFactory, CardService cardService, @Value("${data-directory:data}") String dataDirectory) {
		this.objectMapper = objectMapperFactory.createObjectMapper();
		this.cardService = cardService;
		this.dataDirectory = dataDirectory;
	}
	
	@PostConstruct
	private void postConstruct() {
		// mkdir creates only the last path element, so the parent of a nested data directory must
		// already exist.
		File dataDir = new File(dataDirectory);
		try {
			if (!dataDir.exists()) {
				dataDir.mkdir();
			}
		} catch (Exception e) { 
			LOGGER.error("Failed to create dataDirectory", e);
		}
	}

	public void clear() {
		root = null;
		LOGGER.debug("Clear");
	}
	
	public String getDataDirectory() {
		return dataDirectory;
	}
	
	/**
	 * Plain files in the data directory, such as those written by the String overloads, are
	 * filtered out, leaving only subfolder names like the per-card roots.
	 */
	public List<String> listUIDDirectoryNames() {
		return Stream.of(new File(dataDirectory).listFiles())
			      .filter(file -> file.isDirectory())
			      .map(File:: getName)
			      .collect(Collectors.toList());
	}
	
	public void initialize() throws PersistenceException {
		try {
			Subject subject = cardService.getCertificateInfo().getSubject();
			// For example, a data directory "data" and serial number "12345" give the root
			// "data/12345" with a Unix separator.
			root = dataDirectory + File.separator + subject.getSerialNumber();
			
			// mkdirs also creates missing parents; folders that already exist are left as they
			// are.
			for (int i = 0; i < Directory.values().length; i++) {
				File dir = new File(root + File.separator + Directory.values()[i].getPath());
				if (!dir.exists()) {
					dir.mkdirs();
				}
			}
			
			// Written only the first time, so an existing Subject.json is never overwritten; the
			// null directory places it directly in the root.
			if (!exists(Location.of(null, "Subject.json"))) {
				persist(Location.of(null, "Subject.json"), subject);
			}
			
		} catch (CardServiceException e) {
			throw new PersistenceException("Couldn't initialize service", e);
		}
	}
	
	public boolean isInitialized() {
		return root != null;
	}
	
	/**
	 * Appends ".json" unless already present: "receipt" becomes "receipt.json", "a.json" stays as
	 * is; null becomes an empty name, so the resulting path ends in a separator.
	 */
	private String fileName(String name) {
		return name == null ? "" : (name.endsWith(".json") ? name : name + ".json");
	}
	
	private File getFile(Directory dir, String name) throws PersistenceException {
		if(root == null) {
			throw new PersistenceException("Service not initialized", null);
		}
		String fileName = fileName(name);
		// A null directory puts the file straight into the root; root "data/12345", directory path
		// "x" and name "r" give "data/12345/x/r.json".
		String path = dir != null ? (File.separator + dir.getPath()) : "";
		return new File(root + path + File.separator + fileName);
	}
	
	public File getFile(Location location) throws PersistenceException {
		return getFile(location.getDir(), location.getFileName());
	}
	
	/**
	 * With a null file name, fileName() yields an empty string and the path names the folder
	 * itself.
	 */
	public File getDirectory(Directory dir) throws PersistenceException {
		return getFile(Location.of(dir));
	}
	
	private void persist(Directory dir, String fileName, Object object) throws PersistenceException {
		File file = getFile(dir, fileName);
		persist(file, object);
	}
	
	public void persist(Location location, Object object) throws PersistenceException {
		persist(location.getDir(), location.getFileName(), object);
	}
	
	/**
	 * Writes to the data directory itself rather than the per-card root, so it works without
	 * initialize().
	 */
	public void persist(String name, Object object) throws PersistenceException {
		String fileName = fileName(name);
		File file = new File(dataDirectory + File.separator + fileName);
		persist(file, object);
	}
	
	/**
	 * Pretty printing is used for stored files; the error path below uses the compact writer.
	 */
	private StringWriter toJson(Object object) throws IOException {
		StringWriter sw = new StringWriter();
		objectMapper.writerWithDefaultPrettyPrinter().writeValue(sw, object);
		return sw;
	}
	
	/**
	 * The JSON is rendered in memory before the FileOutputStream is opened, so an object that
	 * can't be serialized fails before the target file is truncated.
	 */
	public void persist(File file, Object object) throws PersistenceException {
		long startTime = System.currentTimeMillis();
		try (StringWriter sw = toJson(object);
				FileOutputStream fos = new FileOutputStream(file);
				OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
			
			FileDescriptor fd = fos.getFD();
			writer.write(sw.toString());
			sw.close();

			// The writer's buffer must be flushed into the stream before fd.sync(), or the last
			// bytes would not be on disk; a sync failure only logs a warning and the write still
			// counts as stored.
			try {
				writer.flush();
				fd.sync();
			} catch (Exception e) {
				LOGGER.warn("Sync failed", e);
			}
			long endTime = System.currentTimeMillis();
			LOGGER.debug("Object stored [path = {}, class = {}, time = {}ms]", file.getPath(), object.getClass().getName(), endTime - startTime);
		} catch (Exception e) {
			// Rebuilds compact JSON only for the error message; if that also fails, json stays
			// null and the message shows null.
			String json = null;
			try (StringWriter writer = new StringWriter()) {
				objectMapper.writeValue(writer, object);
				json = writer.toString();
			} catch (Exception inner) {
				LOGGER.error("Failed to convert object to JSON string", e);
			}
			throw new PersistenceException(String.format("Couldn't store object to file. [path = %s, class = %s, object = %s]", file.getPath(), object.getClass().getName(), json), e);
		}
	}
	
	/**
	 * Throws when uninitialized, unlike exists(String), which checks the data directory without
	 * needing a root.
	 */
	public boolean exists(Location location) throws PersistenceException {
		return getFile(location).exists();
	}
	
	public boolean exists(String name) {
		String fileName = fileName(name);
		return (new File(dataDirectory + File.separator + fileName)).exists();
	}
	
	public <T> T retrieve(Location location, Class<T> type) throws PersistenceException {
		File file = getFile(location);
		try {
			T object = objectMapper.readValue(file, type);
			LOGGER.debug("Object retrieved [path = {}, class = {}]", file.getPath(), object.getClass().getName());
			return object;
		} catch (IOException e) {
			throw new PersistenceException(String.format("Couldn't retrieve object [path = %s, class = %s] ", file.getPath(), type.getName()), e);
		}
	}
	
	/**
	 * Takes a TypeReference so generic targets such as List<T> can be read with their element
	 * type.
	 */
	public <T> T retrieve(Location location, TypeReference<T> type) throws PersistenceException {
		File file = getFile(location);
		try {
			T object = objectMapper.readValue(file, type);
			LOGGER.debug("Object retrieved [path = {}, class = {}]", file.getPath(), object.getClass().getName());
			return object;
		} catch (IOException e) {
			throw new PersistenceException(String.format("Couldn't retrieve object [path = %s, class = %s] ", file.getPath(), type.getType().getTypeName()), e);
		}
	}
	
	public <T> T retrieve(String name, Class<T> type) throws PersistenceException {
		String filenName = fileName(name);
		return retrieve(new File(dataDirectory + File.separator + filenName), type);
	}
	
	public <T> T retrieve(File file, Class<T> type) throws PersistenceException {
		try {
			T object = objectMapper.readValue(file, type);
			LOGGER.debug("Object retrieved [path = {}, class = {}]", file.getPath(), object.getClass().getName());
			return object;
		} catch (IOException e) {
			throw new PersistenceException(String.format("Couldn't retrieve object. " + " [path = %s, class = %s] ", file.getPath(), type.getName()), e);
		}
	}
	
	/**
	 * Skips subfolders and files whose names don't end in ".json", ignoring case; a single
	 * unreadable file aborts the whole call with PersistenceException.
	 */
	public <T> List<T> retriveAll(Directory dir, Class<T> type) throws PersistenceException {
		File directory = new File(root + File.separator + dir.getPath());
		File[] files = directory.listFiles();
		List<T> objects = new ArrayList<T>();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				continue;
			}
			if (!files[i].getName().toLowerCase().endsWith(".json")) {
				continue;
			}
			objects.add(retrieve(files[i], type));
		}
		return objects;
	}
	
	/**
	 * Returns false when the file is missing or can't be deleted; only an exception thrown by
	 * delete() becomes a PersistenceException.
	 */
	public boolean remove(File file) throws PersistenceException {
		try {
			if (file.delete()) {
				LOGGER.debug("Object removed [path = {}]", file.getPath());
				return true;
			}
		} catch (Exception e) {
			throw new PersistenceException(String.format("Couldn't delete object [path = %s] ", file.getPath()), e);
		}
		return false;
	}
	
	public boolean remove(Location location) throws PersistenceException {
		File file = getFile(location);
		return remove(file);
	}
	
	public boolean remove(String name) throws PersistenceException {
		String fileName = fileName(name);
		File file = new File(dataDirectory + File.separator + fileName);
		return remove(file);
	}
	
	public void move(Location l1, Location l2)  throws PersistenceException {
		 try {
			File f1 = getFile(l1);
			File f2 = getFile(l2);
			// ATOMIC_MOVE makes the move fail rather than fall back to copy-and-delete, and
			// REPLACE_EXISTING overwrites the target.
			Files.move(f1.toPath(), f2.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			LOGGER.debug("Object moved [{} -> {}]", f1.getPath(), f2.getPath());
		 } catch(Exception e) {
			 throw new PersistenceException(String.format("Failed to move object [%s -> %s]", l1.toString(), l2.toString()), e);
		 }
	}
	
	public void copy(Location l1, Location l2) throws PersistenceException {
		try {
			File f1 = getFile(l1);
			File f2 = getFile(l2);
			Files.copy(f1.toPath(), f2.toPath(), StandardCopyOption.REPLACE_EXISTING);
			LOGGER.debug("Object copied [{} -> {}]", f1.getPath(), f2.getPath());
		} catch(Exception e) {
			throw new PersistenceException(String.format("Failed to copy object [%s -> %s]", l1.toString(), l2.toString()), e);
		}
	}

	/**
	 * A missing folder or a path that is not a directory gives an empty list instead of an
	 * exception.
	 */
	public List<File> getFiles(Directory directory) throws PersistenceException {
		File dir = getFile(Location.of(directory));
		if (dir.exists() && dir.isDirectory()) {
			return Arrays.asList(dir.listFiles());
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * The stream is closed once the function returns, so the function must consume it and not
	 * return it; any exception, including one from the function, is wrapped in
	 * PersistenceException.
	 */
	public <R> R stream(Directory directory, Function<DirectoryStream<Path>, R> stream) throws PersistenceException {
		try (DirectoryStream<Path> s = Files.newDirectoryStream(getDirectory(directory).toPath())) {
			return stream.apply(s);
		} catch (Exception e) {
			throw new PersistenceException("Failed to create new DirectoryStream", e);
		}
	}
}
