/*
 * Scheduled task that uploads stored rejected-invoice records from the TEMP_REJECTED directory to
 * a fixed remote endpoint, using the remote service's RestTemplate on the secondary pool. It is
 * ready only when persistence is initialized, at least one such file exists and a RestTemplate is
 * available. Each file is read as RejectedData and posted. After a non-error response the file is
 * deleted, after a REST failure it is kept for a later run, and a file that cannot be read is
 * deleted.
 */
package rs.rensania.opensdc.task.impl;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.model.audit.RejectedData;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.service.PersistenceService;
import rs.rensania.opensdc.service.RemoteService;
import rs.rensania.opensdc.task.ScheduledTask;

@Component
public class SubmitRejectedInvoicesTask implements ScheduledTask {

  public static final String NAME = "SubmitRejected";
  private static final Logger LOGGER = LoggerFactory.getLogger(SubmitRejectedInvoicesTask.class);
  private static final String POST = "https://licences.example/LPFRRejected.php";

  private PersistenceService persistence;
  private RemoteService remoteService;

  @Autowired
  public SubmitRejectedInvoicesTask(PersistenceService persistence, RemoteService remoteService) {
    this.persistence = persistence;
    this.remoteService = remoteService;
  }

  @Override
  public String getTaskName() {
    return NAME;
  }

  @Override
  public int getDelaySeconds() {
    return 20;
  }

  @Override
  public int getPeriodSeconds() {
    return 630;
  }

  @Override
  public boolean isReady() throws Exception {
    return persistence.isInitialized() && persistence.getFiles(Directory.TEMP_REJECTED).size() > 0
            && remoteService.getRestTemplate() != null;
  }

  @Override
  public ThreadPool getThreadPool() {
    return ThreadPool.SecondaryPool;
  }

  @Override
  public void execute() throws Exception {

    // The list is read again rather than taken from isReady, so changes in the directory since
    // that check are picked up.
    List<File> files = persistence.getFiles(Directory.TEMP_REJECTED);
    RestTemplate rest = remoteService.getRestTemplate();

    // Each file is handled on its own; exceptions are caught per file, so one bad file does not
    // stop the rest.
    files.forEach(file -> {
      try {
        RejectedData data = persistence.retrieve(file, RejectedData.class);
        final HttpEntity<RejectedData> entity = new HttpEntity<>(data);
        try {
          final ResponseEntity<String> response = rest.exchange(POST,
                  HttpMethod.POST, entity,
                  String.class, Collections.emptyMap());
          // With RestTemplate's default error handler, 4xx and 5xx responses throw
          // RestClientException subclasses and reach the catch below; this branch only sees error
          // codes when the handler lets them through.
          if (response.getStatusCode().isError()) {
            // The file is kept, so the next run posts it again.
            LOGGER.warn("Failed to submit rejected invoice [{}]", response.getStatusCode());
          } else {
            LOGGER.debug("Rejected invoice submitted [{}]", file.getName());
            try {
              persistence.remove(Location.of(Directory.TEMP_REJECTED, file.getName()));
            } catch (PersistenceException e) {
              // The file stays in place, so a later run submits it again.
              LOGGER.warn("Failed to remove rejected invoice data", e);
            }
          }
        } catch (RestClientException e) {
          // Only the message is logged; the file stays for a retry.
          LOGGER.warn("Failed to submit rejected invoice: {}", e.getMessage());
        }
      } catch (PersistenceException e) {
        LOGGER.warn(String.format("Failed to read rejected invoice data. File '%s' is unreadable and will be removed",
                file.getPath()), e);
        // Unreadable files are deleted; otherwise every run would fail on them again.
        try {
          persistence.remove(Location.of(Directory.TEMP_REJECTED, file.getName()));
        } catch (PersistenceException e1) {
          LOGGER.warn("Failed to remove rejected invoice data", e1);
        }
      }
    });
  }
}
