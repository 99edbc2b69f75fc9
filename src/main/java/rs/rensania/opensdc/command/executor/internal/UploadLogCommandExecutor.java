/*
 * Uploads one log file to a fixed HTTP endpoint in answer to an "UploadLog" command. execute maps
 * the payload to a file under the relative log directory and checks that it exists. It then reads
 * the card certificate's serial number for a UID header and posts the file bytes as multipart form
 * data. Every failure, from a bad name to an HTTP error status, is raised as a
 * CommandExecutorException.
 */
package rs.rensania.opensdc.command.executor.internal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;

import rs.rensania.opensdc.exception.CardServiceException;
import rs.rensania.opensdc.exception.CommandExecutorException;
import rs.rensania.opensdc.model.command.internal.Command;
import rs.rensania.opensdc.service.CardService;

@Component
public class UploadLogCommandExecutor implements CommandExecutor {
    
    private static final String UPLOAD_URL = "http://uploads.example/LPFRLogUpload.php";

    private CardService cardService;
    private RestTemplateBuilder restBuilder;

    @Autowired
    public UploadLogCommandExecutor(CardService cardService, RestTemplateBuilder restBuilder) {
        this.cardService = cardService;
        this.restBuilder = restBuilder;
    }

    @Override
    public String getType() {
        return "UploadLog";
    }

    @Override
    public void execute(Command command) throws CommandExecutorException {
        String name = command.getPayload();
        if (name == null) {
            throw new CommandExecutorException("Missing file name", null);
        }

        // Only the exact names "sdc" and "agent" select a current log, so "sdc" gives log/sdc.log,
        // while any other name, such as "old", gives log/archive/old.log.zip.
        boolean current = name.matches("sdc|agent");
        File file = current ? new File("log" + File.separator + name + ".log")
                : new File("log" + File.separator + "archive" + File.separator + name + ".log.zip");
        // Archive names come from the payload, so the resolved path must stay inside log/archive;
        // a name such as "../x" resolves to log/x.log.zip and is rejected.
        if (!current && !isWithin(new File("log" + File.separator + "archive"), file)) {
            throw new CommandExecutorException("Invalid file name: " + name, null);
        }
        if (!file.exists()) {
            throw new CommandExecutorException("File not found: " + file.getAbsolutePath(), null);
        }

        String uid;
        try {
            // The serial number of the certificate subject becomes the UID header, and a card
            // failure stops the command before the file is read.
            uid = cardService.getCertificateInfo().getSubject().getSerialNumber();
        } catch (CardServiceException e) {
            throw new CommandExecutorException("Failed to get UID: " + e.getMessage(), e);
        }
        
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.put("UID", Arrays.asList(uid));
        
        try {
            // The whole file is loaded into memory and sent as a byte resource under the "file"
            // part.
            byte[] arr = Files.readAllBytes(file.toPath());
            ByteArrayResource content = new ByteArrayResource(arr);
            MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
            body.add("fileName", file.getName());
            body.add("file", content);
            HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

            try {
                // Only a 30-second connect timeout is set, and a new RestTemplate is built on
                // every call.
                ResponseEntity<String> response = restBuilder.setConnectTimeout(Duration.ofSeconds(30))
                        .build().postForEntity(UPLOAD_URL, requestEntity, String.class);

                // An error status that arrives as a response rather than an exception is also
                // turned into a failure.
                if (response.getStatusCode().isError()) {
                    throw new CommandExecutorException("Failed to upload log file: " + file.getAbsolutePath() + ". + Response: " + response.getStatusCode(), null);
                }
            } catch (RestClientException e) {
                throw new CommandExecutorException("Failed to upload log file: " + file.getAbsolutePath() + ". + Cause: " + e.getMessage(), e);
            }
        } catch (IOException e) {
            throw new CommandExecutorException("Failed to load log file content: " + e.getMessage(), e);
        }
    }

    /**
     * Compares canonical paths, which resolve "..", so a name that climbs out of base fails the
     * check; if either path cannot be resolved, the file counts as outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            return file.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }
}
