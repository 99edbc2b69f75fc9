/*
 * Re-queues rejected audit packages, driven by a command whose payload is absent, the word all, or
 * JSON bound to RejectedPackages. execute first works out the package ids, taken either from the
 * payload or from the file names in the rejected audit directory. Without recreate, each id's
 * rejected file is moved back to pending. With recreate, the matching audit data is copied into
 * the resubmit directory, optionally rewriting its sdcDateTime lines with a time offset, and the
 * rejected entry is then removed. JSON and persistence failures surface as
 * CommandExecutorException.
 */
package rs.rensania.opensdc.command.executor.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.exception.CommandExecutorException;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.model.command.internal.Command;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.service.PersistenceService;

@Component
public class RepeatRejectedCommandExecutor implements CommandExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(RepeatRejectedCommandExecutor.class);

    private ObjectMapper mapper;
    private PersistenceService persistence;

    @Autowired
    public RepeatRejectedCommandExecutor(ObjectMapper mapper, PersistenceService persistence) {
        this.mapper = mapper;
        this.persistence = persistence;
    }

    @Override
    public String getType() {
        // Type string this executor reports through CommandExecutor.getType.
        return "RepeatRejected";
    }

    @Override
    public void execute(Command command) throws CommandExecutorException {
        try {
            // The directory is listed up front even when the payload names packages, but the
            // listing is only used when no package list is given.
            List<File> rejectedPackageFiles = persistence.getFiles(Directory.AUDIT_REJECTED);
            RejectedPackages config = null;
            // A null payload or "all" in any letter case yields a default config with no package
            // list and recreate false, so every rejected file is moved back to pending.
            if (command.getPayload() != null && !"all".equalsIgnoreCase(command.getPayload())) {
                config = mapper.readValue(command.getPayload(), RejectedPackages.class);
            } else {
                config = new RejectedPackages();
            }
            List<String> rejectedPackageIds = null;
            if (config.getPackages() == null) {
                // Ids are file names with ".json" removed, e.g. a file named abc.json gives id
                // abc; replace removes every occurrence, not only a trailing one.
                rejectedPackageIds = rejectedPackageFiles.stream()
                        .map(file -> file.getName().replace(".json", ""))
                        .collect(Collectors.toList());
            } else {
                rejectedPackageIds = config.getPackages();
            }
            // An empty list from either source ends the command without touching storage.
            if (rejectedPackageIds.size() == 0) {
                LOGGER.debug("Couldn't find any rejected packages to repeat");
                return;
            }
            Iterator<String> iterator = rejectedPackageIds.iterator();
            while (iterator.hasNext()) {
                String packageId = iterator.next();
                // Null or empty ids are skipped without a log line.
                if (packageId != null && !"".equals(packageId)) {
                    // An id passes only if File.getName returns it unchanged, so it holds no path
                    // separator, and it is not . or ..; e.g. a/b fails because getName gives b.
                    if (!isPlainFileName(packageId)) {
                        LOGGER.debug("Invalid package id: {}", packageId);
                        continue;
                    }
                    Location source = Location.of(Directory.AUDIT_REJECTED, packageId);
                    // Without recreate the rejected file itself goes to pending; a missing file is
                    // logged and skipped, not treated as an error.
                    if (!config.isRecreate()) {
                        LOGGER.debug("Moving rejected package back to pending folder [{}]", packageId);
                        if (!persistence.exists(source)) {
                            LOGGER.debug("Rejected package not found: {}", packageId);
                            continue;
                        }
                        persistence.move(source, Location.of(Directory.AUDIT_PENDING, packageId));
                        continue;
                    }
                    LOGGER.debug("Copying AuditData to resubmit folder [{}]", packageId);
                    // With recreate the source switches to the audit data entry of the same id,
                    // not the rejected file.
                    source = Location.of(Directory.AUDIT_DATA, packageId);
                    if (!persistence.exists(source)) {
                        LOGGER.debug("AuditData not found: {}", packageId);
                        continue;
                    }
                    Location target = Location.of(Directory.AUDIT_RESUBMIT, packageId);
                    // A non-empty offset triggers the line-by-line rewrite; a null or empty offset
                    // copies the data unchanged.
                    if (config.getTimeOffset() != null && config.getTimeOffset().length() > 0) {
                        copyWithNewTimeOffset(source, target, config.getTimeOffset());
                    } else {
                        persistence.copy(source, target);
                    }
                    // The rejected entry is removed only after the copy returns; a
                    // PersistenceException from any step ends the loop and leaves later ids
                    // untouched.
                    persistence.remove(Location.of(Directory.AUDIT_REJECTED, packageId));
                }
            }
        } catch (JsonProcessingException e) {
            throw new CommandExecutorException("Failed to parse payload: " + e.getMessage(), e);
        } catch (PersistenceException e) {
            throw new CommandExecutorException("Failed to access rejected packages: " + e.getMessage(), e);
        }
    }

    private static boolean isPlainFileName(String name) {
        return name.equals(new File(name).getName()) && !".".equals(name) && !"..".equals(name);
    }

    // Copies the file line by line, appending the time offset to the sdcDateTime value.
    private void copyWithNewTimeOffset(Location sourceLocation, Location targetLocation, String timeOffset)
            throws PersistenceException {
        // The whole source is buffered in memory before the target is opened, so the target is
        // written with a single append.
        try (BufferedReader reader = Files.newBufferedReader(persistence.getFile(sourceLocation).toPath(), StandardCharsets.UTF_8)) {
            StringBuffer buffer = new StringBuffer();
            while (reader.ready()) {
                String line = reader.readLine();
                // Only lines containing the quoted key sdcDateTime change: the offset is inserted
                // before every quote-comma pair on the line, e.g. with +01:00, "sdcDateTime": "X",
                // becomes "sdcDateTime": "X+01:00",.
                if (line.contains("\"sdcDateTime\"")) {
                    line = line.replace("\",", timeOffset + "\",");
                }
                // Lines are rejoined with CRLF whatever line endings the source used.
                buffer.append(line + "\r\n");
            }
            Path target = persistence.getFile(targetLocation).toPath();
            System.out.println("Writing file: " + target);
            System.out.println();
            try (BufferedWriter writer = Files.newBufferedWriter(target, StandardCharsets.UTF_8)) {
                writer.append(buffer.toString());
            } catch (IOException e) {
                System.out.println("Error writing file: " + sourceLocation);
                e.printStackTrace();
                // The write failure is rethrown to the outer catch, which wraps it in
                // PersistenceException.
                throw e;
            }
        } catch (IOException e) {
            System.out.println("Error reading file: " + sourceLocation);
            e.printStackTrace();
            throw new PersistenceException("Couldn't copy AuditData with new time offset", e);
        }
    }

    /**
     * Target type for the JSON payload: a null package list means all rejected files, recreate
     * defaults to false, and a null or empty timeOffset means a plain copy.
     */
    public static class RejectedPackages {
        private List<String> packages;
        boolean recreate = false;
        private String timeOffset;

        public List<String> getPackages() {
            return packages;
        }

        public boolean isRecreate() {
            return recreate;
        }

        public String getTimeOffset() {
            return timeOffset;
        }
    }

}
