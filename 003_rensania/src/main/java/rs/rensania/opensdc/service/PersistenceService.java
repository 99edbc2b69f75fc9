/*
 * Saves objects as pretty-printed Jackson JSON files and reads them back, either directly under
 * the configured data directory (the String-name methods) or under a per-card root named after the
 * certificate subject's serial number (the Location and Directory methods). initialize must run
 * before those per-card calls, because getFile throws while root is null. clear resets root so a
 * later initialize can pick up another card. Names are given a ".json" suffix, and I/O failures
 * are rethrown as PersistenceException carrying the path and class.
 */
package rs.rensania.opensdc.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Service;

import rs.rensania.opensdc.exception.CardServiceException;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;

@Service
@PropertySource(value = "file:config/sdc.properties", ignoreResourceNotFound = true)
public class PersistenceService {
    private final static Logger LOGGER = LoggerFactory.getLogger(PersistenceService.class);

    //<--------------------- Variables------------------------------------->
    private String dataDirectory;

    /**
     * Stores the actual application data directory ({dataDirectory}/{certificate serial number})
     */
    private String root;

    //<--------------------- Objects------------------------------------->
    private ObjectMapper objectMapper;

    private CardService cardService;


    //<--------------------- Constructors------------------------------------->
    @Autowired
    public PersistenceService(ObjectMapper objectMapper, CardService cardService, @Value("${data-directory:data}") String dataDirectory) {
        this.objectMapper = objectMapper;
        this.cardService = cardService;

        this.dataDirectory = dataDirectory;
    }


    //<--------------------- Methods------------------------------------->
    public void clear() {
        // Only forgets the per-card root; no files are touched. After this, every getFile-based
        // call throws until initialize runs again.
        this.root = null;
        LOGGER.debug("Clear");
    }

    public String getDataDirectory() {
        return dataDirectory;
    }

    public void initialize() throws PersistenceException {
        try {
            // For example, with the default "data" and serial 12345 on Unix, root becomes
            // "data/12345". A card read failure leaves the previous root unchanged and is rethrown
            // as PersistenceException.
            this.root = dataDirectory + File.separator + cardService.getCertificateInfo().getSubject().getSerialNumber();
            // Creates one folder per Directory constant; mkdirs also creates root and
            // dataDirectory if needed. Its boolean result is not checked, so a failed creation
            // only shows up on a later read or write.
            for (int i = 0; i < Directory.values().length; i++) {
                final File dir = new File(root + File.separator + Directory.values()[i].getPath());
                if (!dir.exists())
                    dir.mkdirs();
            }
        } catch (CardServiceException e) {
            throw new PersistenceException("Couldn't initialize service", e);
        }
    }

    public boolean isInitialized() {
        return root != null;
    }

    private String fileName(String name) {
        // null becomes "", so the built path ends at the directory itself. "report" becomes
        // "report.json" and "a.json" is kept as is. The suffix check is case-sensitive, so
        // "A.JSON" becomes "A.JSON.json".
        final String fileName = name == null ? "" : name.endsWith(".json") ? name : name + ".json";
        return fileName;
    }

    private File getFile(Directory dir, String name) throws PersistenceException {
        // Guards all per-card paths, so callers get a PersistenceException instead of a path
        // beginning with "null".
        if (root == null)
            throw new PersistenceException("Service not initialized", null);
        final String fileName = fileName(name);
        return new File(root + File.separator + dir.getPath() + File.separator + fileName);
    }

    public File getFile(Location location) throws PersistenceException {
        return getFile(location.getDir(), location.getFileName());
    }

    public File getDirectory(Directory dir) throws PersistenceException {
        return getFile(Location.of(dir));
    }

    private void persist(Directory dir, String fileName, Object object) throws PersistenceException {
        final File file = getFile(dir, fileName);
        persist(file, object);
    }

    public void persist(Location location, Object object) throws PersistenceException {
        persist(location.getDir(), location.getFileName(), object);
    }

    /**
     * Bypasses root and writes directly under dataDirectory, so it works before initialize and is
     * shared across cards.
     */
    public void persist(String name, Object object) throws PersistenceException {
        final String fileName = fileName(name);
        final File file = new File(dataDirectory + File.separator + fileName);
        persist(file, object);
    }

    private void persist(File file, Object object) throws PersistenceException {
        try {
            // Overwrites any existing file. The parent folder must already exist, which initialize
            // ensures for per-card directories.
            Files.write(objectMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(object), file);
            LOGGER.debug("Object stored [path = {}, class = {}]", file.getPath(), object.getClass().getName());
        } catch (IOException e) {
            //Handle unsuccessful store.
            String json = null;
            // Serializes a second time only to put the JSON in the error message. If that also
            // fails, json stays null and the message shows "object = null".
            try (StringWriter writer = new StringWriter()) {
                objectMapper.writeValue(writer, object);
                json = writer.toString();
            } catch (Exception ex) {
                LOGGER.error("Failed to convert object to JSON string", e);
            }

            throw new PersistenceException(
                    String.format("Couldn't store object to file. [path = %s, class = %s, object = %s]",
                            file.getPath(), object.getClass().getName(), json), e);
        }

    }

    public boolean exists(Location location) throws PersistenceException {
        return getFile(location).exists();
    }

    /**
     * Unlike the Location overload, this never throws and does not need initialize.
     */
    public boolean exists(String name) {
        final String fileName = fileName(name);
        return (new File(dataDirectory + File.separator + fileName)).exists();
    }

    public <T> T retrieve(Location location, Class<T> type) throws PersistenceException {
        final File file = getFile(location);

        try {
            T object = objectMapper.readValue(file, type);
            LOGGER.debug("Object retrieved [path = {}, class = {}]", file.getPath(), object.getClass().getName());
            return object;
        } catch (IOException e) {
            throw new PersistenceException(String
                    .format("Couldn't retrieve object [path = %s, class = %s] ", file.getPath(), type.getName()), e);
        }
    }

    /**
     * Use this overload for generic targets such as a list of some type, which a Class argument
     * cannot express.
     */
    public <T> T retrieve(Location location, TypeReference<T> type) throws PersistenceException {
        final File file = getFile(location);

        try {
            T object = objectMapper.readValue(file, type);
            LOGGER.debug("Object retrieved [path = {}, class = {}]", file.getPath(), object.getClass().getName());
            return object;
        } catch (IOException e) {
            throw new PersistenceException(String
                    .format("Couldn't retrieve object [path = %s, class = %s] ", file.getPath(), type.getType().getTypeName()), e);
        }
    }


    public <T> T retrieve(String name, Class<T> type) throws PersistenceException {
        final String filenName = fileName(name);
        return retrieve(new File(dataDirectory + File.separator + filenName), type);
    }

    public <T> T retrieve(File file, Class<T> type) throws PersistenceException {
        try {
            T object = objectMapper.readValue(file, type);
            LOGGER.debug("Object retrieved [path = {}, class = {}]", file.getPath(), object.getClass().getName());
            return object;
        } catch (IOException e) {
            throw new PersistenceException(String
                    .format("Couldn't retrieve object.  [path = %s, class = %s] ", file.getPath(), type.getName()), e);
        }
    }

    /**
     * Skips subfolders and keeps only names ending in ".json", checked case-insensitively unlike
     * fileName. The list follows listFiles order, and one unreadable file aborts the whole call
     * with PersistenceException.
     */
    public <T> List<T> retriveAll(Directory dir, Class<T> type) throws PersistenceException {
        final File directory = new File(root + File.separator + dir.getPath());
        final File[] files = directory.listFiles();
        List<T> objects = new ArrayList<>();

        for (int i = 0; i < files.length; i++) {
            if (!files[i].isDirectory() && files[i].getName().toLowerCase().endsWith(".json")) {
                objects.add(retrieve(files[i], type));
            }
        }
        return objects;
    }

    public boolean remove(Location location) throws PersistenceException {
        File file = getFile(location);

        try {
            // File.delete returns false both when the file is missing and when deletion fails, so
            // callers cannot tell these cases apart.
            boolean success = file.delete();
            if (!success) {
                return false;
            }
            LOGGER.debug("Object removed [path = {}]", file.getPath());
            return true;
        } catch (Exception e) {
            throw new PersistenceException(
                    String.format("Couldn't delete object [path = %s] ", file.getPath()), e);
        }
    }

    public void move(Location l1, Location l2) throws PersistenceException {
        // The uninitialized-service exception from getFile is caught here too and wrapped again,
        // with the message using the two Locations' toString.
        try {
            File f1 = getFile(l1);
            File f2 = getFile(l2);
            Files.move(f1, f2);
            LOGGER.debug("Object moved [{} -> {}]", f1.getPath(), f2.getPath());
        } catch (Exception e) {
            throw new PersistenceException(String.format("Failed to move object [%s -> %s]", l1.toString(), l2.toString()), e);
        }
    }


    public List<File> getFiles(Directory directory) throws PersistenceException {
        // Returns every entry, including subfolders and non-JSON files. A missing folder yields an
        // empty immutable list, and a present one yields a fixed-size list.
        File dir = getFile(Location.of(directory));
        if (dir.exists() && dir.isDirectory()) {
            return Arrays.asList(dir.listFiles());
        }

        return Collections.emptyList();
    }

}
